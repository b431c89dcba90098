package com.talleto.skin.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Open helper that keeps stored UserInfoDB rows across schema version changes instead of losing
 * them.
 */
public class MySQLiteOpenHelper extends DaoMaster.OpenHelper {
    /**
     * Constructor
     *
     * @param context Application context
     * @param name    Database name
     */
    public MySQLiteOpenHelper(Context context, String name) {
        super(context, name);
    }

    /**
     * Constructor
     *
     * @param context Application context
     * @param name    Database name
     * @param factory Factory to use within {@link SQLiteDatabase#openDatabase(String, SQLiteDatabase.CursorFactory, int)}
     */
    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The parent upgrade runs first, so whatever it does to the schema is already done before
        // the data migration starts.
        super.onUpgrade(db, oldVersion, newVersion);
        // Only the UserInfoDB table is migrated; any entity added later must be listed here too,
        // or its data is not carried over.
        MigrationHelper.migrate(db, UserInfoDBDao.class);
    }


}
