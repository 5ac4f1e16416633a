package com.renratia.mobile.symphony.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/** Tracks whether the device is on WiFi (any connected non-mobile network) and counts network changes. */
public class NetworkChangeReceiver extends BroadcastReceiver
{
	private volatile boolean m_wifi = false;
	private volatile int m_changes = 0;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		m_wifi = info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_MOBILE;
		m_changes++;
		Log.d("Symphony", "NetworkChangeReceiver::onReceive() - " + intent.getAction() + ", wifi: " + m_wifi);
	}

	public boolean isWifi()
	{
		return m_wifi;
	}

	/** Grows on every network broadcast, so a user can tell that the network changed. */
	public int getChangeCount()
	{
		return m_changes;
	}
}
