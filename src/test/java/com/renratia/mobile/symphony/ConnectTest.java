/*
 * Exercises the connection manager directly against the stub server, with no screens involved.
 * connectTo makes a connection current and calls connect(null); a failure leaves its message in
 * app().getLastError(), which is compared with string resources. pushToken makes the managers
 * exist and waits for the push token that subscriptions need. Tests that restart the stub with
 * other settings restore the defaults in finally, because the stub is shared with other test
 * classes.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.renratia.mobile.symphony.model.*;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.impl.MobileServerProxy;
import com.renratia.mobile.symphony.server.impl.SubscriptionProxy;
import com.renratia.mobile.symphony.services.AlarmReceiver;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** ConnectionManager against the stand-in: login, its errors, and every call the screens load through. */
public class ConnectTest extends StubTestBase
{
	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static boolean connectTo(ServerConnection conn)
	{
		IConnectionManager manager = app().getConnectionManager();
		manager.setCurrentConnection(conn);
		return manager.connect(null);
	}

	/** The push token comes on the main looper once the app made its managers. */
	private static void pushToken() throws InterruptedException
	{
		// Called only so the managers get created; the token itself arrives later.
		app().getConnectionManager();
		assertTrue(waitFor(() -> app().getFirebaseToken() != null, 5000));
	}

	@Test
	public void loginAndItsErrors() throws Exception
	{
		pushToken();
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		IServerInformation info = connect().getConnectedServerInformation();
		// After a normal connect nothing is scheduled, because this stub accepts subscriptions.
		// The refusing server below is the contrast.
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(s_stub.settings.api, info.getApiVersion());
		assertEquals("/api/cameras", info.getCamerasPath());
		assertEquals("/api/alarms", info.getAlarmsPath());
		assertTrue(info.supportsDio() && info.supportsRules());
		// the plain user name form, which connect() falls back to
		MobileServerProxy plain = new MobileServerProxy("127.0.0.1", s_stub.httpPort(), "admin", "admin", "c", "a");
		// Login must also succeed with the user name sent unencoded.
		assertTrue(plain.authenticate(null, MobileServerProxy.EncodingMode.DO_NOT_ENCODE_USER_NAME));
		plain.disconnect();

		// an abort (as when the app ends) holds for the connect under way only
		app().getConnectionManager().abort();
		connect();

		assertFalse(connectTo(saveStubConnection("wrong", false)));
		assertEquals(text(R.string.connectError403), app().getLastError());

		// Nothing listens on a freePort, so the failure must come sooner than the server timeout,
		// which is given in seconds and hence multiplied by 1000. It must also report the 000
		// error text.
		long start = System.currentTimeMillis();
		assertFalse(connectTo(new ServerConnection(-1, "127.0.0.1", freePort(), "None", "admin", "admin", false, "")));
		assertTrue(System.currentTimeMillis() - start < app().getSettingsManager().getServerTimeout() * 1000L);
		assertEquals(text(R.string.connectError000), app().getLastError());

		try
		{
			// A server reporting API 1 must be refused with the 510 text.
			restartStub(stubSettings().set("api", "1"));
			assertFalse(connectTo(saveStubConnection("admin", false)));
			assertEquals(text(R.string.connectError510), app().getLastError());

			// a server that refuses subscriptions: polling (AlarmReceiver) is scheduled instead; its time zone is read
			restartStub(stubSettings().set("refuse-subscriptions", "true").set("utc-offset", "90"));
			IConnectionManager manager = connect();
			assertEquals(DateTimeZone.forOffsetHoursMinutes(1, 30), manager.getConnectedServerInformation().getTimeZone());
			assertEquals("", manager.getCurrentConnection().getPushRegistration());
			assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		}
		finally
		{
			restartStub(stubSettings());
		}
	}

