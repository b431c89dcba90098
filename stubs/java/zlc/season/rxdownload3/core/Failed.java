/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.core;

public class Failed extends Status {
    private final Throwable throwable;

    public Failed(long downloadSize, long totalSize, Throwable throwable) {
        super(downloadSize, totalSize);
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
