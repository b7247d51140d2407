package com.valdanix.ibb.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import m5.b_2;

import o5.d_2;

import p5.c_2;

public class DaoMaster extends b_2 {

	/**
	 * Creates underlying database table using DAOs.
	 */
	public static void createAllTables(o5.a_2 db, boolean ifNotExists) {
		CptDao.createTable(db, ifNotExists);
		NpiProviderDao.createTable(db, ifNotExists);
	}

	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(o5.a_2 db, boolean ifExists) {
		CptDao.dropTable(db, ifExists);
		NpiProviderDao.dropTable(db, ifExists);
	}

	/**
	 * Opens a writable database through DevOpenHelper, so a version change drops all stored data.
	 */
	public static DaoSession newDevSession(Context context, String name) {
		o5.a_2 db = new DevOpenHelper(context, name).getWritableDb();
		DaoMaster daoMaster = new DaoMaster(db);
		return daoMaster.newSession();
	}

	/**
	 * Passed to every open helper; raising it makes an existing database go through onUpgrade.
	 */
	public static final int SCHEMA_VERSION = 24;

	public DaoMaster(SQLiteDatabase db) {
		this(new d_2(db, 1));
	}

	/**
	 * Each DAO class must be registered here, or newSession finds no config for it.
	 */
	public DaoMaster(o5.a_2 db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(CptDao.class);
		registerDaoClass(NpiProviderDao.class);
	}

	/**
	 * Uses the default c_2.Session type for both DAO configs.
	 */
	public DaoSession newSession() {
		return new DaoSession(db, c_2.Session, daoConfigMap);
	}

	public DaoSession newSession(c_2 type) {
		return new DaoSession(db, type, daoConfigMap);
	}

	/**
	 * Calls {@link #createAllTables(o5.a_2, boolean)} in {@link #onCreate(o5.a_2)}.
	 */
	public static abstract class OpenHelper extends o5.b_2 {
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		public OpenHelper(Context context, String name) {
			super(context, name, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(o5.a_2 db) {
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
		public void onUpgrade(o5.a_2 db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			dropAllTables(db, true);
			onCreate(db);
		}
	}

}
