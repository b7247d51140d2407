/*
 * Maps Cpt entities to an eleven-column CPT table for greenDAO. createTable defines the columns.
 * bindValues writes an entity into an insert or update statement, and the two readEntity methods
 * read a cursor row back, one into a new object and one into an existing object. Boolean columns
 * are stored as INTEGER 0 or 1, and Date columns as INTEGER milliseconds since the epoch, so the
 * write and read sides must convert the same way.
 */
package com.valdanix.ibb.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for the CPT table, keyed by the code string. Same layout rules as NpiProviderDao: the
 * ordinal of each Property is its column position in createTable and its offset in readEntity.
 */
public class CptDao extends AbstractDao<Cpt, String> {

    public static final String TABLENAME = "CPT";

    /**
     * Each Property ordinal is the zero-based column position. In bindValues the bind index is the
     * ordinal plus one, and in readEntity the cursor index is offset plus the ordinal. For
     * example, Active has ordinal 4, binds at index 5 and is read at offset+4.
     */
    public static class Properties {
        /**
         * Code is the only property whose primary-key flag is true, and it is the entity key that
         * getKey and readKey return.
         */
        public final static Property Code = new Property(0, String.class, "code", true, "CODE");
        public final static Property CodeVersion = new Property(1, String.class, "codeVersion", false, "CODE_VERSION");
        public final static Property CodeSubType = new Property(2, String.class, "codeSubType", false, "CODE_SUB_TYPE");
        public final static Property CodeSet = new Property(3, String.class, "codeSet", false, "CODE_SET");
        public final static Property Active = new Property(4, Boolean.class, "active", false, "ACTIVE");
        public final static Property CodeStart = new Property(5, Date.class, "codeStart", false, "CODE_START");
        public final static Property CodeEnd = new Property(6, Date.class, "codeEnd", false, "CODE_END");
        public final static Property MediumTerm = new Property(7, String.class, "mediumTerm", false, "MEDIUM_TERM");
        public final static Property ShortTerm = new Property(8, String.class, "shortTerm", false, "SHORT_TERM");
        public final static Property LongTerm = new Property(9, String.class, "longTerm", false, "LONG_TERM");
        public final static Property ConsumerFriendly = new Property(10, String.class, "consumerFriendly", false, "CONSUMER_FRIENDLY");
    }

    public CptDao(DaoConfig config) {
        super(config);
    }

