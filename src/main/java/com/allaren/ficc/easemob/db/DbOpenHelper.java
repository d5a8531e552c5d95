/*
 * Creates the SQLite file that ContactsDao uses and builds its single table from ContactsDao's
 * column constants. Username is the primary key, which is what lets replace in ContactsDao
 * overwrite a row by name.
 */
package com.allaren.ficc.easemob.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * onUpgrade is empty, so raising this number alone leaves the existing table unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String USERNAME_TABLE_CREATE = "CREATE TABLE "
			+ ContactsDao.TABLE_NAME + " ("
			+ ContactsDao.COLUMN_NAME_TYPE + " TEXT, "
			+ ContactsDao.COLUMN_NAME_TSID + " TEXT, "
			+ ContactsDao.COLUMN_NAME_NICK + " TEXT, "
			+ ContactsDao.COLUMN_NAME_AVATAR + " TEXT, "
			+ ContactsDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY);";


	private static DbOpenHelper instance;

	private static final String DATABASE_NAME = "com_customer_taoshijie_com_recentchat" + ".db";

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(USERNAME_TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
