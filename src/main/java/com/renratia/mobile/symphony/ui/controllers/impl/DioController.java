/*
 * Runs the digital I/O list screen. loadState sends the user to the connections screen when there
 * is no connection and shows an error when the server lacks I/O support; otherwise it shows the
 * application's cached list or loads it, then starts a timer whose update calls load(false). load
 * lets only one fetch run at a time, caches the result in the application and hands it to
 * showList, which filters it by the search text and builds or updates the adapter. onClicked saves
 * an output in the background and flips it back if the save fails. saveState stops the timer and
 * any fetch and drops the adapter.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.DioActivity;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.impl.DioListAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Controller of the digital I/O list: loads the list, filters it by the search text, switches
 * outputs and refreshes the list every DioRefreshTime seconds.
 */
public class DioController extends SymphonyControllerBase<DioActivity> implements IScrollController, IUpdateController
{
	private DioListAdapter m_adapter = null;
	/**
	 * Non-null while a fetch runs; load refuses to start a second one.
	 */
	private AsyncTask<Void, Void, ArrayList<IDIO>> m_loadTask = null;
	private Timer m_updateTimer = null;
	/**
	 * True only for a fetch that showed the loading dialog, so only that fetch hides the dialogs.
	 */
	private boolean m_loading = false;

	public DioController(DioActivity activity)
	{
		super(activity);
		Log.d("Symphony", "DioController::DioController() - Initialization complete.");
	}

	@Override
	public void loadState()
	{
		super.loadState();
		DioActivity activity = getActivity();

		if (!getConnectionManager().isConnected())
		{
			activity.finish();
			activity.startActivityForResult(new Intent(activity, ConnectionsActivity.class), -1);
			return;
		}

		if (!isSupported())
		{
			activity.setConnectionError(getResources().getString(R.string.noDio));
			return;
		}

		// A cached list is shown at once, with no fetch.
		ArrayList<IDIO> dios = getApplication().getDIOs();
		if (dios != null)
			showList(dios);
		else
			load(true);

		// Seconds to milliseconds; zero or less means no periodic refresh.
		int interval = getSettings().getDioRefreshTime() * 1000;
		if (interval > 0)
		{
			m_updateTimer = new Timer();
			m_updateTimer.scheduleAtFixedRate(new UpdateListTask(this), interval, interval);
		}
	}

	@Override
	public void saveState()
	{
		stop();
		getActivity().hideDialogs();
		m_loading = false;
		m_adapter = null;
		super.saveState();
	}

	private void stop()
	{
		if (m_updateTimer != null)
		{
			m_updateTimer.cancel();
			m_updateTimer = null;
		}
		if (m_loadTask != null)
		{
			m_loadTask.cancel(true);
			m_loadTask = null;
		}
	}

	private boolean isSupported()
	{
		IServerInformation server = getConnectionManager().getConnectedServerInformation();
		return server != null && server.supportsDio();
	}

	private void load(boolean showDialog)
	{
		// Timer ticks that arrive while a fetch is running are dropped.
		if (m_loadTask != null || !isSupported())
			return;

		if (showDialog)
		{
			m_loading = true;
			getActivity().showLoadingDioDialog();
		}

		m_loadTask = new AsyncTask<Void, Void, ArrayList<IDIO>>() {
			@Override
			protected ArrayList<IDIO> doInBackground(Void... params)
			{
				return getConnectionManager().getDioList();
			}

			@Override
			protected void onPostExecute(ArrayList<IDIO> dios)
			{
				// Cleared first so the next load can start a fetch.
				m_loadTask = null;
				if (m_loading)
				{
					m_loading = false;
					getActivity().hideDialogs();
				}

				if (dios != null)
				{
					getApplication().setDIOs(dios);
					showList(dios);
				}
				else if (getApplication().getDIOs() == null)
				{
					getActivity().setConnectionError(getApplication().getLastError());
				}
				Log.d("Symphony", "DioController::load() - Load " + (dios != null ? "succeeded." : "failed."));
			}
		};
		m_loadTask.execute();
	}