    public CptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, calling this on a database that already has the table does
        // nothing. When it is false, SQLite raises an error for the existing table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here must match the Property ordinals. CODE is TEXT PRIMARY KEY NOT
        // NULL, so inserting a Cpt whose code is null leaves column 1 unbound and fails the NOT
        // NULL constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"CPT\" (" +
                "\"CODE\" TEXT PRIMARY KEY NOT NULL ," + // 0: code
                "\"CODE_VERSION\" TEXT," + // 1: codeVersion
                "\"CODE_SUB_TYPE\" TEXT," + // 2: codeSubType
                "\"CODE_SET\" TEXT," + // 3: codeSet
                "\"ACTIVE\" INTEGER," + // 4: active
                "\"CODE_START\" INTEGER," + // 5: codeStart
                "\"CODE_END\" INTEGER," + // 6: codeEnd
                "\"MEDIUM_TERM\" TEXT," + // 7: mediumTerm
                "\"SHORT_TERM\" TEXT," + // 8: shortTerm
                "\"LONG_TERM\" TEXT," + // 9: longTerm
                "\"CONSUMER_FRIENDLY\" TEXT);"); // 10: consumerFriendly
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a table that is not there raises an error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPT\"");
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Cpt entity) {
        // Clearing first means a field that is null in this entity stays NULL. Otherwise it could
        // keep a value bound for an earlier entity on a reused statement.
        stmt.clearBindings();
        String code = entity.getCode();
        if (code != null) stmt.bindString(1, code);
        String codeVersion = entity.getCodeVersion();
        if (codeVersion != null) stmt.bindString(2, codeVersion);
        String codeSubType = entity.getCodeSubType();
        if (codeSubType != null) stmt.bindString(3, codeSubType);
        String codeSet = entity.getCodeSet();
        if (codeSet != null) stmt.bindString(4, codeSet);
        Boolean active = entity.getActive();
        // true binds 1 and false binds 0. A null Boolean is left unbound and is stored as NULL.
        if (active != null) stmt.bindLong(5, active ? 1L : 0L);
        Date codeStart = entity.getCodeStart();
        // Dates bind as epoch milliseconds, so a Date 1500 ms after the epoch is stored as 1500
        // and read back as the same instant.
        if (codeStart != null) stmt.bindLong(6, codeStart.getTime());
        Date codeEnd = entity.getCodeEnd();
        if (codeEnd != null) stmt.bindLong(7, codeEnd.getTime());
        String mediumTerm = entity.getMediumTerm();
        if (mediumTerm != null) stmt.bindString(8, mediumTerm);
        String shortTerm = entity.getShortTerm();
        if (shortTerm != null) stmt.bindString(9, shortTerm);
        String longTerm = entity.getLongTerm();
        if (longTerm != null) stmt.bindString(10, longTerm);
        String consumerFriendly = entity.getConsumerFriendly();
        if (consumerFriendly != null) stmt.bindString(11, consumerFriendly);
    }

    /**
     * This overload differs from the one above only in the statement type. Any column change has
     * to be made in both, with the same indexes and conversions.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Cpt entity) {
        stmt.clearBindings();
        String code = entity.getCode();
        if (code != null) stmt.bindString(1, code);
        String codeVersion = entity.getCodeVersion();
        if (codeVersion != null) stmt.bindString(2, codeVersion);
        String codeSubType = entity.getCodeSubType();
        if (codeSubType != null) stmt.bindString(3, codeSubType);
        String codeSet = entity.getCodeSet();
        if (codeSet != null) stmt.bindString(4, codeSet);
        Boolean active = entity.getActive();
        if (active != null) stmt.bindLong(5, active ? 1L : 0L);
        Date codeStart = entity.getCodeStart();
        if (codeStart != null) stmt.bindLong(6, codeStart.getTime());
        Date codeEnd = entity.getCodeEnd();
        if (codeEnd != null) stmt.bindLong(7, codeEnd.getTime());
        String mediumTerm = entity.getMediumTerm();
        if (mediumTerm != null) stmt.bindString(8, mediumTerm);
        String shortTerm = entity.getShortTerm();
        if (shortTerm != null) stmt.bindString(9, shortTerm);
        String longTerm = entity.getLongTerm();
        if (longTerm != null) stmt.bindString(10, longTerm);
        String consumerFriendly = entity.getConsumerFriendly();
        if (consumerFriendly != null) stmt.bindString(11, consumerFriendly);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the primary-key column, at the start of the Cpt columns in this row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Cpt readEntity(Cursor cursor, int offset) {
        // offset lets the Cpt columns start anywhere in a wider cursor row. The ACTIVE column
        // counts any non-zero value as true, so 1 or 7 gives true, 0 gives false and NULL gives
        // null.
        return new Cpt(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // code
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // codeVersion
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // codeSubType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // codeSet
                cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // active
                cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // codeStart
                cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // codeEnd
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mediumTerm
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // shortTerm
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // longTerm
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // consumerFriendly
        );
    }

    @Override
    public void readEntity(Cursor cursor, Cpt entity, int offset) {
        // Overwrites every field of an existing entity, including the key. A NULL column sets the
        // field to null rather than leaving the old value.
        entity.setCode(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCodeVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCodeSubType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCodeSet(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setActive(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setCodeStart(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setCodeEnd(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setMediumTerm(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setShortTerm(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLongTerm(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setConsumerFriendly(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    public final String updateKeyAfterInsert(Cpt entity, long rowId) {
        // The key is the code string, not the SQLite row id, so rowId is ignored and the entity's
        // own code is returned.
        return entity.getCode();
    }

    @Override
    public String getKey(Cpt entity) {
        // Returns null for a null entity. hasKey below dereferences its argument and so needs a
        // non-null entity.
        return entity != null ? entity.getCode() : null;
    }

    @Override
    public boolean hasKey(Cpt entity) {
        return entity.getCode() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets greenDAO refresh and update Cpt objects in place through the
        // readEntity overload that fills an existing entity.
        return true;
    }
}
