package com.elvalio.itelmobiledialer.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public final class DatabaseHelper extends SQLiteOpenHelper
{
	private String tag = "DataBaseOpenHelper";
	private String databaseName;
	
	/**
	 * latest schema version; onCreate upgrades to it when the database still has version 0
	 */
	private int version = 5;

	/**
	 * notified on each write to topuplog, so the top-up log list reloads
	 */
	public static final Uri topUpLogUri = Uri.parse("content://com.elvalio.itelmobiledialer/topuplog");

	private static DatabaseHelper instance;
	private final Context context;

	public DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, 5);
		databaseName = dbName;
		this.context = context;
	}

	/**
	 * the app's database, one per application
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DatabaseHelper(context.getApplicationContext(), "mobiledialer.db");
		}
		return instance;
	}

	public Cursor getTopUpLogs() {
		return getReadableDatabase().query("topuplog", null, null, null, null, null, "date desc");
	}

	public void insertTopUp(int topUpId, String number, String amount, int status) {
		ContentValues values = new ContentValues();
		values.put("topupid", topUpId);
		values.put("number", number);
		values.put("amount", amount);
		values.put("status", status);
		values.put("date", System.currentTimeMillis());
		getWritableDatabase().insert("topuplog", null, values);
		context.getContentResolver().notifyChange(topUpLogUri, null);
	}

	public void updateStatus(int topUpId, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getWritableDatabase().update("topuplog", values, "topupid = ?", new String[]{String.valueOf(topUpId)});
		context.getContentResolver().notifyChange(topUpLogUri, null);
	}

	@Override
	public void onCreate(SQLiteDatabase dbInstance) {
		String sqlQuery = "create table if not exists log(_id integer primary key autoincrement, number text not null, "
				+ "type integer not null, "
				+"date integer not null, "
				+"duration integer not null)";

		dbInstance.execSQL(sqlQuery);

		sqlQuery = "create table if not exists sms_log(_id integer primary key autoincrement, number text not null, "
				+ "type integer not null, "
				+"date integer not null, "
				+"content text not null)";
		dbInstance.execSQL(sqlQuery);

		sqlQuery = "create table if not exists subscriber(_id integer, number text primary key not null, "
				+"name text, "
				+"lookup_key text not null, "
				+"presencestate integer not null default 4, "
				+"presencenote text,"
				+"subscriberimagehash text)";
		dbInstance.execSQL(sqlQuery);

		sqlQuery ="create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, "
				+"messagetype integer not null default 2, "
				+"deliverystatus integer not null default 1, "
				+"date integer not null, "
				+"messagecontent text not null, "
				+"notification integer, "
				+"received integer not null)";

		dbInstance.execSQL(sqlQuery);

		sqlQuery ="create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  " +
				"number text not null, "
				+"amount text not null default 0,  "
				+"status integer not null, "
				+"date integer not null)";
		
		dbInstance.execSQL(sqlQuery);

		sqlQuery = "create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)";
		dbInstance.execSQL(sqlQuery);

		sqlQuery = "create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, "
			+"messagetype integer not null default 2, "
			+"deliverystatus integer not null default 1, "
			+"date integer not null, "
			+"messagecontent text not null, "
			+"notification integer, "
			+"received integer not null)";

		dbInstance.execSQL(sqlQuery);
		
		sqlQuery = "create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  " +
				"number text not null, "
				+ "amount text not null default 0,  "
				+ "status integer not null, "
				+ "date integer not null)";

		dbInstance.execSQL(sqlQuery);
		
		if(dbInstance.getVersion() == 0){
			Log.i(tag, "onCreate user is using a very old version... he needs to upgrade to the latest version");
			onUpgrade(dbInstance, 0, version);
		}
	}
	
	private void addColumn(SQLiteDatabase dbInstance, String table, String name, String type, String dvalue){
		String sql = "ALTER TABLE "+table+" ADD COLUMN "+name+" "+type+" DEFAULT "+dvalue+";";
		try {
			dbInstance.execSQL(sql);
		} catch (SQLiteException e) {

			Log.e(tag, e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void recreateTable(SQLiteDatabase dbInstance, String table, ArrayList<String> columnnames, ArrayList<String> columnTypes){

		String tempTable = table+"_temp";
		String sql = "";
		String nameList = "";

		for(int i=0; i< columnnames.size(); i++){
			if(i != 0){
				sql += ",";
				nameList += ", ";

			}
			sql += columnnames.get(i)+" "+columnTypes.get(i);
			nameList += columnnames.get(i);
		}

		boolean renamed = false;
		try{
			String alterToTemp =  "ALTER TABLE "+table+" RENAME TO "+tempTable+";";
			Log.i(tag, "recreateTable- SQl: "+alterToTemp);
			dbInstance.execSQL(alterToTemp);
			renamed = true;

			String createTable = "CREATE TABLE IF NOT EXISTS "+table+" ("+sql+");";
			Log.i(tag, "recreateTable- SQl: "+createTable);
			dbInstance.execSQL(createTable);

			String insertInto = "INSERT INTO "+table+"("+nameList+") SELECT "+nameList+" FROM "+tempTable+";";
			Log.i(tag, "recreateTable- SQl: "+insertInto);
			dbInstance.execSQL(insertInto);

		}catch(SQLiteException e){

			Log.e(tag, "Could not create or Open the database");
			if(renamed){
				// keep the original table and its rows
				dbInstance.execSQL("DROP TABLE IF EXISTS "+table+";");
				dbInstance.execSQL("ALTER TABLE "+tempTable+" RENAME TO "+table+";");
			}

		}finally{
			try {
				dbInstance.execSQL("DROP TABLE IF EXISTS "+tempTable+";");
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}
	}
	
	private void recreateTableWithColumn(SQLiteDatabase dbInstance, String table, ArrayList<String> columnnames, ArrayList<String> columnTypes, int index, String newName){

		String tempTable = table+"_temp";
		String sql = "";
		String nameList = "";
		// old column names, selected from the temp table
		String firstNames = "";

		for(int i=0; i< columnnames.size(); i++){
			if(i != 0){
				sql += ",";
				nameList += ", ";
				firstNames += ", ";

			}
			if(i == index){
				sql += newName+" "+columnTypes.get(i);

				nameList += newName;
			} else {
				sql += columnnames.get(i)+" "+columnTypes.get(i);
				nameList += columnnames.get(i);
			}
			firstNames += columnnames.get(i);
		}

		boolean renamed = false;
		try{
			String alterToTemp =  "ALTER TABLE "+table+" RENAME TO "+tempTable+";";
			dbInstance.execSQL(alterToTemp);
			renamed = true;

			String createTable = "CREATE TABLE IF NOT EXISTS "+table+" ("+sql+");";
			dbInstance.execSQL(createTable);

			String insertInto = "INSERT INTO "+table+"("+nameList+") SELECT "+firstNames+" FROM "+tempTable+";";
			dbInstance.execSQL(insertInto);

		}catch(SQLiteException e){

			Log.e(tag, "Could not create or Open the database");
			if(renamed){
				// keep the original table and its rows
				dbInstance.execSQL("DROP TABLE IF EXISTS "+table+";");
				dbInstance.execSQL("ALTER TABLE "+tempTable+" RENAME TO "+table+";");
			}

		} finally{
			try {
				dbInstance.execSQL("DROP TABLE IF EXISTS "+tempTable+";");
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(tag, "onUpgrade oldVersion: "+oldVersion+" newVersion: "+newVersion);
		if(newVersion > oldVersion){
			while(oldVersion < newVersion){
				oldVersion++;
				switch (oldVersion) {
					case 2:{
						Log.i(tag, "migrating to version 2");
						ArrayList<String> columnnames= new ArrayList<String>();
						ArrayList<String> columnTypes= new ArrayList<String>();
						String tableName = "log";

						columnnames.add("_id");
						columnTypes.add("integer primary key autoincrement");

						columnnames.add("number");
						columnTypes.add("text not null");

						columnnames.add("type");
						columnTypes.add("integer not null");

						columnnames.add("time");
						columnTypes.add("integer not null");

						columnnames.add("duration");
						columnTypes.add("integer not null");
						recreateTable(db, tableName, columnnames, columnTypes);

						addColumn(db, "sms_log", "type", "integer not null", "0");

						columnnames.clear();
						columnTypes.clear();
						tableName = "log";

						columnnames.add("_id");
						columnTypes.add("integer primary key autoincrement");

						columnnames.add("number");
						columnTypes.add("text not null");

						columnnames.add("type");
						columnTypes.add("integer not null");

						columnnames.add("time");
						columnTypes.add("integer not null");

						columnnames.add("duration");
						columnTypes.add("integer not null");

						recreateTableWithColumn(db, tableName, columnnames, columnTypes, 3, "date");

						columnnames.clear();
						columnTypes.clear();
						tableName = "sms_log";

						columnnames.add("_id");
						columnTypes.add("integer primary key autoincrement");

						columnnames.add("number");
						columnTypes.add("text not null");

						columnnames.add("time");
						columnTypes.add("integer not null");

						columnnames.add("content");
						columnTypes.add("text not null");

						columnnames.add("type");
						columnTypes.add("integer not null");

						recreateTableWithColumn(db, tableName, columnnames, columnTypes, 2, "date");

						columnnames.clear();
						columnTypes.clear();
						tableName = "topuplog";

						columnnames.add("_id");
						columnTypes.add("integer primary key autoincrement");

						columnnames.add("topupid");
						columnTypes.add("integer not null");

						columnnames.add("number");
						columnTypes.add("text not null");

						columnnames.add("amount");
						columnTypes.add("text not null default 0");

						columnnames.add("status");
						columnTypes.add("integer not null");

						columnnames.add("time");
						columnTypes.add("integer not null");

						recreateTableWithColumn(db, tableName, columnnames, columnTypes, 5, "date");

						try {
							String dropQuery = "DROP TABLE " + "contacts" + ";";

							db.execSQL(dropQuery);

						} catch (SQLiteException e) {
							Log.e(tag, e.getMessage());
						}
					}
					break;

					case 3:{

						Log.i(tag, "migrating to version 3");
						addColumn(db, "subscriber", "name", "text", "''");

						try{
							db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
							db.execSQL("UPDATE messages SET received = date;");
						}catch (Exception e){
							e.printStackTrace();
						}

						ArrayList<String> columnnames= new ArrayList<String>();
						ArrayList<String> columnTypes= new ArrayList<String>();
						String tableName = "messages";

						columnnames.add("callerid");
						columnTypes.add("text primary key");

						columnnames.add("_id");
						columnTypes.add("integer default 100");

						columnnames.add("number");
						columnTypes.add("text not null");

						columnnames.add("messagetype");
						columnTypes.add("integer not null default 2");

						columnnames.add("deliverystatus");
						columnTypes.add("integer not null default 1");

						columnnames.add("date");
						columnTypes.add("integer not null");

						columnnames.add("messagecontent");
						columnTypes.add("text not null");

						columnnames.add("notification");
						columnTypes.add("integer");

						columnnames.add("received");
						columnTypes.add("integer not null");
						recreateTable(db, tableName, columnnames, columnTypes);

					}
					break;
					case 4:{
						Log.i(tag, "migrating to version 4");
						String sql = "create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)";
						db.execSQL(sql);

						sql = "create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, "
								+"messagetype integer not null default 2, "
								+"deliverystatus integer not null default 1, "
								+"date integer not null, "
								+"messagecontent text not null, "
								+"notification integer, "
								+"received integer not null)";
						db.execSQL(sql);

						sql = "create table temp_sub(_id integer, number text primary key not null, "
								+"name text, "
								+"lookup_key text not null, "
								+"presencestate integer not null default 4, "
								+"presencenote text,"
								+"subscriberimagehash text)";
						db.execSQL(sql);

						sql = "INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber";
						db.execSQL(sql);
						String dropQuery = "DROP TABLE subscriber";
						db.execSQL(dropQuery);
						String alter = "ALTER TABLE temp_sub RENAME TO subscriber";
						db.execSQL(alter);

						ArrayList<String> columnnames= new ArrayList<String>();
						ArrayList<String> columnTypes= new ArrayList<String>();
						String tableName = "subscriber";

						columnnames.add("_id");
						columnTypes.add("integer");

						columnnames.add("number");
						columnTypes.add("text primary key not null");

						columnnames.add("name");
						columnTypes.add("text");

						columnnames.add("lookup_key");
						columnTypes.add("text not null");

						columnnames.add("presencestate");
						columnTypes.add("integer not null default 4");

						columnnames.add("presencenote");
						columnTypes.add("text");

						columnnames.add("subscriberimagehash");
						columnTypes.add("text");

						recreateTable(db, tableName, columnnames, columnTypes);
						
					}
					break;
					case 5:{
						Log.i(tag, "migrating to version 5");
						try {
							String sql = "ALTER TABLE log ADD COLUMN mininsec integer default 60;";
							db.execSQL(sql);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					break;
					default:
						continue;
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public String getDatabaseName() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return super.getDatabaseName();
		}
		return databaseName;
	}
}