	private void showList(ArrayList<IDIO> dios)
	{
		ISymphonyApplication app = getApplication();
		String criteria = app.getDioSearchCriteria();
		ArrayList<IDIO> shown = dios;

		if (criteria != null && criteria.length() != 0)
		{
			shown = new ArrayList<IDIO>();
			for (IDIO dio : dios)
			{
				// A case-insensitive substring match: "pump" matches "Main Pump".
				if (dio.getName().toLowerCase().contains(criteria.toLowerCase()))
					shown.add(dio);
			}
			if (shown.isEmpty())
			{
				m_adapter = null;
				getActivity().setConnectionError(getResources().getString(R.string.searchResultsNone).replace("@1", criteria));
				return;
			}
			getActivity().setTitle(getResources().getString(R.string.searchResults) + " (" + criteria + ")");
		}
		else
		{
			getActivity().setTitle(R.string.menuDio);
		}

		// A new adapter is built after a search or refresh cleared it and restores the saved
		// scroll; periodic reloads update the items in place and keep the user's position.
		if (m_adapter == null)
		{
			m_adapter = new DioListAdapter(getActivity(), shown, this);
			getActivity().setListAdapter(m_adapter);
			getActivity().getList().setSelection(app.getDioScrollPosition());
		}
		else
		{
			m_adapter.setItems(shown);
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloads the list; with a search active and all false, asks for the search text again.
	 */
	public void refresh(boolean all)
	{
		ISymphonyApplication app = getApplication();
		app.setDioScrollPosition(0);
		String criteria = app.getDioSearchCriteria();

		// A plain reload clears the cache so load fetches it fresh with the dialog; during a
		// search without all, the search box opens again instead.
		if (all || criteria == null || criteria.length() == 0)
		{
			app.setDIOs(null);
			m_adapter = null;
			load(true);
		}
		else
		{
			onSearchClicked();
		}
	}

	public void onSearchClicked()
	{
		getActivity().getDioSearchCriteria(getApplication().getDioSearchCriteria());
	}

	@Override
	public void doSearch(String search)
	{
		ISymphonyApplication app = getApplication();
		getActivity().hideSearchDialog();
		// Null or blank text clears the search and shows the whole list.
		app.setDioSearchCriteria(search == null ? "" : search.trim());
		app.setDioScrollPosition(0);
		// Dropping the adapter makes showList build a new one at scroll position 0.
		m_adapter = null;

		if (app.getDIOs() != null)
			showList(app.getDIOs());
		else
			load(true);
	}

	public void onBackPressed()
	{
		// Stops the timer and any fetch as the user leaves.
		stop();
		getApplication().setDioSearchCriteria("");
	}

	/**
	 * Saves the state the user just gave the output; on failure the state is turned back.
	 */
	public void onClicked(final IDIO dio)
	{
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return getConnectionManager().saveDio(dio);
			}

			@Override
			protected void onPostExecute(Boolean saved)
			{
				// A successful save keeps the state the user chose.
				if (saved)
					return;

				Toast.makeText(getActivity(), getApplication().getLastError(), Toast.LENGTH_LONG).show();
				try
				{
					// Turns the state back: an output the click set to enabled becomes disabled
					// again.
					dio.setState(!dio.isEnabled());
				}
				catch (IllegalAccessException e)
				{
					Log.e("Symphony", "DioController::onClicked() - Cannot restore the state: " + e);
				}
				// Redraws the rows so the restored state shows.
				if (m_adapter != null)
					m_adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	public void update()
	{
		load(false);
	}

	@Override
	public void scrollStarting()
	{
	}

	@Override
	public void scrollStop()
	{
		// The first visible row is stored so the list can return to it.
		getApplication().setDioScrollPosition(getActivity().getList().getFirstVisiblePosition());
	}
}
