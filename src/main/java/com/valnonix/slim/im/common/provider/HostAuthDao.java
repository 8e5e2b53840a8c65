/*
 * Maps HostAuth entities to the four-column HOST_AUTH table, where _id is an autoincrement primary
 * key. The static createTable and dropTable are called by DaoMaster. bindValues writes entity
 * fields to statement parameters, and readEntity reads them back from cursor columns; both use the
 * same column order. After an insert, the generated row id is written back into the entity through
 * updateKeyAfterInsert.
 */
package com.valnonix.slim.im.common.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "HOST_AUTH".
*/
public class HostAuthDao extends AbstractDao<HostAuth, Long> {

    public static final String TABLENAME = "HOST_AUTH";

    /**
     * Properties of entity HostAuth.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 follow the column order in createTable and the cursor offsets in
         * readEntity, and plus one they give the bind indexes in bindValues. All four must change
         * together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Address = new Property(1, String.class, "address", false, "ADDRESS");
        public final static Property Port = new Property(2, Integer.class, "port", false, "PORT");
        public final static Property Flags = new Property(3, Integer.class, "flags", false, "FLAGS");
    };


    public HostAuthDao(DaoConfig config) {
        super(config);
    }
    
    public HostAuthDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, a second call does nothing instead of raising an SQL error for an
        // existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"HOST_AUTH\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ADDRESS\" TEXT," + // 1: address
                "\"PORT\" INTEGER," + // 2: port
                "\"FLAGS\" INTEGER);"); // 3: flags
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HOST_AUTH\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, HostAuth entity) {
        // The statement is reused, so clearing first turns every skipped null field into NULL.
        // Example: a HostAuth with port null bound after one with port 993 would otherwise be
        // stored with 993.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters are 1-based, so column ordinal 0 binds at index 1.
            stmt.bindLong(1, id);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(2, address);
        }
 
        Integer port = entity.getPort();
        if (port != null) {
            stmt.bindLong(3, port);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(4, flags);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, which lets this entity
        // follow other columns in a wider query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public HostAuth readEntity(Cursor cursor, int offset) {
        HostAuth entity = new HostAuth();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, HostAuth entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // A NULL column becomes a null Integer rather than 0, so an unset port can still be told
        // apart from a stored one.
        entity.setPort(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setFlags(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(HostAuth entity, long rowId) {
        // On an INTEGER PRIMARY KEY table the SQLite row id is the _id value. Storing it in the
        // entity lets a later update or delete find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(HostAuth entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
