/*
 * Lists the connections the connection manager holds, rebuilding the list on every resume and
 * whenever the manager reports a change. A tap calls connect, which makes the connection current,
 * shows a progress box and runs a ConnectTask on the manager. On success the screen returns
 * RESULT_OK, opens CamerasActivity and closes; on failure a NetworkTask checks whether the server
 * can be reached and an error dialog follows. The editor dialog creates or changes a connection
 * and saves it through the manager, and a server chosen in DetectedServersActivity comes back
 * prefilled into a new one. m_connectTask and m_connectingBox hold the single attempt in flight,
 * and cancelConnect clears both, on pause too.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IConnectionChangedHandler;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.tasks.ConnectTask;
import com.renratia.mobile.symphony.tasks.NetworkTask;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.INetworkTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;

/**
 * The saved servers: a tap connects, a long tap offers connect, edit and delete. Servers are
 * added by hand or taken from the servers found on the local network.
 */
public class ConnectionsActivity extends SymphonyActivityBase<SymphonyControllerBase<ConnectionsActivity>> implements IConnectionChangedHandler
{
	/**
	 * Request code for DetectedServersActivity; only its RESULT_OK with data opens the editor.
	 */
	private static final int REQUEST_FIND_SERVERS = 3;
	/**
	 * Extra keys that DetectedServersActivity puts into its result and onActivityResult reads
	 * back.
	 */
	public static final String EXTRA_ADDRESS = "SymphonyServerAddress";
	public static final String EXTRA_DESCRIPTION = "SymphonyServerDescription";

