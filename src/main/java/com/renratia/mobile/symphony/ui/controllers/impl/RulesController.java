/*
 * Runs the rules list screen. loadState sends the user to the connections screen when there is no
 * connection and shows an error when the server lacks rule support; otherwise it shows the
 * application's cached rules or loads them, then starts a timer whose update calls load(false).
 * load lets only one fetch run at a time, caches the result in the application and hands it to
 * showList, which filters it by the search text and builds a new adapter. onClicked saves a rule
 * in the background and flips it back if the save fails. saveState stops the timer and any fetch
 * and drops the adapter.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.impl.RulesListAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Controller of the rules list: loads the list, filters it by the search text, enables and
 * disables rules and refreshes the list every RulesRefreshTime seconds.
 */
public class RulesController extends SymphonyControllerBase<RulesActivity> implements IScrollController, IUpdateController
{
	private RulesListAdapter m_adapter = null;
	/**
	 * Non-null while a fetch runs; load refuses to start a second one.
	 */
	private AsyncTask<Void, Void, ArrayList<IRule>> m_loadTask = null;
	private Timer m_updateTimer = null;
	/**
	 * True only for a fetch that showed the loading dialog, so only that fetch hides the dialogs.
	 */
	private boolean m_loading = false;

	public RulesController(RulesActivity activity)
	{
		super(activity);
		Log.d("Symphony", "RulesController::RulesController() - Initialization complete.");
	}

	@Override
	public void loadState()
	{
		super.loadState();
		RulesActivity activity = getActivity();

		if (!getConnectionManager().isConnected())
		{
			activity.finish();
			activity.startActivityForResult(new Intent(activity, ConnectionsActivity.class), -1);
			return;
		}

		if (!isSupported())
		{
			activity.setConnectionError(getResources().getString(R.string.noRules));
			return;
		}

		// Cached rules are shown at once, with no fetch.
		ArrayList<IRule> rules = getApplication().getRules();
		if (rules != null)
			showList(rules);
		else
			load(true);

		// Seconds to milliseconds; zero or less means no periodic refresh.
		int interval = getSettings().getRulesRefreshTime() * 1000;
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
		return server != null && server.supportsRules();
	}

	private void load(boolean showDialog)
	{
		// Timer ticks that arrive while a fetch is running are dropped.
		if (m_loadTask != null || !isSupported())
			return;

		if (showDialog)
		{
			m_loading = true;
			getActivity().showLoadingRulesDialog();
		}

		m_loadTask = new AsyncTask<Void, Void, ArrayList<IRule>>() {
			@Override
			protected ArrayList<IRule> doInBackground(Void... params)
			{
				return getConnectionManager().getRuleList();
			}

			@Override
			protected void onPostExecute(ArrayList<IRule> rules)
			{
				// Cleared first so the next load can start a fetch.
				m_loadTask = null;
				if (m_loading)
				{
					m_loading = false;
					getActivity().hideDialogs();
				}

				if (rules != null)
				{
					getApplication().setRules(rules);
					showList(rules);
				}
				else if (getApplication().getRules() == null)
				{
					getActivity().setConnectionError(getApplication().getLastError());
				}
				Log.d("Symphony", "RulesController::load() - Load " + (rules != null ? "succeeded." : "failed."));
			}
		};
		m_loadTask.execute();
	}

	private void showList(ArrayList<IRule> rules)
	{
		ISymphonyApplication app = getApplication();
		String criteria = app.getRulesSearchCriteria();
		ArrayList<IRule> shown = rules;

		if (criteria != null && criteria.length() != 0)
		{
			shown = new ArrayList<IRule>();
			for (IRule rule : rules)
			{
				// A case-insensitive substring match: "night" matches "Night Alarm".
				if (rule.getName().toLowerCase().contains(criteria.toLowerCase()))
					shown.add(rule);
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
			getActivity().setTitle(R.string.menuRules);
		}

		// A new adapter is built on every call, including periodic reloads, so the list goes back
		// to the saved scroll position each time.
		m_adapter = new RulesListAdapter(getActivity(), shown, this);
		getActivity().setListAdapter(m_adapter);
		getActivity().getList().setSelection(app.getRulesScrollPosition());
	}

	/**
	 * Reloads the list; with a search active and all false, asks for the search text again.
	 */
	public void refresh(boolean all)
	{
		ISymphonyApplication app = getApplication();
		app.setRulesScrollPosition(0);
		String criteria = app.getRulesSearchCriteria();

		// A plain reload clears the cache so load fetches it fresh with the dialog; during a
		// search without all, the search box opens again instead.
		if (all || criteria == null || criteria.length() == 0)
		{
			app.setRules(null);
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
		getActivity().getRulesSearchCriteria(getApplication().getRulesSearchCriteria());
	}

	@Override
	public void doSearch(String search)
	{
		ISymphonyApplication app = getApplication();
		getActivity().hideSearchDialog();
		// Null or blank text clears the search and shows every rule.
		app.setRulesSearchCriteria(search == null ? "" : search.trim());
		app.setRulesScrollPosition(0);
		m_adapter = null;

		if (app.getRules() != null)
			showList(app.getRules());
		else
			load(true);
	}

	public void onBackPressed()
	{
		// Stops the timer and any fetch as the user leaves.
		stop();
		getApplication().setRulesSearchCriteria("");
	}

	/**
	 * Saves the state the user just gave the rule; on failure the state is turned back.
	 */
	public void onClicked(final IRule rule)
	{
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return getConnectionManager().saveRule(rule);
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
					// Turns the state back: a rule the click enabled becomes disabled again.
					rule.setState(!rule.isEnabled());
				}
				catch (IllegalAccessException e)
				{
					Log.e("Symphony", "RulesController::onClicked() - Cannot restore the state: " + e);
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
		// The first visible row is stored so the next adapter can return to it.
		getApplication().setRulesScrollPosition(getActivity().getList().getFirstVisiblePosition());
	}
}
