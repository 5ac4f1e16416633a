package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.ui.ISymphonyControllerBase;

/**
 * The base class for all Symphony activities.
 *
 * This class intercepts the onPause() and onResume() overrides and calls getController().saveState()
 * and getController().loadState(). These two methods must be implemented for the controller associated
 * with the activity.
 *
 * This class handles common UI methods such as handling the search dialog with a virtual function is callback.
 */
public abstract class SymphonyActivityBase<ControllerType extends ISymphonyControllerBase> extends Activity
{



    // The controller for this activity.
    private ControllerType m_controller = null;

    // The search dialog if active (if one is created, we assume it is showing).
    private AlertDialog m_searchBox = null;

    // The screen state receiver tells us whether the screen is on or not.
    private BroadcastReceiver m_screenStateReceiver = null;

    /**
     * If setController was never called this logs and still returns null. onPause and onResume
     * dereference the result, so subclasses must set the controller before the activity resumes.
     */
    public ControllerType getController()
    {
        if (m_controller == null)
        {
            Log.wtf("Symphony", "SymphonyActivityBase::getController() - The controller has not been initialized.");
        }

        return m_controller;
    }

    public void setController(ControllerType controller)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_controller = controller;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receiver is registered in onCreate and unregistered in onDestroy, so it lives for
        // the whole activity. Each activity instance registers its own.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        m_screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(m_screenStateReceiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(m_screenStateReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Log.d("Symphony", "SymphonyActivityBase::onPause() - Saving state.");

        if (ScreenStateReceiver.IsScreenOn())
        {
            Log.d("Symphony", "SymphonyActivityBase::onPause() - Screen turning off.");
        }

        // The controller saves its state before the dialog is hidden and before the base class
        // pauses.
        getController().saveState();

        hideSearchDialog();

        // Pass on to base.
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d("Symphony", "SymphonyActivityBase::onResume() - Loading state.");

        if (!ScreenStateReceiver.IsScreenOn())
        {
            Log.d("Symphony", "SymphonyActivityBase::onResume() - Screen turning on.");
        }

        // Pass on to base.
        super.onResume();

