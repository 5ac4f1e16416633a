/*
 * Shows one day's alarms as a grid of thumbnails. It is driven by an AlarmsController, created in
 * onCreate, which calls back into the public methods to fill the grid, show errors, set the title,
 * and show the loading dialog and date picker. Dates are shown in the server time zone held by the
 * application. Menu items and the search key forward to the controller. Activity results decide
 * between restarting after settings and finishing after the connections screen.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageScrollHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.AlarmsController;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;

/**
 * Alarms of one day as a grid of thumbnails, or an error text when there are none.
 */
public class AlarmsActivity extends SymphonyActivityBase<AlarmsController>
{
	/**
	 * Non-null only while a loading dialog is shown; the show and hide methods keep at most one
	 * open.
	 */
	private ProgressDialog m_loadingAlarmsBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "AlarmsActivity::onCreate().");
		setContentView(R.layout.alarms);
		setController(new AlarmsController(this));
		// Must follow setController, because the scroll handler rejects a null controller.
		getGrid().setOnScrollListener(new ImageScrollHandler(getController()));
	}

	public GridView getGrid()
	{
		// Looked up on each call rather than cached.
		return (GridView) findViewById(R.id.alarmsGrid);
	}

	private TextView getErrorText()
	{
		return (TextView) findViewById(R.id.alarmsErrorText);
	}

	public void setGridAdapter(GridAdapter<IAlarm> adapter)
	{
		// Grid and error text are shown one at a time; each setter hides the other.
		getErrorText().setVisibility(View.GONE);
		getGrid().setVisibility(View.VISIBLE);
		getGrid().setAdapter(adapter);
	}

	public void setAlarmsError(String error)
	{
		getErrorText().setText(error);
		getErrorText().setVisibility(View.VISIBLE);
		getGrid().setVisibility(View.GONE);
	}

	/** Title with the time of the newest alarm shown. */
	public void setTitleText(ReadableInstant time)
	{
		// The title string, a dash, then the instant as a medium date and time in the server zone.
		setTitle(getResources().getString(R.string.alarmsTitle) + " - " + DateTimeFormat.mediumDateTime().withZone(getServerZone()).print(time));
	}

	/** Title with the day shown only. */
	public void resetTitleText()
	{
		// Uses the controller's date, so the controller must already be set.
		setTitle(getResources().getString(R.string.alarmsTitle) + " - " + DateTimeFormat.mediumDate().withZone(getServerZone()).print(getController().getDate().toDateTime()));
	}

	private DateTimeZone getServerZone()
	{
		return ((ISymphonyApplication) getApplication()).getServerTimeZone();
	}

	public void showLoadingAlarmsDialog()
	{
		if (m_loadingAlarmsBox == null)
		{
			// Indeterminate dialog; the null check above keeps repeated calls from stacking
			// dialogs.
			m_loadingAlarmsBox = ProgressDialog.show(this, getResources().getString(R.string.pleaseWait), getResources().getString(R.string.loadingAlarms), true);
		}
	}

	public void hideLoadingAlarmsDialog()
	{
		if (m_loadingAlarmsBox != null)
		{
			// If the dialog's window is already gone, dismiss can throw IllegalArgumentException.
			// That is logged, and the field is still cleared so a later show creates a new dialog.
			try
			{
				m_loadingAlarmsBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Symphony", "AlarmsActivity::hideLoadingAlarmsDialog() - Exception closing loading alarms progress box: " + e.toString());
			}
			m_loadingAlarmsBox = null;
		}
	}

	public void showDatePicker(IHistoricalSource date)
	{
		// The picker starts at the given date as seen in the server zone.
		final DateTime current = date.toDateTime(getServerZone());
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(android.widget.DatePicker view, int year, int month, int day)
			{
				// DatePickerDialog months are zero-based while Joda's are one-based. Example:
				// March arrives as 2 and becomes 2 + 1 = 3. withDate keeps the time of day and
				// zone of current.
				getController().SetDate(new HistoricalSource(current.withDate(year, month + 1, day)));
			}
		}, current.getYear(), current.getMonthOfYear() - 1, current.getDayOfMonth()).show();
	}

	@Override
	protected void onPause()
	{
		// Dismissed before pausing, so the dialog is not left showing over a paused screen.
		hideLoadingAlarmsDialog();
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving a search result screen ends the search.
		((ISymphonyApplication) getApplication()).setAlarmSearchCriteria("");
		hideLoadingAlarmsDialog();
		hideSearchDialog();
		// If this is the only activity in its task, back opens the connections screen with request
		// code 2 instead of closing. onActivityResult then finishes this screen unless that screen
		// returns RESULT_OK.
		if (isTaskRoot())
		{
			startActivityForResult(new Intent(this, ConnectionsActivity.class), 2);
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		getController().onSearchClicked();
		// Returning true consumes the search key; the controller shows its own search.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The order argument serves as both item id and sort order.
		addItem(menu, 1, R.string.menuSearch, R.drawable.m_search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM, () -> getController().onSearchClicked());
		addItem(menu, 2, R.string.menuRefresh, R.drawable.m_refresh, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().refresh(true));
		addItem(menu, 3, R.string.menuAlarmsDate, android.R.drawable.ic_menu_today, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().doChangeDate());
		addItem(menu, 4, R.string.menuCameras, R.drawable.m_cameras, MenuItemCompat.SHOW_AS_ACTION_ALWAYS, () -> getController().onCamerasClicked());
		addDioMenuItem(menu, 5, true, item -> { getController().onDioClicked(); return true; });
		addRulesMenuItem(menu, 7, true, item -> { getController().onRulesClicked(); return true; });
		addItem(menu, 9, R.string.menuServers, R.drawable.m_servers, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onServersClicked());
		addItem(menu, 10, R.string.menuTransmit, R.drawable.m_transmit, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onTransmitClicked());
		addItem(menu, 11, R.string.menuSettings, R.drawable.m_settings, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onSettingsClicked());
		menu.add(Menu.FIRST, 12, 12, R.string.menuHelp).setIcon(R.drawable.m_help).setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		return true;
	}

	/**
	 * Wraps a Runnable in a click listener that always reports the click as handled.
	 */
	private void addItem(Menu menu, int order, int title, int icon, int showAs, final Runnable action)
	{
		MenuItem item = menu.add(Menu.FIRST, order, order, title).setIcon(icon);
		item.setOnMenuItemClickListener(i -> { action.run(); return true; });
		MenuItemCompat.setShowAsAction(item, showAs);
	}

	@Override
	protected void onActivityResult(int requestCode, int returnCode, Intent data)
	{
		super.onActivityResult(requestCode, returnCode, data);

		if (requestCode == 1)
		{
			// Back from the settings: restart to apply them.
			finish();
			// Finishing and restarting with the same intent builds a new activity and controller,
			// so onCreate reads the settings afresh.
			startActivity(getIntent());
		}
		else if (requestCode == 2 && returnCode != RESULT_OK)
		{
			// Passes the connections screen's non-OK result on to this activity's caller before
			// finishing; RESULT_OK keeps this screen open.
			setResult(returnCode);
			finish();
		}
	}
}
