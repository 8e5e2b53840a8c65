/*
 * Maps Account objects to rows of the SQLite table ACCOUNT for greenDAO's AbstractDao, using the
 * row id as the key. Properties, createTable, bindValues and readEntity share one column order:
 * id, displayName, emailAddress, hostAuthKeyRecv, hostAuthKeySend, flags, isDefault, tid, tstoken.
 * Ordinal n is statement parameter n+1 and cursor column offset+n. AbstractDao calls bindValues to
 * write an entity, readKey and readEntity to load rows, and updateKeyAfterInsert to copy the new
 * row id back onto the entity.
 */
package com.valnonix.slim.im.common.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "ACCOUNT".
*/
public class AccountDao extends AbstractDao<Account, Long> {

    public static final String TABLENAME = "ACCOUNT";

    /**
     * Properties of entity Account.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true argument marks ordinal 0 as the primary key; the Java field is id, while the
         * column is named _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DisplayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property EmailAddress = new Property(2, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property HostAuthKeyRecv = new Property(3, Long.class, "hostAuthKeyRecv", false, "HOST_AUTH_KEY_RECV");
        public final static Property HostAuthKeySend = new Property(4, Long.class, "hostAuthKeySend", false, "HOST_AUTH_KEY_SEND");
        public final static Property Flags = new Property(5, Integer.class, "flags", false, "FLAGS");
        public final static Property IsDefault = new Property(6, Integer.class, "isDefault", false, "IS_DEFAULT");
        public final static Property Tid = new Property(7, Long.class, "tid", false, "TID");
        public final static Property Tstoken = new Property(8, String.class, "tstoken", false, "TSTOKEN");
    };


    public AccountDao(DaoConfig config) {
        super(config);
    }
    
    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. EMAIL_ADDRESS is
        // UNIQUE, so inserting a second row with the same address fails with a constraint error,
        // although SQLite allows several rows whose address is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ACCOUNT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DISPLAY_NAME\" TEXT," + // 1: displayName
                "\"EMAIL_ADDRESS\" TEXT UNIQUE ," + // 2: emailAddress
                "\"HOST_AUTH_KEY_RECV\" INTEGER," + // 3: hostAuthKeyRecv
                "\"HOST_AUTH_KEY_SEND\" INTEGER," + // 4: hostAuthKeySend
                "\"FLAGS\" INTEGER," + // 5: flags
                "\"IS_DEFAULT\" INTEGER," + // 6: isDefault
                "\"TID\" INTEGER," + // 7: tid
                "\"TSTOKEN\" TEXT);"); // 8: tstoken
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Account entity) {
        // The statement is reused. Clearing it makes each null field below stay unbound, which
        // writes SQL NULL; without the clear, a null field would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameters are 1-based, so id (ordinal 0) goes to parameter 1. When id is null on
            // insert, _id receives NULL and SQLite assigns the next row id.
            stmt.bindLong(1, id);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(2, displayName);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(3, emailAddress);
        }
 
        Long hostAuthKeyRecv = entity.getHostAuthKeyRecv();
        if (hostAuthKeyRecv != null) {
            stmt.bindLong(4, hostAuthKeyRecv);
        }
 
        Long hostAuthKeySend = entity.getHostAuthKeySend();
        if (hostAuthKeySend != null) {
            stmt.bindLong(5, hostAuthKeySend);
        }
 
        Integer flags = entity.getFlags();
        if (flags != null) {
            // The Integer is widened to long because SQLiteStatement binds only long for integer
            // columns.
            stmt.bindLong(6, flags);
        }
 
        Integer isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(7, isDefault);
        }
 
        Long tid = entity.getTid();
        if (tid != null) {
            stmt.bindLong(8, tid);
        }
 
        String tstoken = entity.getTstoken();
        if (tstoken != null) {
            stmt.bindString(9, tstoken);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Account readEntity(Cursor cursor, int offset) {
        // Builds an empty Account and lets the three-argument overload fill it, so both read paths
        // share one column mapping.
        Account entity = new Account();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        // offset is where Account's columns start in the cursor. With offset 0, tstoken is column
        // 8; if the columns start at column 3 of a joined cursor, it is column 11. The isNull
        // checks keep SQL NULL as a Java null instead of 0 or an empty value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEmailAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHostAuthKeyRecv(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setHostAuthKeySend(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setFlags(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIsDefault(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setTid(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setTstoken(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Account entity, long rowId) {
        // Storing the row id on the entity lets later update or delete calls find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Account entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates on Account entities.
        return true;
    }
    
}
