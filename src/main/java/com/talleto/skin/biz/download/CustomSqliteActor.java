package com.talleto.skin.biz.download;

import android.content.Context;

import zlc.season.rxdownload3.db.SQLiteActor;

/**
 * The app's actor for the download database. SkinApplication hands it to the download config, and
 * the base SQLite table keeps each mission's progress so a stopped download can resume.
 */
public class CustomSqliteActor extends SQLiteActor {

    /**
     * Adds nothing to SQLiteActor; all table handling comes from the base class.
     */
    public CustomSqliteActor(Context context) {
        super(context);
    }
}
