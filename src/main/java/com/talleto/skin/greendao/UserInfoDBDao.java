/*
 * Maps UserInfoDB entities to rows of the USER_INFO_DB SQLite table for greenDAO's AbstractDao,
 * which calls these hooks when it inserts, loads and updates rows. createTable and dropTable
 * manage the schema. bindValues copies entity fields into statement parameters 1 to 11, and
 * readEntity and readKey rebuild entities from cursor columns starting at an offset. The column
 * order set by Properties (ordinals 0 to 10) must match the CREATE TABLE column order, the bind
 * indexes (ordinal plus one) and the cursor offsets, so adding or moving a field means changing
 * all four together. The key is the nullable Long id, filled from the SQLite row id after insert.
 */
package com.talleto.skin.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.talleto.skin.entity.UserInfoDB;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_INFO_DB".
 */
@SuppressWarnings("unused")
public class UserInfoDBDao extends AbstractDao<UserInfoDB, Long> {

    /**
     * Table name exposed for greenDAO; the SQL strings in createTable and dropTable spell the name
     * out again, so a rename must change all three places.
     */
    public static final String TABLENAME = "USER_INFO_DB";

    /**
     * Properties of entity UserInfoDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {

        /**
         * Each Property holds the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal equals the cursor offset used in readEntity, and only Id has the
         * primary-key flag, mapped to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");

        /**
         * CREATE TABLE gives CUSTOMER_ID a UNIQUE constraint, so a plain insert of a second row
         * with the same non-null customerId violates it, while SQLite still allows several rows
         * whose value is NULL.
         */
        public final static Property CustomerId = new Property(1, String.class, "customerId", false, "CUSTOMER_ID");

        public final static Property Moisture = new Property(2, String.class, "moisture", false, "MOISTURE");

        public final static Property Dryness = new Property(3, String.class, "dryness", false, "DRYNESS");

        public final static Property CreateTime = new Property(4, String.class, "createTime", false, "CREATE_TIME");

        public final static Property WholePhotoPath = new Property(5, String.class, "wholePhotoPath", false, "WHOLE_PHOTO_PATH");

        public final static Property UvPhotoPath = new Property(6, String.class, "uvPhotoPath", false, "UV_PHOTO_PATH");

        public final static Property PlPhotoPath = new Property(7, String.class, "plPhotoPath", false, "PL_PHOTO_PATH");

        public final static Property RgbPhotoPath = new Property(8, String.class, "rgbPhotoPath", false, "RGB_PHOTO_PATH");

        public final static Property RedSilkPhtotPath = new Property(9, String.class, "redSilkPhtotPath", false, "RED_SILK_PHTOT_PATH");

