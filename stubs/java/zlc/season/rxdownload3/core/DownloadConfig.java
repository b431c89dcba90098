/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.core;

import android.content.Context;

import okhttp3.OkHttpClient;
import zlc.season.rxdownload3.db.DbActor;
import zlc.season.rxdownload3.db.SQLiteActor;
import zlc.season.rxdownload3.http.OkHttpClientFactory;

/**
 * Global download settings. Without init the downloads run with a plain OkHttpClient, no database
 * and no default path.
 */
public final class DownloadConfig {
    public static final DownloadConfig INSTANCE = new DownloadConfig();

    private boolean enableDb;
    private DbActor dbActor;
    private String defaultPath;
    private OkHttpClientFactory clientFactory;
    private OkHttpClient client;

    private DownloadConfig() {
    }

    public synchronized void init(Builder builder) {
        enableDb = builder.enableDb;
        defaultPath = builder.defaultPath;
        clientFactory = builder.clientFactory;
        client = null;
        dbActor = null;
        if (enableDb) {
            dbActor = builder.dbActor != null ? builder.dbActor : new SQLiteActor(builder.context);
            dbActor.init();
        }
    }

    public synchronized boolean isEnableDb() {
        return enableDb;
    }

    /**
     * The database actor, or null when the database is off.
     */
    public synchronized DbActor getDbActor() {
        return dbActor;
    }

    public synchronized String getDefaultPath() {
        return defaultPath;
    }

    /**
     * Built once from the configured factory, or a default client when there is none.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = clientFactory != null ? clientFactory.build() : new OkHttpClient();
        }
        return client;
    }

    public static final class Builder {
        public static final class Companion {
            private Companion() {
            }

            public static Builder create(Context context) {
                return new Builder(context);
            }
        }

        private final Context context;
        private boolean enableDb;
        /**
         * Stored only in this stub and never read by init; in RxDownload3 this flag turns on the
         * library's logging.
         */
        private boolean debug;
        private int maxMission = 3;
        private int maxRange = 3;
        private String defaultPath;
        private DbActor dbActor;
        /**
         * Stored only in this stub; in RxDownload3 this setting makes the library show
         * notifications for its downloads.
         */
        private boolean notification;
        private OkHttpClientFactory clientFactory;
        /**
         * Stored only in this stub; in RxDownload3 this setting makes the library check the file
         * with an HTTP HEAD request before downloading.
         */
        private boolean headMethod;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enableDb(boolean enableDb) {
            this.enableDb = enableDb;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Stored only; missions run as they are started.
         */
        public Builder setMaxMission(int maxMission) {
            this.maxMission = maxMission;
            return this;
        }

        /**
         * Stored only; every mission uses one connection.
         */
        public Builder setMaxRange(int maxRange) {
            this.maxRange = maxRange;
            return this;
        }

        public Builder setDefaultPath(String defaultPath) {
            this.defaultPath = defaultPath;
            return this;
        }

        public Builder setDbActor(DbActor dbActor) {
            this.dbActor = dbActor;
            return this;
        }

        public Builder enableNotification(boolean notification) {
            this.notification = notification;
            return this;
        }

        public Builder setOkHttpClientFacotry(OkHttpClientFactory clientFactory) {
            this.clientFactory = clientFactory;
            return this;
        }

        public Builder useHeadMethod(boolean headMethod) {
            this.headMethod = headMethod;
            return this;
        }
    }
}
