package com.renratia.mobile.symphony.data.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.ServerConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Singleton class that manages all client data in the Symphony app.
 */
public class DataManager
{
	private ClientDataStore m_db = null;
	/**
	 * Created by the first getDataManager call. Only that caller's Context is kept for the
	 * database; later Context arguments are ignored.
	 */
	public static DataManager m_manager = null;

	/**
	 * Gets the only instance of the data manager.
	 * 
	 * @param c
	 *            The current context.
	 * @return The only instance of the data manager.
	 */
	public static DataManager getDataManager(Context c)
	{
		if (m_manager == null) {
			m_manager = new DataManager(c);
		}
		return m_manager;
	}

	/**
	 * Private constructor
	 */
	private DataManager(Context c)
	{
		m_db = new ClientDataStore(c);
	}

	/**
	 * Makes a new objet that contains all the saved server connections' information.
	 * 
	 * @return A new objet that contains all the saved server connections' information.
	 */
	public ArrayList<IServerConnection> getServerConnections()
	{
		ArrayList<IServerConnection> serverConnections = new ArrayList<IServerConnection>();
		// Every public accessor locks this instance, so store calls never interleave. Sorting runs
		// outside the lock because the list is local.
		synchronized (this) {
			try (Cursor c = m_db.getServerConnections()) {
				if (c.moveToFirst()) {
					do {
						IServerConnection server = createFromCursor(c);
						if (server != null) {
							serverConnections.add(server);
						}
					} while (c.moveToNext());
				}
			}
		}
		// The sort key is the description when useDescription() is true, otherwise the address,
		// compared case-insensitively. For example, "alpha" sorts before "Beta".
		Collections.sort(serverConnections,
				new Comparator<IServerConnection>()
				{
					@Override
					public int compare(IServerConnection sc1, IServerConnection sc2)
					{
						return (sc1.useDescription() ? sc1.getServerDescription() : sc1.getServerAddress())
								.compareToIgnoreCase(sc2.useDescription() ? sc2.getServerDescription() : sc2.getServerAddress());
					}
				});
		return serverConnections;
	}

	/**
	 * Gets the server connection marked as default.
	 * 
	 * @return The default server connection, or null if there is none.
	 */
	public IServerConnection getDefaultServerConnection()
	{
		synchronized (this) {
			try (Cursor c = m_db.getDefaultServerConnection()) {
				// If several rows are flagged as default, only the first one returned by the query
				// is used.
				return (c.moveToFirst() ? createFromCursor(c) : null);
			}
		}
	}

	/**
	 * Saves the input server connection to the database.
	 * 
	 * @param server
	 */
	public void saveServerConnection(IServerConnection server)
	{
		synchronized (this) {
			ContentValues values = createValuesFromConnection(server);
			int id = server.getServerId();
			// A negative id means the connection has no row yet, so an insert lets the database
			// assign one. The id on the passed object is not changed here, so saving that same
			// object again inserts another row.
			if (id < 0) {
				// ServerID is invalid, so insert new record
				m_db.insertServerConnection(values);
			} else {
				m_db.updateServerConnection(values, id);
			}
		}
	}

	/**
	 * Deletes the input server connection.
	 * 
	 * @param server
	 */
	public void deleteServerConnection(IServerConnection server)
	{
		synchronized (this) {
			int id = server.getServerId();
			// A negative id has no row, so there is nothing to delete.
			if (id >= 0) {
				m_db.deleteServerConnection(id);
			}
		}
	}

	/**
	 * Builds a set of values representing a server connection.
	 * 
	 * @param server
	 *            The server connection.
	 * @return The values of the given server connection.
	 */
	private ContentValues createValuesFromConnection(IServerConnection server)
	{
		ContentValues values = new ContentValues();
		values.put(ClientDataStore.DB_SERVER_CONNECTION_NAME, server.getServerAddress());
		values.put(ClientDataStore.DB_SERVER_CONNECTION_PORT, server.getServerPort());
		values.put(ClientDataStore.DB_SERVER_CONNECTION_DESCRIPTION, server.getServerDescription());
		values.put(ClientDataStore.DB_SERVER_CONNECTION_USER, server.getUserName());
		values.put(ClientDataStore.DB_SERVER_CONNECTION_PASS, server.getPassword());
		// Stored as 1 or 0 to match the "=1" filter in ClientDataStore and the "isDefault == 1"
		// test in createFromCursor.
		values.put(ClientDataStore.DB_SERVER_CONNECTION_DEFAULT, server.isDefault() ? 1 : 0);
		values.put(ClientDataStore.DB_SERVER_CONNECTION_PUSH_REGISTRATION, server.getPushRegistration());
		return values;
	}