        // Restore the controller state.
        getController().loadState();
    }

    /**
     * Gets the current height of the activity view.
     *
     * @return An integer.
     */
    public int getHeight()
    {
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Gets the current width of the activity view.
     *
     * @return An integer.
     */
    public int getWidth()
    {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Determines if the activity is being view in landscape mode.
     *
     * @return A boolean.
     */
    public boolean isLandscape()
    {
        // A square display counts as portrait.
        return getWidth() > getHeight();
    }

    /**
     * Hides the search dialog if open.
     */
    public void hideSearchDialog()
    {
        if (m_searchBox != null)
        {
            // dismiss can throw IllegalArgumentException when the dialog's window is gone. The
            // reference is cleared either way so a later request can show a new dialog.
            try
            {
                // Hide the dialog.
                m_searchBox.dismiss();
            }
            catch (IllegalArgumentException ex)
            {
                Log.e("Symphony", "MainActivity::hideSearchgDialog() - Exception closing search box: " + ex.toString());
            }

            m_searchBox = null;
        }
    }

    /**
     * Popups a search dialog for obtaining criteria to be used for an outstanding action.
     */
    public void getCameraSearchCriteria(String originalCriteria)
    {
        getSearchCriteria(originalCriteria, getResources().getString(R.string.searchCamera));
    }

    /**
     * Popups a search dialog for obtaining criteria to be used for an outstanding action.
     */
    public void getAlarmSearchCriteria(String originalCriteria)
    {
        getSearchCriteria(originalCriteria, getResources().getString(R.string.searchAlarm));
    }

    /**
     * Popups a search dialog for obtaining criteria to be used for an outstanding action.
     */
    public void getDioSearchCriteria(String originalCriteria)
    {
        getSearchCriteria(originalCriteria, getResources().getString(R.string.searchDio));
    }

    /**
     * Popups a search dialog for obtaining criteria to be used for an outstanding action.
     */
    public void getRulesSearchCriteria(String originalCriteria)
    {
        getSearchCriteria(originalCriteria, getResources().getString(R.string.searchRules));
    }

    /**
     * Popups a search dialog for obtaining criteria to be used for an outstanding action. Does
     * nothing if a dialog is already present.
     *
     * @param originalCriteria The initial criteria to put in the search box. Can be null.
     * @param message The message to show to the user. Cannot be null.
     */
    private void getSearchCriteria(String originalCriteria, String message)
    {
        // Only show a dialog if none is present.
        if (m_searchBox == null)
        {
            // Create the dialog. It is fully managed internally. We only need to sort out events which
            // are returned through the callback.
            final EditText input = new EditText(this);

            // A null criteria leaves the box empty.
            if (originalCriteria != null)
            {
                input.setText(originalCriteria);
            }

            m_searchBox = new AlertDialog.Builder(this).create();
            m_searchBox.setTitle(getResources().getString(R.string.menuSearch));
            m_searchBox.setMessage(message);
            // The input gets 10 px of spacing on its left and right and none above or below.
            m_searchBox.setView(input, 10, 0, 10, 0);
            m_searchBox.setIcon(android.R.drawable.ic_menu_search);
            m_searchBox.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.menuSearch), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Pressing the button sends the current text to the controller. The dialog
                    // then closes and its dismiss listener clears m_searchBox.
                    getController().doSearch(input.getText().toString());
                }
            });
            m_searchBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Clearing on every dismissal, however it happens, lets the next request show
                    // a fresh dialog.
                    m_searchBox = null;
                }
            });

            try 
            {
                m_searchBox.show();
            } 
            catch (WindowManager.BadTokenException ex) 
            {
                // If showing fails, m_searchBox stays set. Later requests then do nothing until
                // hideSearchDialog clears it.
                Log.e("Symphony", "SymphonyActivityBase::getSearchCriteria() - Bad window handle to show dialog -->" + ex.getMessage());
            }
        }
    }



    /**
     * Adds a menu item control for looking at dio.
     * 
     * @param menu
     *            A Menu instance. Cannot be null.
     * @param priority
     *            Value representing the priority of the added menu item.
     * @param link
     *            A value indicating whether to put this in the action bar on the screen.
     * @param listener
     *            A listener for catching click events. Cannot be null.
     */
    protected void addDioMenuItem(Menu menu, int priority, boolean link, MenuItem.OnMenuItemClickListener listener)
    {
        // The item is added only when a server is connected and it reports Dio support; otherwise
        // the menu is left unchanged.
        final IConnectionManager manager = ((ISymphonyApplication)getApplication()).getConnectionManager();

        if (manager != null)
        {
            final IServerInformation server = manager.getConnectedServerInformation();

            if (server != null && server.supportsDio())
            {
                // This needs to know whether this should be linked to
                // the action bar or not.
                MenuItem item = menu.add(Menu.FIRST, priority, priority + 1, getResources().getString(R.string.menuDio));
                item.setIcon(R.drawable.m_dio);
                item.setOnMenuItemClickListener(listener);

                if (link)
                {
                    // Without link the item keeps the menu's default placement.
                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }

    /**
     * Adds a menu item control for looking at rules.
     * 
     * @param menu
     *            A Menu instance. Cannot be null.
     * @param priority
     *            Value representing the priority of the added menu item.
     * @param link
     *            A value indicating whether to put this in the action bar on the screen.
     * @param listener
     *            A listener for catching click events. Cannot be null.
     */
    protected void addRulesMenuItem(Menu menu, int priority, boolean link, MenuItem.OnMenuItemClickListener listener)
    {
        final IConnectionManager manager = ((ISymphonyApplication)getApplication()).getConnectionManager();

        if (manager != null)
        {
            final IServerInformation server = manager.getConnectedServerInformation();

            // The item is added only when the connected server reports rules support.
            if (server != null && server.supportsRules())
            {
                // This needs to know whether this should be linked to
                // the action bar or not.
                MenuItem item = menu.add(Menu.FIRST, priority, priority + 1, getResources().getString(R.string.menuRules));
                item.setIcon(R.drawable.m_rules);
                item.setOnMenuItemClickListener(listener);

                if (link)
                {
                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }
}
