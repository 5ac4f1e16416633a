/*
 * Shows the current server's cameras in a grid and serves as the view that a CamerasController
 * drives. The controller calls setGridAdapter or setCamerasError to switch between the grid and
 * the error text with its refresh button, and m_showError is the one flag that decides which of
 * them is visible. The controller also calls showConnectingDialog, showLoadingCamerasDialog and
 * hideProgressDialog, which share the single progress box held in m_progressBox. Refresh taps,
 * grid scrolls, menu items, the search key, back presses and results from other screens are all
 * passed on to the controller.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageScrollHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.CamerasController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

/**
 * The connect screen: connects to the current server when needed and shows its cameras in a grid,
 * or an error text with a refresh button.
 */
public class CamerasActivity extends SymphonyActivityBase<CamerasController>
{
	/**
	 * Request code checked in onActivityResult: any result that carries it calls the controller's
	 * onCameraClosed, whatever its result code.
	 */
	public static final int REQUEST_CAMERA = 7;
	/**
	 * Request code for the connections list opened from onBackPressed; any result from it other
	 * than RESULT_OK closes this screen as well.
	 */
	private static final int REQUEST_CONNECTIONS = 2;

	/**
	 * The progress box on screen, or null; showProgress replaces it, and hideProgressDialog or a
	 * cancel clears it.
	 */
	private ProgressDialog m_progressBox = null;
	/**
	 * True while the error text and refresh button replace the grid; only setGridAdapter and
	 * setCamerasError change it.
	 */
	private boolean m_showError = false;

	/**
	 * Looks the view up on each call, so it only works after setContentView in onCreate.
	 */
	public GridView getGrid()
	{
		return (GridView) findViewById(R.id.camerasGrid);
	}

	private TextView getErrorText()
	{
		return (TextView) findViewById(R.id.camerasErrorText);
	}

	private Button getRefreshButton()
	{
		return (Button) findViewById(R.id.camerasRefreshButton);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "CamerasActivity::onCreate().");
		setContentView(R.layout.cameras);
		// The controller must be set before the listeners below, because their handlers and
		// ImageScrollHandler reach it through getController.
		setController(new CamerasController(this));
		// m_showError starts false, so the grid shows first and the error views stay hidden until
		// the controller reports an error.
		updateViewVisibility();

		getRefreshButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				getController().refresh();
			}
		});
		getGrid().setOnScrollListener(new ImageScrollHandler(getController()));
	}

	/**
	 * The grid and the error views are always opposites: true hides the grid and shows the error
	 * text and refresh button, false does the reverse.
	 */
	private void updateViewVisibility()
	{
		getGrid().setVisibility(m_showError ? View.GONE : View.VISIBLE);
		getErrorText().setVisibility(m_showError ? View.VISIBLE : View.GONE);
		getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);
	}

	public void setGridAdapter(ListAdapter adapter)
	{
		// Clearing the flag first brings the grid back after an earlier error.
		m_showError = false;
		getGrid().setAdapter(adapter);
		updateViewVisibility();
	}

	public void setCamerasError(String errorText)
	{
		m_showError = true;
		getErrorText().setText(errorText);
		updateViewVisibility();
	}

	public void setTitleText(String title)
	{
		setTitle(title);
	}

	public void showConnectingDialog()
	{
		showProgress(R.string.connectingToServer, true);
	}

	public void showLoadingCamerasDialog()
	{
		showProgress(R.string.loadingCameras, false);
	}

	/**
	 * Shows one progress box at a time. A cancelable box tells the controller when it is cancelled.
	 */
	private void showProgress(int messageId, boolean cancelable)
	{
		// Any box already shown is dismissed first, so the connecting box and the loading box are
		// never stacked.
		hideProgressDialog();

		m_progressBox = new ProgressDialog(this);
		m_progressBox.setTitle(R.string.pleaseWait);
		m_progressBox.setMessage(getResources().getString(messageId));
		m_progressBox.setIndeterminate(true);
		m_progressBox.setCancelable(cancelable);
		// Touches outside never close the box; only back (when cancelable) or the Cancel button
		// can.
		m_progressBox.setCanceledOnTouchOutside(false);
		if (cancelable)
		{
			m_progressBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel rather than dismiss, so the cancel listener below runs and the
					// controller hears of it.
					dialog.cancel();
				}
			});
			m_progressBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					// The field is cleared before the controller is told, so a later
					// hideProgressDialog does not try to dismiss this box again.
					m_progressBox = null;
					getController().cancelConnect();
				}
			});
		}

		try
		{
			// show throws BadTokenException when the activity's window is no longer valid; the
			// error is only logged and the box stays in m_progressBox for hideProgressDialog to
			// clear.
			m_progressBox.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			Log.e("Symphony", "CamerasActivity::showProgress() - Bad window handle to show dialog -->" + e.getMessage());
		}
	}

	public void hideProgressDialog()
	{
		if (m_progressBox != null)
		{
			try
			{
				// An IllegalArgumentException from dismiss is logged and ignored; the field is
				// cleared either way.
				m_progressBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Symphony", "CamerasActivity::hideProgressDialog() - Exception closing progress box: " + e.toString());
			}
			m_progressBox = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing before super.onDestroy keeps the box from outliving the activity's window.
		hideProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Both dialogs are closed and the controller is told before the screen decides whether to
		// close.
		hideProgressDialog();
		hideSearchDialog();
		getController().onBackPressed();
		if (isTaskRoot())
		{
			// The connections list comes up; this screen closes only if that one is left without a choice.
			startActivityForResult(new Intent(this, ConnectionsActivity.class), REQUEST_CONNECTIONS);
		}
		else
		{
			// Another screen lies below this one in the task, so closing just goes back to it.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CAMERA)
		{
			getController().onCameraClosed();
		}
		else if (requestCode == REQUEST_CONNECTIONS && resultCode != RESULT_OK)
		{
			// The connections list's result code is handed on to whatever started this screen
			// before it closes.
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids double as their order, 1 to 9 in group Menu.FIRST; search shows in the action
		// bar if there is room, and alarms always shows there.
		MenuItem searchItem = menu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuSearch));
		searchItem.setIcon(R.drawable.m_search);
		searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onSearchClicked();
				return true;
			}
		});
		MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		MenuItem refreshItem = menu.add(Menu.FIRST, 2, 2, getResources().getString(R.string.menuRefresh));
		refreshItem.setIcon(R.drawable.m_refresh);
		refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().refresh();
				return true;
			}
		});

		MenuItem alarmsItem = menu.add(Menu.FIRST, 3, 3, getResources().getString(R.string.menuAlarms));
		alarmsItem.setIcon(R.drawable.m_alarms);
		alarmsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onAlarmsClicked();
				return true;
			}
		});
		MenuItemCompat.setShowAsAction(alarmsItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		// The base class adds the DIO and rules items at orders 4 and 5, between alarms and
		// servers.
		addDioMenuItem(menu, 4, true, new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onDioClicked();
				return true;
			}
		});

		addRulesMenuItem(menu, 5, true, new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onRulesClicked();
				return true;
			}
		});

		MenuItem serverItem = menu.add(Menu.FIRST, 6, 6, getResources().getString(R.string.menuServers));
		serverItem.setIcon(R.drawable.m_servers);
		serverItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onServersClicked();
				return true;
			}
		});

		MenuItem transmitItem = menu.add(Menu.FIRST, 7, 7, getResources().getString(R.string.menuTransmit));
		transmitItem.setIcon(R.drawable.m_transmit);
		transmitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onTransmitClicked();
				return true;
			}
		});

		MenuItem settingsItem = menu.add(Menu.FIRST, 8, 8, getResources().getString(R.string.menuSettings));
		settingsItem.setIcon(R.drawable.m_settings);
		settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onSettingsClicked();
				return true;
			}
		});

		MenuItem helpItem = menu.add(Menu.FIRST, 9, 9, getResources().getString(R.string.menuHelp));
		helpItem.setIcon(R.drawable.m_help);
		helpItem.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));

		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		getController().onSearchClicked();
		return true;
	}
}
