/*
 * Opens the local SQLite database rf.db at schema version 1 and builds its tables on first
 * creation. onCreate runs nine CREATE TABLE statements and then seeds rfVersion through insVersion
 * with one row for each tableNo from 1 through 9, each at version 0. onUpgrade repeats the same
 * onCreate steps on the existing database.
 */
package com.zalletor.rf.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelder extends SQLiteOpenHelper {

	/**
	 * Version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
	 * databases created at a lower version.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "rf.db";

	private static String TAG = "DBHelder";
	
	public static String LOCK = "lock";

	public DBHelder(Context context) {
		// The null argument selects the default cursor factory. The database file is opened or
		// created lazily, when a readable or writable database is first requested.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate()-创建数据库表");
		db.execSQL("create table rfVersion (tableNo integer primary key , tableVersion integer );");
		db.execSQL("create table deviceInfo (deviceInfoNo integer primary key ,deviceName text  ,deviceType integer ,roomNo integer );");
		db.execSQL("create table room (roomNo integer primary key ,name text  );");
		db.execSQL("create table scene (sceneNo integer primary key ,sceneName text  ,picId integer ,bak integer );");
		db.execSQL("create table deviceInfrared (deviceInfraredNo integer primary key ,deviceIndex integer ,mOrder text ,irNo integer );");
		db.execSQL("create table crontab (crontabNo integer primary key ,name text ,deviceType integer ,cmd integer ,data integer ,reserved integer ,year integer ,month integer ,day integer ,hour integer ,minute integer ,second integer ,week integer );");
		db.execSQL("create table camera (cameraNo integer primary key ,url text ,ip text ,port integer ,type integer ,uid text ,user text ,password text, roomNo integer, name text );");
		// Unlike the other tables, gateway uses "if not exists" and a text primary key, gatewayId,
		// rather than an integer number column.
		db.execSQL("create table if not exists  gateway (gatewayNo integer ,versionID integer ,hardwVersion integer ,softwareVersion integer, staticServerPort integer ,staticServerIP text ,domainServerPort integer ,domainName text ,localStaticIP text ,localGateway text ,localNetMask text ,DHCPmode integer ,userName text ,password text ,model text ,myName text, gatewayId text  primary key,  localPassword text,  timeZoneSet integer, timeZone integer, udpIp text,  udpPort integer,  iRemember integer ,iAutoLogin integer ,lastLoginFlag integer, time long, queryAllGatewayFlag integer );");
		db.execSQL("create table rfSystem (rfSystemNo integer primary key ,rfid text );");

		// Bounds 1 and 10 give nine rows, tableNo 1 to 9, all starting at tableVersion 0.
		for (int i = 1; i < 10; i++) {
			insVersion(db, i, 0);
		}
	}

	/**
	 * Adds one rfVersion row. SQLiteDatabase.insert returns -1 instead of throwing when the row
	 * cannot be inserted, for example on a duplicate tableNo, and that result is not checked here.
	 */
	private static void insVersion(SQLiteDatabase db, int tableNo, int tableVersion) {
		ContentValues cv = new ContentValues();
		cv.put("tableNo", tableNo);
		cv.put("tableVersion", tableVersion);
		db.insert("rfVersion", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade()-数据库升级");
        // Reruns the creation statements and reseeding for any change from oldVersion to
        // newVersion; no table is dropped or altered first.
        onCreate(db);
	}
}
