package com.talleto.skin.base;

import android.database.sqlite.SQLiteDatabase;

import com.talleto.skin.greendao.DaoMaster;
import com.talleto.skin.greendao.DaoSession;
import com.talleto.skin.greendao.MySQLiteOpenHelper;
import com.pelbero.kernel.base.EESmartAppContext;

/**
 * GreenDao DaoMaster & DaoSession 的单例持有类
 */
public class GreeDaoContext {


    public static GreeDaoContext mGreeDaoContext;
    public SQLiteDatabase mWriteSQLiteDatabase;
    public DaoMaster daoMaster;
    public DaoSession daoSession;
    /**
     * 数据库名字
     */
    public static final String DBNAME = "skin_db";

    public GreeDaoContext() {
        init();
    }


    /**
     * Lazily creates the single instance using double-checked locking. The first call opens the
     * database, so EESmartAppContext must already hold a context by then.
     */
    public static GreeDaoContext obtain() {
        if (null == mGreeDaoContext) {
            synchronized (GreeDaoContext.class) {
                if (null == mGreeDaoContext) {
                    mGreeDaoContext = new GreeDaoContext();
                }
            }
        }
        return mGreeDaoContext;
    }

    public DaoMaster getDaoMaster() {
        return daoMaster;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public SQLiteDatabase getmWriteSQLiteDatabase() {
        return mWriteSQLiteDatabase;
    }


    /**
     * Opens the writable database DBNAME and builds a new DaoMaster and DaoSession on it. Every
     * call closes the previous handle and replaces all three fields, so a session fetched earlier
     * must not be used after it.
     */
    public void init() {
        if (mWriteSQLiteDatabase != null) {
            mWriteSQLiteDatabase.close();
        }
        MySQLiteOpenHelper mySQLiteOpenHelper = new MySQLiteOpenHelper(EESmartAppContext.getContext(), DBNAME, null);
        mWriteSQLiteDatabase = mySQLiteOpenHelper.getWritableDatabase();
        daoMaster = new DaoMaster(mWriteSQLiteDatabase);
        daoSession = daoMaster.newSession();
    }
}