	/**
	 * Builds a set of values holding a setting value.
	 * 
	 * @param value
	 *            The setting value.
	 * @return The values holding the given setting value.
	 */
	private ContentValues createValuesFromSetting(String value)
	{
		ContentValues values = new ContentValues();
		values.put(ClientDataStore.DB_SETTINGS_VALUE, value);
		return values;
	}

	/**
	 * Builds a set of values holding a usage value.
	 * 
	 * @param value
	 * @return The values holding the given usage value.
	 */
	private ContentValues createValuesFromUsage(long value)
	{
		ContentValues values = new ContentValues();
		values.put(ClientDataStore.DB_USAGE_VALUE, value);
		return values;
	}

	/**
	 * Gets a server connection from the database by using a cursor pointing to specific record data.
	 * 
	 * @param c
	 *            the cursor pointing to the connection record.
	 * @return A server connection record.
	 */
	private IServerConnection createFromCursor(Cursor c)
	{
		// Columns are looked up by name, so the column order of "SELECT *" does not matter.
		int serverId = c.getInt(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_ID));
		String serverName = c.getString(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_NAME));
		int serverPort = c.getInt(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_PORT));
		String description = c.getString(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_DESCRIPTION));
		String user = c.getString(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_USER));
		String pass = c.getString(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_PASS));
		int isDefault = c.getInt(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_DEFAULT));
		String pushRegistration = c.getString(c.getColumnIndex(ClientDataStore.DB_SERVER_CONNECTION_PUSH_REGISTRATION));
		// Any stored flag other than 1, including 0, reads as not default.
		return new ServerConnection(serverId, serverName, serverPort, description, user, pass, isDefault == 1, pushRegistration);
	}

	/**
	 * Gets a setting from the database by using a cursor pointing to a specific setting.
	 * 
	 * @param c
	 *            The cursor pointing to a setting.
	 * @return Returns the value of a setting.
	 */
	private String getSettingValueFromCursor(Cursor c)
	{
		return c.getString(c.getColumnIndex(ClientDataStore.DB_SETTINGS_VALUE));
	}

	/**
	 * Saves a setting of type integer in the Setting table in the database.
	 * 
	 * @param setting
	 *            Type of the setting to save.
	 * @param value
	 *            Value of the setting to save.
	 */
	public void saveSetting(String setting, int value)
	{
		// Stored as decimal text, for example 30 becomes "30", the same form the seeded defaults
		// read back as.
		saveSetting(setting, Integer.toString(value));
	}

	/**
	 * Saves a setting to the database.
	 * 
	 * @param setting
	 *            The saved setting.
	 * @param value
	 *            The value of the saved setting.
	 */
	public void saveSetting(String setting, String value)
	{
		synchronized (this) {
			ContentValues values = createValuesFromSetting(value);
			// This only updates. A setting without a row seeded by ClientDataStore is not created,
			// and getSetting keeps returning null for it.
			m_db.updateSetting(values, setting);
		}
	}

	/**
	 * Gets the given setting from the database.
	 * 
	 * @param setting
	 *            The setting to be retrieved.
	 * @return The value of the given setting.
	 */
	public String getSetting(String setting)
	{
		synchronized (this) {
			try (Cursor c = m_db.getSetting(setting)) {
				// Returns null for a setting name that has no row.
				return (c.moveToFirst() ? getSettingValueFromCursor(c) : null);
			}
		}
	}

	/**
	 * Gets the given usage type from the database.
	 * 
	 * @param usage
	 *            The type of usage to be retrieved.
	 * @return The long value of the given usage type.
	 */
	public long getUsageValue(String usage)
	{
		synchronized (this) {
			try (Cursor c = m_db.getUsage(usage)) {
				// A missing usage row reads as 0, the same value as a freshly seeded counter.
				return (c.moveToFirst() ? getUsageValueFromCursor(c) : 0);
			}
		}
	}

	/**
	 * Gets the value of the usage using a cursor point to usage data.
	 * 
	 * @param c
	 * @return Value of the given usage.
	 */
	private long getUsageValueFromCursor(Cursor c)
	{
		return c.getLong(c.getColumnIndex(ClientDataStore.DB_USAGE_VALUE));
	}

	/**
	 * Saves the value of the given usage type to the database.
	 * 
	 * @param usage
	 *            the usage type.
	 * @param value
	 *            the value of the usage to save.
	 */
	public void saveUsageValue(String usage, long value)
	{
		synchronized (this) {
			ContentValues values = createValuesFromUsage(value);
			// Update only: usage names outside the seeded set are not stored.
			m_db.setUsage(values, usage);
		}
	}
}
