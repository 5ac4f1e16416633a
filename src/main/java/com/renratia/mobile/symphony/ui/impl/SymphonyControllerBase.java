/*
 * Wraps one Activity and gives the screen controllers built on it a shared toolkit. Resources and
 * context come from that activity, settings and the connection manager come from its Application,
 * and the current server connection comes from the connection manager. It also reports the
 * installed package's version name and build time and resolves a display name for the current
 * server. It moves between screens by starting activities from the wrapped one, and
 * switchToConnectScreen rewrites the connection manager's current connection, which other
 * controllers in the application read as well.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.tasks.IPLookupTask;
import com.renratia.mobile.symphony.tasks.handlers.IIPLookupTaskHandler;
import com.renratia.mobile.symphony.ui.ISymphonyControllerBase;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base implementation of a controller for an Symphony activity or activity view.
 *
 */
public class SymphonyControllerBase<ActivityType extends Activity> extends SymphonyConstants implements ISymphonyControllerBase
{
    /**
     * Set once in the constructor and never null afterwards, so every getter below dereferences it
     * without checks.
     */
    private ActivityType m_activity = null;

    public SymphonyControllerBase(ActivityType activity)
    {
        if (activity == null) throw new IllegalArgumentException("activity");

        m_activity = activity;
    }

    public ActivityType getActivity()
    {
        return m_activity;
    }

    @Override
    public Resources getResources()
    {
        return m_activity.getResources();
    }

    @Override
    public Context getContext()
    {
        return m_activity;
    }

    /**
     * Casts the Android Application object, so the app's Application class must implement
     * ISymphonyApplication or this throws ClassCastException.
     */
    public ISymphonyApplication getApplication()
    {
        return (ISymphonyApplication) getActivity().getApplication();
    }

    public ISettingsManager getSettings()
    {
        return getApplication().getSettingsManager();
    }

    @Override
    public IConnectionManager getConnectionManager()
    {
        return getApplication().getConnectionManager();
    }

    @Override
    public IServerConnection getCurrentConnection()
    {
        return getConnectionManager().getCurrentConnection();
    }

    @Override
    public String getClientVersion()
    {
        // Returned unchanged when the package manager cannot find this app's own package.
        String clientVersion = "1.0";

        try
        {
            PackageInfo pi = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);

            clientVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("Symphony", e.getMessage());
            clientVersion = "1.0";
        }

        return clientVersion;
    }

    /**
     * Takes the modification time stored for the classes.dex entry inside the installed APK at
     * ai.sourceDir as the build time, formatted in the default locale's short date and time style;
     * returns an empty string when the package or the archive cannot be read.
     */
    public String getBuildDate()
    {
        String buildDate = "";

        DateFormat dateFormatter;

        try
        {
            ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), 0);
            dateFormatter = SimpleDateFormat.getInstance();
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            // The archive can be closed before formatting because the entry's time has already
            // been copied into a long.
            zf.close();

            return dateFormatter.format(new Date(time));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("Symphony", e.getMessage());
        }
        catch (IOException e)
        {
            Log.e("Symphony", e.getMessage());
        }


        return buildDate;
    }


    public String getUserName()
    {
        String userName = "";

        IServerConnection connection = getCurrentConnection();

        // With no current connection the caller gets an empty string rather than null.
        if (connection == null) return userName;

        return connection.getUserName();
    }


    /**
     * Answers through the handler: an empty string at once when no connection is selected, the
     * server description at once when the connection is set to use it, and otherwise whatever the
     * IPLookupTask built around this same handler reports for the server address.
     */
    public void requestServerName(IIPLookupTaskHandler handler)
    {

        IServerConnection connection = getCurrentConnection();
        if (connection == null) { handler.onSuccess(""); return; }

        if (connection.useDescription())
        {
            handler.onSuccess(connection.getServerDescription());
        }
        else
        {
            IPLookupTask resolver = new IPLookupTask(handler);
            resolver.execute(connection.getServerAddress());
        }
    }

    @Override
    public void switchToConnectScreen()
    {
        IConnectionManager manager = getConnectionManager();
        manager.setCurrentConnection(null);

        if (manager.hasDefaultConnection())
            manager.setCurrentConnection(manager.getDefaultConnection());
        else if (manager.hasExistingConnections() && (manager.getExistingConnections().size() == 1))
            manager.setCurrentConnection(manager.getExistingConnections().get(0));


        getActivity().finish();
        Intent intent = new Intent();
        intent.setClass(getActivity(), CamerasActivity.class);
        getActivity().startActivityForResult(intent, 1);
    }


    public void onSettingsClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onSettingsClicked() - Settings menu item clicked.");
        Intent intent = new Intent();

        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.SettingsActivity.class );
        getActivity().startActivityForResult(intent, 1);
    }

    public void onAlarmsClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onAlarmsClicked() - Alarms menu item clicked.");


        Intent intent = new Intent();
        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.AlarmsActivity.class);
        // A negative request code makes startActivityForResult behave like startActivity, so no
        // result comes back here; the other menu handlers below do the same, while settings uses
        // code 1.
        getActivity().startActivityForResult(intent, -1);
    }

    public void onCamerasClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onCamerasClicked() - Cameras menu item clicked.");


        Intent intent = new Intent();
        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.CamerasActivity.class);
        getActivity().startActivityForResult(intent, -1);
    }

    public void onDioClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onDioClicked() - Dio menu item clicked.");


        Intent intent = new Intent();
        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.DioActivity.class);
        getActivity().startActivityForResult(intent, -1);
    }

    public void  onRulesClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onRulesClicked() - Rules menu item clicked.");


        Intent intent = new Intent();
        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.RulesActivity.class);
        getActivity().startActivityForResult(intent, -1);
    }

    public void  onServersClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onServersClicked() - Servers menu item clicked.");


        Intent intent = new Intent();
        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.ConnectionsActivity.class);
        getActivity().startActivityForResult(intent, -1);
    }

    public void  onTransmitClicked()
    {
        Log.d("Symphony", "SymphonyControllerBase::onTransmitClicked() - Transmit menu item clicked.");


        Intent intent = new Intent();
        intent.setClass(getActivity(),com.renratia.mobile.symphony.ui.activities.MobileCamerasActivity.class);
        getActivity().startActivityForResult(intent, -1);
    }

    /**
     * These three hooks do nothing here; a subclass overrides them to add search or state
     * persistence.
     */
    @Override
    public void doSearch(String query)
    {

    }

    @Override
    public void saveState()
    {

    }

    @Override
    public void loadState()
    {

    }
}
