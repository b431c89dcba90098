/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zlc.season.rxdownload3.core.Deleted;
import zlc.season.rxdownload3.core.Downloading;
import zlc.season.rxdownload3.core.Failed;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Normal;
import zlc.season.rxdownload3.core.Status;
import zlc.season.rxdownload3.core.Succeed;
import zlc.season.rxdownload3.core.Suspend;

/**
 * Mission table in the SQLite database "rxdownload3.db".
 */
public class SQLiteActor implements DbActor {
    private static final String TABLE = "missions";
    private static final String WHERE_URL = "url = ?";

    private final SQLiteOpenHelper helper;

    public SQLiteActor(Context context) {
        Context app = context.getApplicationContext();
        helper = new SQLiteOpenHelper(app != null ? app : context, "rxdownload3.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, save_name TEXT,"
                        + " save_path TEXT, status TEXT, download_size INTEGER, total_size INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    @Override
    public void init() {
        helper.getWritableDatabase();
    }

    @Override
    public boolean isExists(Mission mission) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, WHERE_URL,
                new String[]{mission.getUrl()}) > 0;
    }

    @Override
    public void create(Mission mission) {
        ContentValues values = new ContentValues();
        values.put("url", mission.getUrl());
        values.put("save_name", mission.getSaveName());
        values.put("save_path", mission.getSavePath());
        values.put("status", Normal.class.getSimpleName());
        values.put("download_size", 0L);
        values.put("total_size", -1L);
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void update(Mission mission, Status status) {
        ContentValues values = new ContentValues();
        values.put("status", status.getClass().getSimpleName());
        values.put("download_size", status.getDownloadSize());
        values.put("total_size", status.getTotalSize());
        helper.getWritableDatabase().update(TABLE, values, WHERE_URL, new String[]{mission.getUrl()});
    }

    @Override
    public Status read(Mission mission) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"status", "download_size", "total_size"}, WHERE_URL,
                new String[]{mission.getUrl()}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String name = cursor.getString(0);
            long size = cursor.getLong(1);
            long total = cursor.getLong(2);
            if ("Downloading".equals(name)) {
                return new Downloading(size, total);
            } else if ("Suspend".equals(name)) {
                return new Suspend(size, total);
            } else if ("Failed".equals(name)) {
                return new Failed(size, total, null);
            } else if ("Succeed".equals(name)) {
                return new Succeed(size, total);
            } else if ("Deleted".equals(name)) {
                return new Deleted(size, total);
            }
            return new Normal(size, total);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void delete(Mission mission) {
        helper.getWritableDatabase().delete(TABLE, WHERE_URL, new String[]{mission.getUrl()});
    }
}
