/*
 * Opens the local cache database through one shared helper built on the application context, so
 * every caller gets the same instance and no activity is held by it. Each table starts with an
 * autoincrement _id, then name, the server id and, for cities, the pinyin text.
 */
package com.misatro.mitun.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 城市、乡镇、门店类型的本地缓存库，列顺序与 DaoBIZ 的 INSERT VALUES(null,?,?,?) 一致
 */
public class CityDBHelper extends SQLiteOpenHelper {
	private static CityDBHelper instance;

	private CityDBHelper(Context context) {
		super(context, "city.db", null, 1);
	}

	public static synchronized CityDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CityDBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE city(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, id INTEGER, py TEXT)");
		db.execSQL("CREATE TABLE twon(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, id INTEGER)");
		db.execSQL("CREATE TABLE store_type(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS city");
		db.execSQL("DROP TABLE IF EXISTS twon");
		db.execSQL("DROP TABLE IF EXISTS store_type");
		onCreate(db);
	}
}