	@Test
	public void camerasAlarmsAndDetails() throws Exception
	{
		IConnectionManager manager = connect();
		List<ICamera> cameras = manager.getCameraList();
		assertEquals(s_stub.cameras.size(), cameras.size());
		ICamera ptz = cameras.stream().filter(ICamera::isPTZCamera).findFirst().get();
		assertEquals("Parking PTZ", ptz.getName());
		assertFalse(ptz.getPTZPresetsLink().isEmpty());
		assertTrue(cameras.stream().allMatch(c -> c.getLiveLink().startsWith("/api/cameras/" + c.getId())));
		// Every date field appears without zero padding. For example, 2020-01-02 03:04:05.006 UTC
		// gives /hist/2020/1/2/3/4/5/6.
		assertTrue(ptz.getHistLink(new HistoricalSource(new org.joda.time.DateTime(2020, 1, 2, 3, 4, 5, 6, DateTimeZone.UTC))).matches(".*/hist/2020/1/2/3/4/5/6.*"));

		HistoricalSource today = HistoricalSource.now(manager.getConnectedServerInformation().getTimeZone());
		List<IAlarm> alarms = manager.getAlarmList(today);
		// The expected count comes from the stub's alarms that fall on today's date in the
		// server's zone.
		long expected = s_stub.alarms.stream().filter(a -> today.isSameDate(new org.joda.time.DateTime(a.time.toEpochMilli(), today.toDateTime().getZone()))).count();
		assertEquals(expected, alarms.size());
		assertTrue(alarms.size() >= 2);
		// Asking from the second alarm's time must give exactly one alarm.
		assertEquals(1, manager.getAlarmListFromTime(today, alarms.get(1).getDate().toInstant()).size());

		IAlarm alarm = alarms.get(0);
		IDetailedAlarm details = manager.getAlarmDetails(alarm);
		assertEquals("None", details.getStateAsString());
		assertEquals("", details.getComment());
		// State and comment are saved and then read back fresh. The server must also record admin
		// as the acknowledging user, along with a date.
		details.setState(1);
		details.setComment("Checked by the guard");
		assertTrue(manager.saveDetailedAlarm(details));
		IDetailedAlarm read = manager.getAlarmDetails(alarm);
		assertEquals(1, read.getState());
		assertEquals("Checked by the guard", read.getComment());
		assertEquals("admin", read.getAckUserName());
		assertNotNull(read.getAckDate());

		BitmapAndTimestamp image = manager.getImage(alarm.getThumbnailLink(), 128, 96, false, true, null);
		assertNotNull(image.getBitmap());
		assertFalse(image.getTimestamp().isEmpty());
		try
		{
			// Passing the first call's timestamp back must make the server answer 304, which
			// surfaces as ImageNotModifiedException with the 304 text.
			manager.getImage(alarm.getThumbnailLink(), 128, 96, false, true, image.getTimestamp());
			fail("304 expected");
		}
		catch (ImageNotModifiedException e)
		{
			assertEquals(text(R.string.connectError304), e.getMessage());
		}
	}

	@Test
	public void dioRulesAndPtz() throws Exception
	{
		IConnectionManager manager = connect();
		List<IDIO> dios = manager.getDioList();
		assertEquals(s_stub.dios.size(), dios.size());
		IDIO siren = dios.stream().filter(d -> d.getName().equals("Siren")).findFirst().get();
		assertTrue(siren.isOutput() && !siren.isEnabled());
		siren.setState(true);
		assertTrue(manager.saveDio(siren));
		// The change must reach the stub's own record, not just the app's object.
		assertTrue(s_stub.dios.stream().filter(d -> d.name.equals("Siren")).findFirst().get().state);

		List<IRule> rules = manager.getRuleList();
		assertEquals(s_stub.rules.size(), rules.size());
		IRule rule = rules.stream().filter(r -> r.getName().equals("Record on motion")).findFirst().get();
		assertTrue(rule.isEnabled());
		rule.setState(false);
		assertTrue(manager.saveRule(rule));
		// The stub's first rule is the one switched off above.
		assertFalse(s_stub.rules.get(0).state);

		ICamera ptz = manager.getCameraList().stream().filter(ICamera::isPTZCamera).findFirst().get();
		assertTrue(manager.doPTZAction(ptz, SymphonyConstants.PTZ_LEFT));
		assertEquals("PanLeft", s_stub.lastPtzCommand(2));
		List<IPTZPreset> presets = manager.getPTZPresets(ptz);
		assertEquals("Gate", presets.get(0).getName());
		assertTrue(manager.doPTZPreset(presets.get(0)));
		assertEquals("Gate", s_stub.camera(2).preset);
	}

	@Test
	public void pushSubscriptions() throws Exception
	{
		pushToken();
		IConnectionManager manager = connect();
		IServerConnection conn = manager.getCurrentConnection();
		String path = conn.getPushRegistration();
		// The registration path ends in the numeric subscription id, which keys the stub's map to
		// the push token.
		int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
		assertEquals(app().getFirebaseToken(), s_stub.subscriptions.get(id));
		assertEquals(path, manager.updateSubscription());

		// the server lost it: the update fails and a new one is made
		s_stub.subscriptions.clear();
		String renewed = manager.updateSubscription();
		assertNotEquals(path, renewed);
		assertEquals(1, s_stub.subscriptions.size());
		assertEquals(renewed, manager.getConnection(conn.getServerId()).getPushRegistration());

		assertTrue(SubscriptionProxy.deleteSubscription(conn));
		assertTrue(s_stub.subscriptions.isEmpty());
		// A second delete finds nothing and reports false.
		assertFalse(SubscriptionProxy.deleteSubscription(conn));
	}
}
