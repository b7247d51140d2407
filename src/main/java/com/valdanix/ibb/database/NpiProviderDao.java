/*
 * Maps NpiProvider objects to and from the NPI_PROVIDER SQLite table for greenDAO, which has
 * fifteen TEXT columns keyed by the string in NPI_CODE. Each column appears in the same position
 * in four places: the ordinal in Properties, the column order in createTable, the bind index in
 * both bindValues methods (ordinal plus one) and the cursor column in both readEntity methods
 * (offset plus ordinal). Writes go through bindValues and reads through readEntity and readKey.
 * Because the key is a text code rather than the SQLite row id, getKey, hasKey and
 * updateKeyAfterInsert all work from the entity's npiCode. Changing one column means changing
 * every one of these places together.
 */
package com.valdanix.ibb.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO whose entity type is NpiProvider and whose primary key type is String, the NPI code, not a
 * numeric row id.
 */
public class NpiProviderDao extends AbstractDao<NpiProvider, String> {

    /**
     * Must match the quoted table name built into the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "NPI_PROVIDER";

    /**
     * The first argument of each Property is its ordinal, which is the cursor column read at
     * offset plus that ordinal; the statement binds it at ordinal plus one. Only NpiCode passes
     * true for the primary-key flag.
     */
    public static class Properties {
        public final static Property ProviderBusinessFax = new Property(0, String.class, "providerBusinessFax", false, "PROVIDER_BUSINESS_FAX");
        /**
         * Ordinal 1 rather than 0, so the key column is the second column, not the first. readKey
         * and both readEntity methods rely on this.
         */
        public final static Property NpiCode = new Property(1, String.class, "npiCode", true, "NPI_CODE");
        public final static Property Classification = new Property(2, String.class, "classification", false, "CLASSIFICATION");
        public final static Property PostalCode = new Property(3, String.class, "postalCode", false, "POSTAL_CODE");
        public final static Property City = new Property(4, String.class, "city", false, "CITY");
        public final static Property State = new Property(5, String.class, "state", false, "STATE");
        public final static Property Phone = new Property(6, String.class, "phone", false, "PHONE");
        public final static Property LegalFirstName = new Property(7, String.class, "legalFirstName", false, "LEGAL_FIRST_NAME");
        public final static Property LegalBusinessName = new Property(8, String.class, "legalBusinessName", false, "LEGAL_BUSINESS_NAME");
        public final static Property LegalCredentials = new Property(9, String.class, "legalCredentials", false, "LEGAL_CREDENTIALS");
        public final static Property LicenceNumber1 = new Property(10, String.class, "licenceNumber1", false, "LICENCE_NUMBER1");
        public final static Property LastName = new Property(11, String.class, "lastName", false, "LAST_NAME");
        public final static Property FirstLocationAddress = new Property(12, String.class, "firstLocationAddress", false, "FIRST_LOCATION_ADDRESS");
        public final static Property SecondLocationAddress = new Property(13, String.class, "secondLocationAddress", false, "SECOND_LOCATION_ADDRESS");
        public final static Property EnumerationType = new Property(14, String.class, "enumerationType", false, "ENUMERATION_TYPE");
    }


    public NpiProviderDao(DaoConfig config) {
        super(config);
    }

