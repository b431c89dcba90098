/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.core;

public class Deleted extends Status {
    public Deleted(long downloadSize, long totalSize) {
        super(downloadSize, totalSize);
    }
}
