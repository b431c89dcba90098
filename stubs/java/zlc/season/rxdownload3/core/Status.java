/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.core;

/**
 * State of a mission with its progress; totalSize is -1 while the length is unknown.
 */
public class Status {
    private final long downloadSize;
    private final long totalSize;

    public Status(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + downloadSize + "/" + totalSize + ")";
    }
}
