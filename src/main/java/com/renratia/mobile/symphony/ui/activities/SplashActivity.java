/*
 * Sets up the splash layout, attaches a SplashController to it, and fills the version label from
 * that controller's client version.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.ui.controllers.impl.SplashController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

/**
 * Launcher screen: shows the application name and version while SplashController waits.
 */
public class SplashActivity extends SymphonyActivityBase<SplashController>
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "SplashActivity::onCreate().");
		setContentView(R.layout.splash);
		setController(new SplashController(this));
	}

	/**
	 * Needs the controller set in onCreate; the label shows the settingsVersion string followed
	 * directly by the client version, with no separator added.
	 */
	public void updateVersion()
	{
		((TextView) findViewById(R.id.splashVersion)).setText(getResources().getString(R.string.settingsVersion) + getController().getClientVersion());
	}
}
