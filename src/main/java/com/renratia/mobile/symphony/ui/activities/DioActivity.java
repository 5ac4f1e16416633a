/*
 * Hosts the dio list screen, which is driven by a DioController created in onCreate. The
 * controller sends results back through setListAdapter or setConnectionError, and it opens and
 * closes the loading dialog through showLoadingDioDialog and hideDialogs. One flag, m_showError,
 * decides whether the list or the error text and refresh button are visible, and
 * updateViewVisibility reapplies it after each change. Menu items and the search key forward to
 * controller callbacks. Back navigation either finishes the activity or, when it is the task root,
 * opens ConnectionsActivity for a result and finishes only if that result is not RESULT_OK.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageScrollHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.DioController;
import com.renratia.mobile.symphony.ui.impl.DioListAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

public class DioActivity extends SymphonyActivityBase<DioController>{
	
	/**
	 * Looks the view up on every call, so it returns null until setContentView in onCreate has
	 * run.
	 */
	public ListView getList(){
		return (ListView)findViewById(R.id.dioList);
	}
	
	private TextView getErrorText(){
		return (TextView)findViewById(R.id.dioErrorText);
	}
	
	private Button getRefreshButton(){
		return (Button)findViewById(R.id.refreshButton);
	}
	
	/**
	 * Null means no loading dialog is showing, which lets showLoadingDioDialog skip creating a
	 * second one while one is up.
	 */
	private ProgressDialog m_loadingDioBox = null;
	/**
	 * When true, the error text and refresh button replace the list; it starts false, so a new
	 * screen shows the list.
	 */
	private boolean m_showError = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
            super.onCreate(savedInstanceState);
            Log.d("Symphony", "DioActivity::onCreate().");
            // The layout must be set before updateViewVisibility and setupButtonHandlers run,
            // because both look up views inside it.
            setContentView(R.layout.dio);
            setController(new DioController(this));
            updateViewVisibility();
            setupButtonHandlers();
    }
    
    private void updateViewVisibility()
    {
    	// All three views follow the one flag, so either the list or the error area is shown,
    	// never both.
    	getList().setVisibility(m_showError ? View.GONE : View.VISIBLE);
    	getErrorText().setVisibility(m_showError ? View.VISIBLE : View.GONE);
    	getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);
    }
    
    private void setupButtonHandlers()
    {
    	getRefreshButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// The error-screen button passes false while the menu refresh passes true;
					// what the flag changes is decided inside DioController.
					getController().refresh(false);
				}
			});
    	
    	// Scroll events on the list go to ImageScrollHandler, which is given the controller.
    	getList().setOnScrollListener(new ImageScrollHandler(getController()));
    }
    
    @Override
    public void onBackPressed()
    {
    	// Dialogs are closed before the controller is told and before this activity may finish, so
    	// none is left open over a closing window.
    	hideDialogs();
    	getController().onBackPressed();
    	if(isTaskRoot()){
    		// this is the root of the task.
    		// start the connections list activity. But, do not cancel this activity
    		// until that activity returns with a result indicating
    		// success or failure.
    		Intent intent = new Intent(this, com.renratia.mobile.symphony.ui.activities.ConnectionsActivity.class);
            // Request code 2 is matched in onActivityResult; this activity stays alive until the
            // connections screen returns a result.
            startActivityForResult(intent, 2); 
    	}
    	else{
    		finish();
    	}
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Each item is added in group Menu.FIRST with its own id and an order value that sets its
    	// position; alarms uses id 9 but order 3, so it appears third.
    	MenuItem searchItem = menu.add(Menu.FIRST, 1, 1, this.getResources().getString(R.string.menuSearch));
    	searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					getController().onSearchClicked();
					return true;
				}
    		});
    	searchItem.setIcon(R.drawable.m_search);
	    MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	    
    	MenuItem refreshItem = menu.add(Menu.FIRST, 2, 2, this.getResources().getString(R.string.menuRefresh));
    	refreshItem.setIcon(R.drawable.m_refresh);
    	refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem arg0) {
					getController().refresh(true);
					return true;
				}
            });
    	
    	MenuItem alarmsItem = menu.add(Menu.FIRST, 9, 3, this.getResources().getString(R.string.menuAlarms));
    	alarmsItem.setIcon(R.drawable.m_alarms);
	    alarmsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    		public boolean onMenuItemClick(MenuItem arg0) {
	    			getController().onAlarmsClicked();
					return true;
				}
	        });
	    MenuItemCompat.setShowAsAction(alarmsItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	    
    	MenuItem camerasItem = menu.add(Menu.FIRST, 3, 4, this.getResources().getString(R.string.menuCameras));
    	camerasItem.setIcon(R.drawable.m_cameras);
    	camerasItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					getController().onCamerasClicked();
					return true;
				}
    		});
    	MenuItemCompat.setShowAsAction(camerasItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	
    	// The rules entry takes id 4 through a helper inherited from SymphonyActivityBase.
    	addRulesMenuItem(menu, 4, true, new MenuItem.OnMenuItemClickListener() {
    		public boolean onMenuItemClick(MenuItem item) {
    			getController().onRulesClicked();
    			return true;
			}
		});
    	
	    MenuItem serverItem = menu.add(Menu.FIRST, 5, 6, this.getResources().getString(R.string.menuServers));
	    serverItem.setIcon(R.drawable.m_servers);
	    serverItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				getController().onServersClicked();
				return true;
			}
	    });

	    MenuItem transmitItem = menu.add(Menu.FIRST, 6, 7, this.getResources().getString(R.string.menuTransmit));
	    transmitItem.setIcon(R.drawable.m_transmit);
	    transmitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				getController().onTransmitClicked();
				return true;
			}
	    });
    	
    	MenuItem settingsItem = menu.add(Menu.FIRST, 7, 8, this.getResources().getString(R.string.menuSettings));
    	settingsItem.setIcon(R.drawable.m_settings);
    	settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					getController().onSettingsClicked();
					return true;
				}
    		});
    	
    	MenuItem helpItem = menu.add(Menu.FIRST,8, 9, this.getResources().getString(R.string.menuHelp));
    	helpItem.setIcon(R.drawable.m_help);
    	helpItem.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));

    	// Returning true lets the menu be displayed.
    	return true;
    }
    
    @Override
	public boolean onSearchRequested() 
	{
		// Sends the system search request to the same controller action as the search menu item;
		// returning true marks it handled.
		getController().onSearchClicked();
		return true;
	}
	
	public void hideDialogs()
	{
		hideLoadingDioDialog();
		hideSearchDialog();
	}
	
	public void showLoadingDioDialog()
	{
		if(m_loadingDioBox == null)
		{
			// Shows an indeterminate spinner with the please-wait title and the loading-dio
			// message.
			m_loadingDioBox = ProgressDialog.show(this, 
					this.getResources().getString(R.string.pleaseWait), 
					this.getResources().getString(com.renratia.mobile.symphony.R.string.loadingDio),
					true);
		}
	}

	private void hideLoadingDioDialog()
	{
		if(m_loadingDioBox != null)
		{
			try{
				m_loadingDioBox.dismiss();
			}
			catch(IllegalArgumentException e)
			{
				// Dismiss can throw IllegalArgumentException, for example when the dialog's window
				// is no longer attached; the error is logged and the field is still cleared, so
				// the next show builds a new dialog.
				Log.e("Symphony", "DioActivity::hideLoadingDioDialog() - Exception closing loading dio progress box: " + e.toString());
			}
			m_loadingDioBox = null;
		}
	}
	
	public void setListAdapter(DioListAdapter listAdapter)
	{
		// Clearing the flag before updating visibility brings the list back after an earlier
		// connection error.
		m_showError = false;
		getList().setAdapter(listAdapter);
		updateViewVisibility();
	}
	
	public void setConnectionError(String errorText)
	{
		m_showError = true;
		getErrorText().setText(errorText);
		updateViewVisibility();
	}
	
	protected void onActivityResult(int requestCode, int returnCode, Intent data)
	{
		super.onActivityResult(requestCode, returnCode, data);
		
		// Request code 1 restarts this screen by finishing it and starting its own launch intent
		// again.
		if(requestCode == 1)
		{
			// restart this activity
			Intent intent = this.getIntent();
			
			finish();
			startActivity(intent);
		}
		else if(requestCode == 2)
		{
			// this was the call to the connections activity
			// from the on back pressed handler
			if(returnCode != RESULT_OK)
			{
				// if the call to the connections activity
				// wasn't a success, shutdown this activity
				// as well.
				setResult(returnCode);
				finish();
			}
		}
	}
	
	public Context getContext() 
	{
		return this;
	}
}
