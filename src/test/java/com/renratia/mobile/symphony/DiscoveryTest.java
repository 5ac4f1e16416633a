package com.renratia.mobile.symphony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renratia.mobile.symphony.locator.LocatorClient;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.DetectedServersActivity;
import com.renratia.mobile.symphony.ui.activities.HomeAtActionBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A server found on the local network is listed, taken into a new connection, and has a more-info screen. Runs only inside a network namespace of its own (./run tests). */
public class DiscoveryTest extends StubTestBase
{
	@Test
	public void foundServerBecomesConnection() throws Exception
	{
		// The locator listens on port 32325 on all interfaces so that broadcasts from the app's
		// locator client reach it.
		restartStub(stubSettings().set("locator-port", "32325").set("bind", "0.0.0.0"));
		try
		{
			ConnectionsActivity connections = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
			// Menu item 2 of the connections screen starts the detected-servers screen for a
			// result.
			ConnectionsTest.menu(connections, 2);
			Intent find = shadowOf(connections).getNextStartedActivityForResult().intent;
			DetectedServersActivity detected = Robolectric.buildActivity(DetectedServersActivity.class, find).setup().get();
			ListView list = ConnectionsTest.list(detected);
			assertTrue(waitFor(() -> list.getAdapter().getCount() > 0, 15000));
			assertTrue(s_stub.locator.answered > 0);
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(s_stub.settings.serverName + "\n127.0.0.1", ((TextView) row.findViewById(R.id.detectedServerTextView)).getText().toString());

			row.findViewById(R.id.detectedServerButtonMore).performClick();
			HomeAtActionBarActivity info = follow(detected, HomeAtActionBarActivity.class, 2000);
			List<TextView> texts = ConnectionsTest.views(info.getWindow().getDecorView(), TextView.class, new ArrayList<>());
			assertTrue(texts.stream().map(t -> t.getText().toString()).anyMatch(t -> t.contains(s_stub.settings.serverName) && t.contains("127.0.0.1")));

			row.performClick();
			// Menu item 1 finishes the screen with the chosen server; Robolectric does not deliver
			// the result itself, so `receiveResult` passes it to the connections screen.
			ConnectionsTest.menu(detected, 1);
			assertTrue(detected.isFinishing());
			shadowOf(connections).receiveResult(find, shadowOf(detected).getResultCode(), shadowOf(detected).getResultIntent());
			// Only the HTTP port and the admin credentials are entered; the other fields are left
			// to what the detected server filled in.
			ConnectionsTest.fillEditor(null, null, Integer.toString(s_stub.httpPort()), null, "admin", "admin");
			assertTrue(waitFor(() -> ConnectionsTest.labels(connections).equals(List.of(s_stub.settings.serverName)), 2000));
			assertEquals("127.0.0.1", app().getConnectionManager().getExistingConnections().get(0).getServerAddress());

			// stopping ends the broadcasts, also before the first one
			new LocatorClient(detected).stopListen();
			int answered = s_stub.locator.answered;
			LocatorClient.getInstance(detected).stopListen();
			Thread.sleep(2500);
			assertEquals(answered, s_stub.locator.answered);
		}
		finally
		{
			restartStub(stubSettings());
		}
	}
}