        public final static Property BrownSunburn = new Property(10, String.class, "brownSunburn", false, "BROWN_SUNBURN");
    }

    public UserInfoDBDao(DaoConfig config) {
        super(config);
    }
    
    public UserInfoDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists, so it
        // can be run on every open without throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is TEXT, so moisture and dryness are stored as strings.
        // AUTOINCREMENT makes SQLite hand out increasing ids that are not reused after deletes.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CUSTOMER_ID\" TEXT UNIQUE ," + // 1: customerId
                "\"MOISTURE\" TEXT," + // 2: moisture
                "\"DRYNESS\" TEXT," + // 3: dryness
                "\"CREATE_TIME\" TEXT," + // 4: createTime
                "\"WHOLE_PHOTO_PATH\" TEXT," + // 5: wholePhotoPath
                "\"UV_PHOTO_PATH\" TEXT," + // 6: uvPhotoPath
                "\"PL_PHOTO_PATH\" TEXT," + // 7: plPhotoPath
                "\"RGB_PHOTO_PATH\" TEXT," + // 8: rgbPhotoPath
                "\"RED_SILK_PHTOT_PATH\" TEXT," + // 9: redSilkPhtotPath
                "\"BROWN_SUNBURN\" TEXT);"); // 10: brownSunburn
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that was never created raises no error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO_DB\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, UserInfoDB entity) {
        // Clearing first matters when the statement is reused: a null field below is skipped, and
        // without the clear it would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, so on insert SQLite assigns the next row id, which
        // updateKeyAfterInsert then writes back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Each parameter index is the Property ordinal plus one; for example, customerId has
        // ordinal 1 and binds to index 2.
        String customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindString(2, customerId);
        }
 
        String moisture = entity.getMoisture();
        if (moisture != null) {
            stmt.bindString(3, moisture);
        }
 
        String dryness = entity.getDryness();
        if (dryness != null) {
            stmt.bindString(4, dryness);
        }
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(5, createTime);
        }
 
        String wholePhotoPath = entity.getWholePhotoPath();
        if (wholePhotoPath != null) {
            stmt.bindString(6, wholePhotoPath);
        }
 
        String uvPhotoPath = entity.getUvPhotoPath();
        if (uvPhotoPath != null) {
            stmt.bindString(7, uvPhotoPath);
        }
 
        String plPhotoPath = entity.getPlPhotoPath();
        if (plPhotoPath != null) {
            stmt.bindString(8, plPhotoPath);
        }
 
        String rgbPhotoPath = entity.getRgbPhotoPath();
        if (rgbPhotoPath != null) {
            stmt.bindString(9, rgbPhotoPath);
        }
 
        String redSilkPhtotPath = entity.getRedSilkPhtotPath();
        if (redSilkPhtotPath != null) {
            stmt.bindString(10, redSilkPhtotPath);
        }
 
        String brownSunburn = entity.getBrownSunburn();
        if (brownSunburn != null) {
            stmt.bindString(11, brownSunburn);
        }
    }

    /**
     * Same bindings as the DatabaseStatement variant, for the Android SQLiteStatement path; when
     * columns change, both methods must be kept in step.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, UserInfoDB entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindString(2, customerId);
        }
 
        String moisture = entity.getMoisture();
        if (moisture != null) {
            stmt.bindString(3, moisture);
        }
 
        String dryness = entity.getDryness();
        if (dryness != null) {
            stmt.bindString(4, dryness);
        }
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(5, createTime);
        }
 
        String wholePhotoPath = entity.getWholePhotoPath();
        if (wholePhotoPath != null) {
            stmt.bindString(6, wholePhotoPath);
        }
 
        String uvPhotoPath = entity.getUvPhotoPath();
        if (uvPhotoPath != null) {
            stmt.bindString(7, uvPhotoPath);
        }
 
        String plPhotoPath = entity.getPlPhotoPath();
        if (plPhotoPath != null) {
            stmt.bindString(8, plPhotoPath);
        }
 
        String rgbPhotoPath = entity.getRgbPhotoPath();
        if (rgbPhotoPath != null) {
            stmt.bindString(9, rgbPhotoPath);
        }
 
        String redSilkPhtotPath = entity.getRedSilkPhtotPath();
        if (redSilkPhtotPath != null) {
            stmt.bindString(10, redSilkPhtotPath);
        }
 
        String brownSunburn = entity.getBrownSunburn();
        if (brownSunburn != null) {
            stmt.bindString(11, brownSunburn);
        }
    }

    /**
     * Receives the row id SQLite returned for the insert; storing it in the entity makes hasKey
     * true afterwards, so the entity can be found again by key.
     */
    @Override
    public final Long updateKeyAfterInsert(UserInfoDB entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields null here, whereas hasKey has no such check and expects a non-null
     * entity.
     */
    @Override
    public Long getKey(UserInfoDB entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An entity counts as keyed only when its id is set, so a freshly built object with a null id
     * is treated as not yet stored.
     */
    @Override
    public boolean hasKey(UserInfoDB entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true allows an existing entity object to be refilled in place through the
     * three-argument readEntity.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public UserInfoDB readEntity(Cursor cursor, int offset) {
        // Column offset + n matches Property ordinal n, and the offset lets this mapping read a
        // row whose columns start later in a wider cursor. Each column is checked with isNull
        // first, so SQL NULL becomes Java null rather than 0 from getLong.
        UserInfoDB entity = new UserInfoDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // customerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // moisture
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // dryness
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // wholePhotoPath
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // uvPhotoPath
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // plPhotoPath
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // rgbPhotoPath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // redSilkPhtotPath
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // brownSunburn
        );
        return entity;
    }
     
    /**
     * Overwrites every field of the given entity, setting a field to null where the column is
     * NULL, so nothing from its earlier state survives.
     */
    @Override
    public void readEntity(Cursor cursor, UserInfoDB entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCustomerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMoisture(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDryness(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setWholePhotoPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUvPhotoPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPlPhotoPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRgbPhotoPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRedSilkPhtotPath(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBrownSunburn(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /**
     * Reads only the id at the row's offset without building an entity; a NULL id gives null.
     */
    @Override
    public final Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

}