	private ListView m_list;
	/**
	 * Copy of the manager's list in the order shown; list positions index into it, so refresh
	 * replaces it together with the adapter.
	 */
	private ArrayList<IServerConnection> m_connections = new ArrayList<IServerConnection>();
	/**
	 * The running connect attempt, or null when none is in flight.
	 */
	private ConnectTask m_connectTask = null;
	/**
	 * Progress box of the running attempt; hideConnecting dismisses it and sets it to null.
	 */
	private ProgressDialog m_connectingBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "ConnectionsActivity::onCreate().");
		setController(new SymphonyControllerBase<ConnectionsActivity>(this));
		setTitle(R.string.menuServers);

		// The layout is built in code; the list shows the empty text while it has no entries.
		m_list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.serversNone);
		empty.setPadding(32, 32, 32, 32);
		FrameLayout root = new FrameLayout(this);
		root.addView(m_list);
		root.addView(empty);
		m_list.setEmptyView(empty);
		setContentView(root);

		// position indexes m_connections, which holds the same order as the labels that refresh
		// built.
		m_list.setOnItemClickListener((parent, view, position, id) -> connect(m_connections.get(position)));
		// Returning true consumes the long tap, so no normal tap follows it.
		m_list.setOnItemLongClickListener((parent, view, position, id) -> { showOptions(m_connections.get(position)); return true; });
		// Registered here and set back to null in onDestroy, so the manager does not keep calling
		// a destroyed screen.
		getManager().setConnectionsChangedHandler(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing on each resume picks up changes made while another screen was in front.
		refresh();
	}

	@Override
	protected void onPause()
	{
		// Pausing aborts any connect attempt and closes its box, so no result arrives at a screen
		// in the background.
		cancelConnect();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		getManager().setConnectionsChangedHandler(null);
		super.onDestroy();
	}

	private IConnectionManager getManager()
	{
		return getController().getConnectionManager();
	}

	private String getLabel(IServerConnection connection)
	{
		// The description is used when useDescription is set, otherwise the address, and the
		// default mark is appended to the default connection.
		return (connection.useDescription() ? connection.getServerDescription() : connection.getServerAddress())
			+ (connection.isDefault() ? getResources().getString(R.string.serverDefaultMark) : "");
	}

	private void refresh()
	{
		// A copy, so the shown list stays the same if the manager's list changes before the next
		// refresh.
		m_connections = new ArrayList<IServerConnection>(getManager().getExistingConnections());
		ArrayList<String> labels = new ArrayList<String>();
		for (IServerConnection connection : m_connections)
			labels.add(getLabel(connection));
		m_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	/**
	 * Called by the connection manager before it reloads its list, so the refresh is posted.
	 */
	@Override
	public void NotifyConnectionsChanged()
	{
		// post runs refresh on the UI thread after the current message, by which time the manager
		// has reloaded.
		m_list.post(this::refresh);
	}

	private void showOptions(final IServerConnection connection)
	{
		String[] options = getResources().getStringArray(R.array.serverOptions);
		new AlertDialog.Builder(this).setTitle(getLabel(connection)).setItems(options, (dialog, which) -> {
			// Index 0 connects and 1 edits; any other index deletes, so the serverOptions array
			// must keep that order.
			if (which == 0)
				connect(connection);
			else if (which == 1)
				showEditor(connection, null, null);
			else
				delete(connection);
		}).show();
	}

	private void delete(IServerConnection connection)
	{
		IConnectionManager manager = getManager();
		// Deleting the current connection first disconnects and clears it, so the manager is not
		// left pointing at a removed entry.
		if (connection.equals(manager.getCurrentConnection()))
		{
			manager.disconnect();
			manager.setCurrentConnection(null);
		}
		manager.delete(connection);
	}

	/**
	 * Adds a label and a single-line edit with the given input type to the form, and returns the
	 * edit so that Save can read it.
	 */
	private EditText addField(LinearLayout form, int label, String value, int inputType)
	{
		TextView text = new TextView(this);
		text.setText(label);
		form.addView(text);
		EditText edit = new EditText(this);
		edit.setSingleLine();
		edit.setInputType(inputType);
		edit.setText(value);
		form.addView(edit);
		return edit;
	}

	/**
	 * Edits connection, or a new one (with the address and description given) when it is null.
	 */
	private void showEditor(IServerConnection connection, String address, String description)
	{
		// A new ServerConnection is used for adding; an existing one is changed in place, but only
		// when Save is pressed. A null address or description becomes an empty string.
		final IServerConnection edited = connection != null ? connection : new ServerConnection();
		if (connection == null)
		{
			edited.setServerAddress(address == null ? "" : address);
			edited.setServerDescription(description == null ? "" : description);
		}

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(32, 16, 32, 0);
		final EditText addressEdit = addField(form, R.string.serverAddress, edited.getServerAddress(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		final EditText portEdit = addField(form, R.string.serverPort, Integer.toString(edited.getServerPort()), InputType.TYPE_CLASS_NUMBER);
		final EditText descriptionEdit = addField(form, R.string.serverDescription, edited.getServerDescription(), InputType.TYPE_CLASS_TEXT);
		final EditText userEdit = addField(form, R.string.serverUserName, edited.getUserName(), InputType.TYPE_CLASS_TEXT);
		final EditText passwordEdit = addField(form, R.string.serverPassword, edited.getPassword(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final CheckBox defaultBox = new CheckBox(this);
		defaultBox.setText(R.string.serverDefault);
		defaultBox.setChecked(edited.isDefault());
		form.addView(defaultBox);

		// The title is chosen by whether a connection was passed in, not by the prefilled address.
		new AlertDialog.Builder(this).setTitle(connection == null ? R.string.serverAdd : R.string.serverEdit).setView(form)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.serverSave, (dialog, which) -> {
				String serverAddress = addressEdit.getText().toString().trim();
				// An address that is empty after trimming shows a toast and saves nothing; the
				// dialog still closes and the entered values are lost.
				if (serverAddress.length() == 0)
				{
					Toast.makeText(this, R.string.serverAddressMissing, Toast.LENGTH_LONG).show();
					return;
				}
				int port;
				try
				{
					// An empty, non-numeric or out-of-int-range port falls back to
					// SERVER_DEFAULT_PORT; for example "8080" gives 8080 and "" gives the default.
					port = Integer.parseInt(portEdit.getText().toString().trim());
				}
				catch (NumberFormatException e)
				{
					port = SymphonyConstants.SERVER_DEFAULT_PORT;
				}
				edited.setServerAddress(serverAddress);
				edited.setServerPort(port);
				edited.setServerDescription(descriptionEdit.getText().toString().trim());
				edited.setUserName(userEdit.getText().toString().trim());
				// The password is the only field not trimmed, so any spaces around it are kept.
				edited.setPassword(passwordEdit.getText().toString());
				edited.setDefault(defaultBox.isChecked());
				getManager().save(edited);
			}).show();
	}

	private void connect(final IServerConnection connection)
	{
		// Any earlier attempt is cancelled first, so only one task and one box exist at a time.
		cancelConnect();
		final IConnectionManager manager = getManager();
		// The connection is made current before the task runs, since the task is only given the
		// manager.
		manager.setCurrentConnection(connection);

		m_connectingBox = new ProgressDialog(this);
		m_connectingBox.setTitle(R.string.pleaseWait);
		m_connectingBox.setMessage(getResources().getString(R.string.serverConnecting));
		// Back cannot close the box; only its Cancel button can, and that calls cancelConnect.
		m_connectingBox.setCancelable(false);
		m_connectingBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialog, which) -> cancelConnect());
		m_connectingBox.show();

		m_connectTask = new ConnectTask(new IConnectionTaskHandler() {
			public void onSuccess()
			{
				m_connectTask = null;
				hideConnecting();
				// RESULT_OK tells a caller that started this screen for a result, such as
				// CamerasActivity, to stay open.
				setResult(RESULT_OK);
				startActivity(new Intent(ConnectionsActivity.this, CamerasActivity.class));
				finish();
			}

			public void onFailed()
			{
				m_connectTask = null;
				hideConnecting();
				// The application's last error is read at failure time and shown once the
				// reachability check ends.
				showConnectError(connection, ((ISymphonyApplication) getApplication()).getLastError());
			}
		});
		m_connectTask.execute(manager);
	}

	/**
	 * Shows why the connection failed; a server that cannot be reached at all is told apart.
	 */
	private void showConnectError(IServerConnection connection, final String error)
	{
		INetworkTaskHandler handler = result -> {
			// The check ends later on; no dialog is shown if the activity is closing by then.
			if (isFinishing())
				return;
			// A result of "false" means the server could not be reached; otherwise the
			// application's last error is shown, or the connectError000 text when that error is
			// null or empty.
			String message = "false".equals(result) ? getResources().getString(R.string.serverUnreachable)
				: (error == null || error.length() == 0) ? getResources().getString(R.string.connectError000) : error;
			new AlertDialog.Builder(this).setTitle(R.string.serverConnectFailed).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		};
		// The timeout setting is in seconds and is sent in milliseconds; for example 15 becomes
		// 15000.
		int timeout = ((ISymphonyApplication) getApplication()).getSettingsManager().getServerTimeout() * 1000;
		// All arguments go as strings: the check to run, the address, the port and the timeout.
		new NetworkTask(handler).execute(NetworkTask.IsReachable, connection.getServerAddress(), Integer.toString(connection.getServerPort()), Integer.toString(timeout));
	}

	private void cancelConnect()
	{
		if (m_connectTask != null)
		{
			// The task is cancelled and the manager's pending request is aborted too, so the
			// network call stops as well.
			m_connectTask.cancel(true);
			m_connectTask = null;
			getManager().abortRequest();
		}
		// The box is closed even when no task was running.
		hideConnecting();
	}

	private void hideConnecting()
	{
		if (m_connectingBox != null)
		{
			try
			{
				// An IllegalArgumentException from dismiss is logged and ignored; the field is
				// cleared either way.
				m_connectingBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Symphony", "ConnectionsActivity::hideConnecting() - " + e);
			}
			m_connectingBox = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FIND_SERVERS && resultCode == RESULT_OK && data != null)
			showEditor(null, data.getStringExtra(EXTRA_ADDRESS), data.getStringExtra(EXTRA_DESCRIPTION));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The connected state is read when the menu is built, and the items that need a server are
		// added only if it holds then.
		boolean connected = getManager().isConnected();
		addItem(menu, 1, R.string.serverAdd, android.R.drawable.ic_menu_add, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM, () -> showEditor(null, null, null));
		addItem(menu, 2, R.string.serverFind, R.drawable.m_search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM,
			() -> startActivityForResult(new Intent(this, DetectedServersActivity.class), REQUEST_FIND_SERVERS));
		if (connected)
		{
			addItem(menu, 3, R.string.menuAlarms, R.drawable.m_alarms, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onAlarmsClicked());
			addItem(menu, 4, R.string.menuCameras, R.drawable.m_cameras, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onCamerasClicked());
			addDioMenuItem(menu, 5, false, item -> { getController().onDioClicked(); return true; });
			addRulesMenuItem(menu, 7, false, item -> { getController().onRulesClicked(); return true; });
			addItem(menu, 9, R.string.menuTransmit, R.drawable.m_transmit, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onTransmitClicked());
		}
		addItem(menu, 10, R.string.menuSettings, R.drawable.m_settings, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onSettingsClicked());
		menu.add(Menu.FIRST, 11, 11, R.string.menuHelp).setIcon(R.drawable.m_help).setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		return true;
	}

	/**
	 * Helper: order doubles as the item id, and the click runs the action and returns true to mark
	 * the click as handled.
	 */
	private void addItem(Menu menu, int order, int title, int icon, int showAs, final Runnable action)
	{
		MenuItem item = menu.add(Menu.FIRST, order, order, title).setIcon(icon);
		item.setOnMenuItemClickListener(i -> { action.run(); return true; });
		MenuItemCompat.setShowAsAction(item, showAs);
	}
}
