/*
 * Opens the ConfigDB database and creates the Config table of key/value text rows on first use.
 * The schema is at version 1.
 */
package com.bravatro.thanks.touch.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigHelper extends SQLiteOpenHelper{
	public final static String DATABASE_NAME = "ConfigDB";
	public final static String TABLE_CONFIG = "Config";
	
	private final static int DATABASE_VERSION = 1;
	
	private static final String CREATE_CONFIG_TABLE = "CREATE TABLE Config(" +
			"sKey TEXT(60), " +
          "sValue TEXT(512));";
	
	ConfigHelper(Context a_context){
		super(a_context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_CONFIG_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Moving to a newer version drops the table and creates it again, so every stored setting
		// is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
		onCreate(db);
	}

}
