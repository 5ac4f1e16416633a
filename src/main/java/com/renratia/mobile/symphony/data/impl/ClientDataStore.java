/*
 * Keeps the app's local SQLite database of saved server connections, named settings and named
 * usage counters, creating it at the current schema or upgrading an older one when it is first
 * opened. onCreate builds the current schema in a single pass, while onUpgrade reaches the same
 * schema by replaying only the steps newer than the stored version; both reuse the same
 * per-version helpers. The public methods are thin SQL wrappers that DataManager calls inside its
 * own synchronized blocks. Reads return an open Cursor that the caller must close, while writes
 * open a writable handle and close it before returning.
 */
package com.renratia.mobile.symphony.data.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ClientDataStore extends SQLiteOpenHelper
{
	private static final String DB_NAME = "Symphony";
	/**
	 * SQLiteOpenHelper compares this against the version stored in the file and calls onUpgrade
	 * when the stored one is lower, so raising it needs a matching oldVersion guard in onUpgrade.
	 */
	private static final int DB_VERSION = 9;

	private static final String DB_SERVER_CONNECTION_TABLE = "ServerConnections";
	public static final String DB_SERVER_CONNECTION_ID = "ServerId";
	public static final String DB_SERVER_CONNECTION_NAME = "ServerName";
	public static final String DB_SERVER_CONNECTION_PORT = "ServerPort";
	public static final String DB_SERVER_CONNECTION_DESCRIPTION = "Description";
	public static final String DB_SERVER_CONNECTION_USER = "UserName";
	public static final String DB_SERVER_CONNECTION_PASS = "Password";
	/**
	 * Holds 1 for a default connection and 0 otherwise; getDefaultServerConnection matches only
	 * the value 1.
	 */
	public static final String DB_SERVER_CONNECTION_DEFAULT = "Automatic";
	/**
	 * This column is not in the CREATE TABLE statement; it is added later by
	 * addVersion2ServerConnectionFields, on both the create and upgrade paths.
	 */
	public static final String DB_SERVER_CONNECTION_PUSH_REGISTRATION = "PushRegistration";

	private static final String DB_SETTINGS_TABLE = "Settings";
	public static final String DB_SETTINGS_NAME = "SettingName";
	/**
	 * The value column is declared TEXT, so integer defaults such as 15 are stored with text
	 * affinity and read back as strings like "15".
	 */
	public static final String DB_SETTINGS_VALUE = "SettingValue";

	private static final String DB_USAGE_TABLE = "Usage";
	public static final String DB_USAGE_NAME = "UsageName";
	public static final String DB_USAGE_VALUE = "UsageValue";

	public ClientDataStore(Context context) {
		super(context, DB_NAME, null /*Cursor Factory*/, DB_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d("Symphony", "ClientData::onCreate() - Creating a new v" + DB_VERSION + " database.");
		// The order matters: the Usage table is created inside addVersion1UsageData, and the ALTER
		// in addVersion2ServerConnectionFields needs the ServerConnections table to exist already.
		createServerConnectionsTable(db);
		createSettingsTable(db);
		setupSettingDefaults(db);
		setupUsageDefaults(db);
		addVersion2ServerConnectionFields(db);
		Log.d("Symphony", "ClientData::onCreate() - Database created - v" + DB_VERSION);
	}

	private void createServerConnectionsTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + DB_SERVER_CONNECTION_TABLE
				+ " (" + DB_SERVER_CONNECTION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB_SERVER_CONNECTION_NAME + " TEXT NOT NULL, "
				+ DB_SERVER_CONNECTION_PORT + " INTEGER, "
				+ DB_SERVER_CONNECTION_DESCRIPTION + " TEXT, "
				+ DB_SERVER_CONNECTION_USER + " TEXT, "
				+ DB_SERVER_CONNECTION_PASS + " TEXT, "
				+ DB_SERVER_CONNECTION_DEFAULT + " INTEGER)");
	}

	private void createSettingsTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + DB_SETTINGS_TABLE
				+ " (" + DB_SETTINGS_NAME + " TEXT NOT NULL PRIMARY KEY, "
				+ DB_SETTINGS_VALUE + " TEXT)");

	}

	/**
	 * Each helper inserts rows keyed by setting name, which is the primary key, so running a
	 * helper twice makes the second insert fail. SQLiteDatabase.insert reports that failure as -1
	 * rather than throwing, and the first value is kept.
	 */
	private void setupSettingDefaults(SQLiteDatabase db)
	{
		addVersion1Settings(db);
		addVersion2Settings(db);
		addVersion3Settings(db);
		addVersion4Settings(db);
		addVersion6Settings(db);
		addVersion7Settings(db);
		addVersion9Settings(db);
	}

	private void setupUsageDefaults(SQLiteDatabase db)
	{
		addVersion1UsageData(db);
		addVersion2UsageData(db);
	}

	private void addVersion1Settings(SQLiteDatabase db)
	{
		addSetting(db, "ServerTimeout", 15);
		addSetting(db, "ImageRefresh", "WiFiOnly");
		addSetting(db, "ImageRefreshTime", 30);
		addSetting(db, "LoadImagesOnStartup", "WiFiOnly");
		addSetting(db, "NumImageColsPortrait", 2);
		addSetting(db, "NumImageColsLandscape", 2);
		addSetting(db, "LoadAlarmImages", "Always");
		addSetting(db, "AlarmsRefresh", "WiFiOnly");
		addSetting(db, "AlarmsRefreshTime", 60);
		addSetting(db, "AlarmsNotify", "WiFiOnly");
		addSetting(db, "LiveVideoAudio", "Enabled");
	}

	private void addVersion2Settings(SQLiteDatabase db)
	{
		addSetting(db, "CamerasRefresh", "Never");
		addSetting(db, "CamerasRefreshTime", 300);
		addSetting(db, "AlarmsNotifyMethod", 0);
	}

	private void addVersion3Settings(SQLiteDatabase db)
	{
		addSetting(db, "VideoQuality", "640x480");
	}

	private void addVersion4Settings(SQLiteDatabase db)
	{
		addSetting(db, "DIORefreshTime", 60);
	}

	private void addVersion6Settings(SQLiteDatabase db)
	{
		addSetting(db, "RulesRefreshTime", 60);
	}

	private void addVersion7Settings(SQLiteDatabase db)
	{
		addSetting(db, "TransmitResolution", "640x360");
		addSetting(db, "TransmitFPS", 5);
	}

	private void addVersion9Settings(SQLiteDatabase db)
	{
		addSetting(db, "VideoDecoration", 255);
	}

	/**
	 * Both overloads insert one name/value row; only the type placed into ContentValues differs.
	 */
	private void addSetting(SQLiteDatabase db, String name, String value)
	{
		ContentValues values = new ContentValues();
		values.put(DB_SETTINGS_NAME, name);
		values.put(DB_SETTINGS_VALUE, value);
		db.insert(DB_SETTINGS_TABLE, null, values);
	}

	private void addSetting(SQLiteDatabase db, String name, Integer value)
	{
		ContentValues values = new ContentValues();
		values.put(DB_SETTINGS_NAME, name);
		values.put(DB_SETTINGS_VALUE, value);
		db.insert(DB_SETTINGS_TABLE, null, values);
	}

	private void addVersion1UsageData(SQLiteDatabase db)
	{
		// Creates the Usage table as well as seeding it, so it must run exactly once per database;
		// both the onCreate path and the oldVersion < 5 guard keep to that. Every counter starts
		// at 0.
		db.execSQL("CREATE TABLE " + DB_USAGE_TABLE
				+ " (" + DB_USAGE_NAME + " TEXT NOT NULL PRIMARY KEY, "
				+ DB_USAGE_VALUE + " BIGINT)");

		ContentValues alarmsValues = new ContentValues();
		alarmsValues.put(DB_USAGE_NAME, "Alarms");
		alarmsValues.put(DB_USAGE_VALUE, 0L);
		db.insert(DB_USAGE_TABLE, null, alarmsValues);

		ContentValues camerasValues = new ContentValues();
		camerasValues.put(DB_USAGE_NAME, "Cameras");
		camerasValues.put(DB_USAGE_VALUE, 0L);
		db.insert(DB_USAGE_TABLE, null, camerasValues);

		ContentValues diosValues = new ContentValues();
		diosValues.put(DB_USAGE_NAME, "DIO");
		diosValues.put(DB_USAGE_VALUE, 0L);
		db.insert(DB_USAGE_TABLE, null, diosValues);

		ContentValues videoJpegValues = new ContentValues();
		videoJpegValues.put(DB_USAGE_NAME, "VideoJPEG");
		videoJpegValues.put(DB_USAGE_VALUE, 0L);
		db.insert(DB_USAGE_TABLE, null, videoJpegValues);

		ContentValues videoH264Values = new ContentValues();
		videoH264Values.put(DB_USAGE_NAME, "VideoH264");
		videoH264Values.put(DB_USAGE_VALUE, 0L);
		db.insert(DB_USAGE_TABLE, null, videoH264Values);
	}

	/**
	 * Inserts only the Rules row into a Usage table that must already exist.
	 */
	private void addVersion2UsageData(SQLiteDatabase db)
	{
		ContentValues rulesValues = new ContentValues();
		rulesValues.put(DB_USAGE_NAME, "Rules");
		rulesValues.put(DB_USAGE_VALUE, 0L);
		db.insert(DB_USAGE_TABLE, null, rulesValues);
	}

	private void addVersion2ServerConnectionFields(SQLiteDatabase db)
	{
		db.execSQL(
				"ALTER TABLE " + DB_SERVER_CONNECTION_TABLE
				+ " ADD COLUMN " + DB_SERVER_CONNECTION_PUSH_REGISTRATION
				+ " TEXT");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each guard below is independent, not an else-if chain, so every step newer than
		// oldVersion runs in ascending order. For example, with oldVersion 6 the blocks for 7, 8
		// and 9 run: they add TransmitResolution and TransmitFPS, add the PushRegistration column,
		// and add VideoDecoration.
		Log.d("Symphony",
				"ClientData::onUpdate() - Performing database upgrade" +
				" (v" + oldVersion + " -> v" + newVersion + ")");

		if (oldVersion < 2) {
			addVersion2Settings(db);
		}

		if (oldVersion < 3) {
			addVersion3Settings(db);
		}

		if (oldVersion < 4) {
			addVersion4Settings(db);
		}

		// Databases older than v5 have no Usage table; it must be created here before the
		// oldVersion < 6 block inserts the Rules row.
		if (oldVersion < 5) {
			addVersion1UsageData(db);
		}

		if (oldVersion < 6) {
			addVersion6Settings(db);
			addVersion2UsageData(db);
		}

		if (oldVersion < 7) {
			addVersion7Settings(db);
		}

		// The per-version helper names do not match the schema versions; this column arrives with
		// database v8.
		if (oldVersion < 8) {
			addVersion2ServerConnectionFields(db);
		}

		if (oldVersion < 9) {
			addVersion9Settings(db);
		}

		Log.d("Symphony", "ClientData::onUpdate() - Database upgrade complete");
	}

	public Cursor getUsage(String usage)
	{
		// The cursor keeps the database open, so the handle is not closed here, and the caller
		// closes the cursor after reading. If the name is unknown, the cursor is empty.
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_USAGE_TABLE +
				" WHERE " + DB_USAGE_NAME + "=?", new String[] { usage });
	}

	/**
	 * The update changes only rows whose name matches. An unknown name updates nothing and inserts
	 * no row.
	 */
	public void setUsage(ContentValues values, String usageName)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.update(DB_USAGE_TABLE, values, DB_USAGE_NAME + "=?", new String[] { usageName });
		// The connection is closed right after the write, which ends this handle's access until
		// the next get*Database call reopens it.
		db.close();
	}

	public Cursor getSetting(String name)
	{
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_SETTINGS_TABLE +
				" WHERE " + DB_SETTINGS_NAME + "=?", new String[] { name });
	}

	public Cursor getAllSettings()
	{
		SQLiteDatabase db = getReadableDatabase();
		// Passes an empty bind array because the query has no placeholders.
		return db.rawQuery("SELECT * FROM " + DB_SETTINGS_TABLE, new String[] {});
	}

	public void insertSetting(ContentValues values)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.insert(DB_SETTINGS_TABLE, null, values);
		db.close();
	}

	public void updateSetting(ContentValues values, String name)
	{
		SQLiteDatabase db = getWritableDatabase();
		// Settings are changed only through update, so a name with no default row stays absent.
		// insertSetting is the path that adds new names.
		db.update(DB_SETTINGS_TABLE, values,
				DB_SETTINGS_NAME + "=?", new String[] { name });
		db.close();
	}

	public Cursor getServerConnections()
	{
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery("SELECT * FROM " + DB_SERVER_CONNECTION_TABLE, new String[] {});
	}

	public Cursor getDefaultServerConnection()
	{
		SQLiteDatabase db = getReadableDatabase();
		// Returns every row flagged 1, and more than one may match.
		return db.rawQuery("SELECT * FROM " + DB_SERVER_CONNECTION_TABLE +
				" WHERE " + DB_SERVER_CONNECTION_DEFAULT + "=1", new String[] {});
	}

	public void insertServerConnection(ContentValues values)
	{
		SQLiteDatabase db = getWritableDatabase();
		// If values were empty, the nullColumnHack would make SQLite insert NULL into ServerId;
		// for an INTEGER PRIMARY KEY AUTOINCREMENT column, that yields a new id.
		db.insert(DB_SERVER_CONNECTION_TABLE, DB_SERVER_CONNECTION_ID, values);
		db.close();
	}

	public void updateServerConnection(ContentValues values, int id)
	{
		SQLiteDatabase db = getWritableDatabase();
		// The integer id is bound as a string, for example 7 becomes "7", and SQLite's type
		// affinity still matches it against the integer key.
		db.update(DB_SERVER_CONNECTION_TABLE, values,
				DB_SERVER_CONNECTION_ID + "=?", new String[] { Integer.toString(id) });
		db.close();
	}

	public void deleteServerConnection(int id)
	{
		SQLiteDatabase db = getWritableDatabase();
		// Deletes at most one row, because ServerId is the primary key; an id that does not exist
		// deletes nothing.
		db.delete(DB_SERVER_CONNECTION_TABLE,
				DB_SERVER_CONNECTION_ID + "=?", new String[] { Integer.toString(id) });
		db.close();
	}
}
