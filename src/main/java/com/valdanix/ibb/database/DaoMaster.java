/*
 * Registers the greenDAO DAO classes for Cpt and NpiProvider against one database at schema
 * version 24 and hands out DaoSessions built from the shared configuration map. The static helpers
 * create or drop both tables together, and OpenHelper takes the create path when the database file
 * is new. DevOpenHelper's upgrade drops both tables and recreates them, so every stored row is
 * lost whenever the stored version is lower than SCHEMA_VERSION. newDevSession wires helper,
 * writable database, master and session together in one call.
 */
package com.valdanix.ibb.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {

	/**
	 * Creates underlying database table using DAOs.
	 */
	public static void createAllTables(Database db, boolean ifNotExists) {
		// With ifNotExists true the CREATE is skipped for a table that already exists, so this can
		// run against a database that already holds the tables.
		CptDao.createTable(db, ifNotExists);
		NpiProviderDao.createTable(db, ifNotExists);
	}

	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(Database db, boolean ifExists) {
		CptDao.dropTable(db, ifExists);
		NpiProviderDao.dropTable(db, ifExists);
	}

	public static DaoSession newDevSession(Context context, String name) {
		Database db = new DevOpenHelper(context, name).getWritableDb();
		DaoMaster daoMaster = new DaoMaster(db);
		return daoMaster.newSession();
	}

	/**
	 * Passed to the open helpers; raising it makes Android call onUpgrade for databases stored at
	 * a lower version, for example moving from 23 to 24.
	 */
	public static final int SCHEMA_VERSION = 24;

	public DaoMaster(SQLiteDatabase db) {
		this(new StandardDatabase(db));
	}

	public DaoMaster(Database db) {
		// Each registered class gets a DaoConfig in daoConfigMap, and every new session copies
		// those configs.
		super(db, SCHEMA_VERSION);
		registerDaoClass(CptDao.class);
		registerDaoClass(NpiProviderDao.class);
	}

	/**
	 * Uses the default IdentityScopeType.Session type for both DAO configs.
	 */
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

	/**
	 * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
	 */
	public static abstract class OpenHelper extends DatabaseOpenHelper {
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		public OpenHelper(Context context, String name) {
			super(context, name, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(Database db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db, false);
		}
	}

	/** 
	 * WARNING: Drops all table on Upgrade! Use only during development.
	 */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		public DevOpenHelper(Context context, String name) {
			super(context, name);
		}

		@Override
		public void onUpgrade(Database db, int oldVersion, int newVersion) {
			// Both tables are dropped before onCreate rebuilds them, so all existing rows are
			// discarded.
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			dropAllTables(db, true);
			onCreate(db);
		}
	}

}
