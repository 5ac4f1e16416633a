package com.renratia.mobile.symphony.ui;

import android.content.Context;
import android.content.res.Resources;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;

/**
 * The controller of a Symphony activity. The activity calls saveState on pause and loadState on resume.
 */
public interface ISymphonyControllerBase {
    Resources getResources();

    Context getContext();

    IConnectionManager getConnectionManager();

    IServerConnection getCurrentConnection();

    String getClientVersion();

    void switchToConnectScreen();

    void doSearch(String query);

    void saveState();

    void loadState();
}
