/*
 * Lists servers on the local network found by the shared LocatorClient. On resume the list is
 * reset to the servers the locator already knows, which setListener returns, and this screen
 * becomes its listener; on pause the listener is removed. Servers found later arrive through
 * notifyNewItemAdd and are added once per IP. The take item returns the server selected in the
 * adapter to the caller with RESULT_OK.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.locator.ILocatorClientListener;
import com.renratia.mobile.symphony.locator.LocatorClient;
import com.renratia.mobile.symphony.locator.LocatorInfo;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.ui.impl.DetectedServersAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Servers found on the local network. The selected one is handed back to ConnectionsActivity,
 * which opens it in the server editor.
 */
public class DetectedServersActivity extends SymphonyActivityBase<SymphonyControllerBase<DetectedServersActivity>> implements ILocatorClientListener
{
	/**
	 * The same list is shared with the adapter, so each change is followed by
	 * notifyDataSetChanged.
	 */
	private final List<LocatorInfo> m_servers = new ArrayList<LocatorInfo>();
	private DetectedServersAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "DetectedServersActivity::onCreate().");
		setController(new SymphonyControllerBase<DetectedServersActivity>(this));
		setTitle(R.string.serverFind);

		ListView list = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.serversSearching);
		empty.setPadding(32, 32, 32, 32);
		FrameLayout root = new FrameLayout(this);
		root.addView(list);
		root.addView(empty);
		list.setEmptyView(empty);
		setContentView(root);

		m_adapter = new DetectedServersAdapter(this, m_servers, list);
		list.setAdapter(m_adapter);
	}

	private LocatorClient getLocator()
	{
		// The locator is obtained through the application context, not this activity.
		return LocatorClient.getInstance(getApplicationContext());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_servers.clear();
		// setListener returns the servers already found; the list is cleared first so that earlier
		// entries are not doubled.
		m_servers.addAll(getLocator().setListener(this));
		m_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		// Cleared so that no callbacks reach the paused screen.
		getLocator().setListener(null);
		super.onPause();
	}

	/**
	 * Called on the locator's thread.
	 */
	@Override
	public void notifyNewItemAdd(final LocatorInfo info)
	{
		// The list and adapter are touched only on the UI thread; a server whose IP is already
		// listed is ignored.
		runOnUiThread(() -> {
			for (LocatorInfo known : m_servers)
			{
				if (known.IP.equals(info.IP))
					return;
			}
			m_servers.add(info);
			m_adapter.notifyDataSetChanged();
		});
	}

	public void onMoreButtonClicked(int position)
	{
		LocatorInfo info = m_servers.get(position);
		// Opens HomeAtActionBarActivity with a text built from the server name, host name and IP
		// as EXTRA_TEXT.
		startActivity(new Intent(this, HomeAtActionBarActivity.class).putExtra(Intent.EXTRA_TEXT,
			getString(R.string.locationDetails, info.ServerName, info.HostName, info.IP)));
	}

	private void takeSelectedServer()
	{
		LocatorInfo info = m_adapter.GetSelectedServer();
		// null means no row is selected; a toast is shown and the screen stays open.
		if (info == null)
		{
			Toast.makeText(this, R.string.serverSelectFirst, Toast.LENGTH_SHORT).show();
			return;
		}

		// The description falls back to the host name when the server name is empty.
		setResult(RESULT_OK, new Intent().putExtra(ConnectionsActivity.EXTRA_ADDRESS, info.IP)
			.putExtra(ConnectionsActivity.EXTRA_DESCRIPTION, info.ServerName.isEmpty() ? info.HostName : info.ServerName));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem take = menu.add(Menu.FIRST, 1, 1, R.string.serverTake).setIcon(android.R.drawable.ic_menu_add);
		take.setOnMenuItemClickListener(item -> { takeSelectedServer(); return true; });
		MenuItemCompat.setShowAsAction(take, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.FIRST, 2, 2, R.string.menuHelp).setIcon(R.drawable.m_help).setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		return true;
	}
}
