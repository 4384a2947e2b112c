/*
 * Opens or creates the database file article.db at schema version 1, leaving its tables to other
 * code.
 */
package com.example.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the article cache database. SqlService creates its table "info" itself.
 */
public class SqlHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "article.db";
	private static final int VERSION = 1;

	public SqlHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * With VERSION at 1 this never runs; raising VERSION calls it and leaves existing tables as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
