/*
 * Follows SplashActivity from a cold start. With no saved connection, the splash opens the cameras
 * screen, which moves on to the empty server list. With a saved default connection, the splash
 * opens the cameras screen and the app connects and loads one camera per stub camera within 15 s.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The splash moves on to the server list, or connects to the default server. */
public class StartTest extends StubTestBase
{
	@Test
	public void splashWithoutServersShowsServerList() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		CamerasActivity cameras = follow(splash, CamerasActivity.class, 5000);
		assertTrue(splash.isFinishing());
		// The cameras screen moves on by itself when no server is saved.
		follow(cameras, ConnectionsActivity.class, 5000);
		assertEquals(0, app().getConnectionManager().getExistingConnections().size());
	}

	@Test
	public void splashWithDefaultServerConnectsAndShowsCameras() throws Exception
	{
		// The connection is saved as the default, and the splash connects to it.
		saveStubConnection("admin", true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		CamerasActivity cameras = follow(splash, CamerasActivity.class, 5000);
		assertTrue(waitFor(() -> app().getConnectionManager().isConnected() && app().getCameras() != null, 15000));
		assertEquals(s_stub.cameras.size(), app().getCameras().size());
	}
}
