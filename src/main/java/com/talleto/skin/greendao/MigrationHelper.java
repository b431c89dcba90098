package com.talleto.skin.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库升级时保留数据：先把旧表改名为临时表，再按DAO重建表，
 * 把新旧表都有的列的数据搬回新表，最后删掉临时表。
 */
public class MigrationHelper {

    private static final String TEMP_SUFFIX = "_TEMP";

    @SafeVarargs
    public static void migrate(SQLiteDatabase sqliteDatabase, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database db = new StandardDatabase(sqliteDatabase);
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String tableName = new DaoConfig(db, daoClass).tablename;
            // Removes a temp table left over from an earlier run, so the rename below cannot
            // collide with it.
            db.execSQL("DROP TABLE IF EXISTS \"" + tableName + TEMP_SUFFIX + "\"");
            // An empty column list means the table does not exist yet, for example for a DAO new
            // in this schema version; such a table is only created.
            if (getColumns(db, tableName).size() > 0) {
                db.execSQL("ALTER TABLE \"" + tableName + "\" RENAME TO \"" + tableName + TEMP_SUFFIX + "\"");
            }
            // Called by reflection because createTable is a static method on each generated DAO.
            // false issues a plain CREATE TABLE, which works because the old table has been
            // renamed away.
            invokeTableMethod(daoClass, "createTable", db, false);
            List<String> tempColumns = getColumns(db, tableName + TEMP_SUFFIX);
            if (tempColumns.isEmpty()) {
                // No temp table means there is no old data to copy, so this DAO is done.
                continue;
            }
            List<String> common = new ArrayList<>();
            for (String column : getColumns(db, tableName)) {
                // Example: old columns _id, NAME, AGE and new columns _id, NAME, PHONE copy only
                // _id and NAME.
                if (tempColumns.contains(column)) {
                    common.add("\"" + column + "\"");
                }
            }
            String columns = TextUtils.join(",", common);
            db.execSQL("INSERT INTO \"" + tableName + "\" (" + columns + ") SELECT " + columns
                    + " FROM \"" + tableName + TEMP_SUFFIX + "\"");
            db.execSQL("DROP TABLE \"" + tableName + TEMP_SUFFIX + "\"");
        }
    }

    private static List<String> getColumns(Database db, String tableName) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + tableName + "\")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static void invokeTableMethod(Class<?> daoClass, String methodName, Database db, boolean flag) {
        try {
            daoClass.getMethod(methodName, Database.class, boolean.class).invoke(null, db, flag);
        } catch (Exception e) {
            // Wraps lookup failures, and any exception thrown inside createTable, in an unchecked
            // exception that stops the migration.
            throw new IllegalStateException("Could not call " + methodName + " of " + daoClass.getSimpleName(), e);
        }
    }
}