    public NpiProviderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists. Without it
        // SQLite reports an error in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are declared in ordinal order. NPI_CODE is the only NOT NULL column, so SQLite
        // rejects an insert whose npiCode is null. Every other column may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NPI_PROVIDER\" (" +
                "\"PROVIDER_BUSINESS_FAX\" TEXT," + // 0: providerBusinessFax
                "\"NPI_CODE\" TEXT PRIMARY KEY NOT NULL ," + // 1: npiCode
                "\"CLASSIFICATION\" TEXT," + // 2: classification
                "\"POSTAL_CODE\" TEXT," + // 3: postalCode
                "\"CITY\" TEXT," + // 4: city
                "\"STATE\" TEXT," + // 5: state
                "\"PHONE\" TEXT," + // 6: phone
                "\"LEGAL_FIRST_NAME\" TEXT," + // 7: legalFirstName
                "\"LEGAL_BUSINESS_NAME\" TEXT," + // 8: legalBusinessName
                "\"LEGAL_CREDENTIALS\" TEXT," + // 9: legalCredentials
                "\"LICENCE_NUMBER1\" TEXT," + // 10: licenceNumber1
                "\"LAST_NAME\" TEXT," + // 11: lastName
                "\"FIRST_LOCATION_ADDRESS\" TEXT," + // 12: firstLocationAddress
                "\"SECOND_LOCATION_ADDRESS\" TEXT," + // 13: secondLocationAddress
                "\"ENUMERATION_TYPE\" TEXT);"); // 14: enumerationType
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, SQLite reports an error if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NPI_PROVIDER\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, NpiProvider entity) {
        // Prepared statements keep their bindings between executions, and null fields below are
        // skipped rather than bound. Without clearing, a null field would silently reuse the
        // previous entity's value instead of being stored as NULL.
        stmt.clearBindings();

        String providerBusinessFax = entity.getProviderBusinessFax();
        if (providerBusinessFax != null) {
            // Bind indexes are 1-based, so ordinal 0 binds at index 1.
            stmt.bindString(1, providerBusinessFax);
        }

        String npiCode = entity.getNpiCode();
        if (npiCode != null) {
            // A null npiCode is left unbound, so it is written as NULL and fails the NOT NULL
            // constraint on the primary key.
            stmt.bindString(2, npiCode);
        }

        String classification = entity.getClassification();
        if (classification != null) {
            stmt.bindString(3, classification);
        }

        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(4, postalCode);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(5, city);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(7, phone);
        }

        String legalFirstName = entity.getLegalFirstName();
        if (legalFirstName != null) {
            stmt.bindString(8, legalFirstName);
        }

        String legalBusinessName = entity.getLegalBusinessName();
        if (legalBusinessName != null) {
            stmt.bindString(9, legalBusinessName);
        }

        String legalCredentials = entity.getLegalCredentials();
        if (legalCredentials != null) {
            stmt.bindString(10, legalCredentials);
        }

        String licenceNumber1 = entity.getLicenceNumber1();
        if (licenceNumber1 != null) {
            stmt.bindString(11, licenceNumber1);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(12, lastName);
        }

        String firstLocationAddress = entity.getFirstLocationAddress();
        if (firstLocationAddress != null) {
            stmt.bindString(13, firstLocationAddress);
        }

        String secondLocationAddress = entity.getSecondLocationAddress();
        if (secondLocationAddress != null) {
            stmt.bindString(14, secondLocationAddress);
        }

        String enumerationType = entity.getEnumerationType();
        if (enumerationType != null) {
            // Index 15 is the last parameter and matches ordinal 14. The statement's placeholder
            // count must equal fifteen.
            stmt.bindString(15, enumerationType);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload, but for Android's SQLiteStatement. Both
     * overloads must bind identical indexes or the two paths will store different columns.
     */
    @Override
    public final void bindValues(
            SQLiteStatement stmt, NpiProvider entity
    ) {
        // Cleared for the same reason as above: skipped null fields must not inherit earlier
        // bindings.
        stmt.clearBindings();

        String providerBusinessFax = entity.getProviderBusinessFax();
        if (providerBusinessFax != null) {
            stmt.bindString(1, providerBusinessFax);
        }

        String npiCode = entity.getNpiCode();
        if (npiCode != null) {
            stmt.bindString(2, npiCode);
        }

        String classification = entity.getClassification();
        if (classification != null) {
            stmt.bindString(3, classification);
        }

        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(4, postalCode);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(5, city);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(6, state);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(7, phone);
        }

        String legalFirstName = entity.getLegalFirstName();
        if (legalFirstName != null) {
            stmt.bindString(8, legalFirstName);
        }

        String legalBusinessName = entity.getLegalBusinessName();
        if (legalBusinessName != null) {
            stmt.bindString(9, legalBusinessName);
        }

        String legalCredentials = entity.getLegalCredentials();
        if (legalCredentials != null) {
            stmt.bindString(10, legalCredentials);
        }

        String licenceNumber1 = entity.getLicenceNumber1();
        if (licenceNumber1 != null) {
            stmt.bindString(11, licenceNumber1);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(12, lastName);
        }

        String firstLocationAddress = entity.getFirstLocationAddress();
        if (firstLocationAddress != null) {
            stmt.bindString(13, firstLocationAddress);
        }

        String secondLocationAddress = entity.getSecondLocationAddress();
        if (secondLocationAddress != null) {
            stmt.bindString(14, secondLocationAddress);
        }

        String enumerationType = entity.getEnumerationType();
        if (enumerationType != null) {
            // Ordinal 14 plus one gives bind index 15, as in the other overload.
            stmt.bindString(15, enumerationType);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(NpiProvider entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getNpiCode();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(NpiProvider entity) {
        // Unlike getKey, this dereferences entity directly, so a null entity throws
        // NullPointerException. An entity counts as keyed as soon as its npiCode is non-null,
        // whether or not a row with that code exists.
        return entity.getNpiCode() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets existing rows be updated in place through this DAO.
        return true;
    }

    @Override
    public NpiProvider readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so column i is read at
        // offset plus i. For example, with offset 3, npiCode comes from column 4. A SQL NULL is
        // mapped to a Java null instead of calling getString, and the constructor arguments follow
        // ordinal order.
        NpiProvider entity = new NpiProvider(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // providerBusinessFax
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // npiCode
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // classification
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // postalCode
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // city
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // state
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phone
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // legalFirstName
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // legalBusinessName
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // legalCredentials
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // licenceNumber1
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // lastName
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // firstLocationAddress
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // secondLocationAddress
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // enumerationType
        );
        return entity;
    }

    @Override
    public void readEntity(
            Cursor cursor,
            NpiProvider entity,
            int offset
    ) {
        // Fills an existing instance in place with the same column mapping as the constructing
        // overload. Every field is overwritten, including with null where the column is NULL.
        entity.setProviderBusinessFax(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0)
        );
        entity.setNpiCode(
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1)
        );
        entity.setClassification(
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)
        );
        entity.setPostalCode(
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)
        );
        entity.setCity(
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)
        );
        entity.setState(
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)
        );
        entity.setPhone(
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)
        );
        entity.setLegalFirstName(
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)
        );
        entity.setLegalBusinessName(
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8)
        );
        entity.setLegalCredentials(
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9)
        );
        entity.setLicenceNumber1(
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10)
        );
        entity.setLastName(
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11)
        );
        entity.setFirstLocationAddress(
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12)
        );
        entity.setSecondLocationAddress(
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13)
        );
        entity.setEnumerationType(
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14)
        );
    }

    /**
     * @inheritdoc
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, which is at ordinal 1, so at offset plus 1.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    /**
     * @inheritdoc
     */
    @Override
    public final String updateKeyAfterInsert(NpiProvider entity, long rowId) {
        // rowId is ignored because the key is the text code, not the SQLite row id. The entity
        // keeps the key it was inserted with.
        return entity.getNpiCode();
    }

}
