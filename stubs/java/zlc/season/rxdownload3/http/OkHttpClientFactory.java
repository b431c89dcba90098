/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.http;

import okhttp3.OkHttpClient;

/**
 * Supplies the client the downloads run with.
 */
public interface OkHttpClientFactory {
    OkHttpClient build();
}
