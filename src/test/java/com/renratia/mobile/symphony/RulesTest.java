/*
 * Unit tests for the rules the app applies to server data. They cover JSONConverter parsing and
 * serialising of cameras, alarms, DIOs, rules and PTZ presets, and AlarmCollection merging and
 * filtering by day. They also cover HistoricalSource date comparison across time zones, and
 * WiFiFirstServerIpTypePicker as NetworkChangeReceiver reports network changes through
 * Robolectric's ConnectivityManager shadow. JSON is written with single quotes and converted
 * before parsing.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renratia.mobile.symphony.model.*;
import com.renratia.mobile.symphony.model.impl.Alarm;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.server.IServerIpTypePicker.IpType;
import com.renratia.mobile.symphony.server.impl.JSONConverter;
import com.renratia.mobile.symphony.server.impl.WiFiFirstServerIpTypePicker;
import com.renratia.mobile.symphony.services.NetworkChangeReceiver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules that connecting and loading rest on: JSON mapping, the alarm cache, days, and the IP type picker. */
public class RulesTest extends StubTestBase
{
	private static InputStream in(String json)
	{
		// Every single quote becomes a double quote, so test JSON cannot hold an apostrophe inside
		// a value.
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	private static IAlarm alarm(String id, String time)
	{
		// Links are built from the id, e.g. id "1" gives ack link "/a/1/ack" and comment link
		// "/a/1/comment".
		return new Alarm(id, "Alarm " + id, time, "/a/" + id, "/a/" + id + "/t", false, "/a/" + id + "/ack", "/a/" + id + "/comment", "/a/" + id + "/view", "1", true);
	}

	@Test
	public void jsonMapping()
	{
		// The second element has no Id and is dropped, which leaves one camera.
		List<ICamera> cams = JSONConverter.streamToCameras(in("[{'Id':'2','Name':'Gate','Link':'/c/2','ThumbnailLink':'/c/2/t','LiveFootageLink':'/c/2/live',"
			+ "'HistFootageLink':'/c/2/{year}-{month}-{day}','LocationLink':'/c/2/ptz','LocationPresetsLink':'/c/2/presets','DeviceId':7,"
			+ "'ServerIP':'127.0.0.1','Manufacturer':'Mobile','ResolutionWidth':'640','Port':5000},{'Name':'no id'}]"));
		assertEquals(1, cams.size());
		ICamera cam = cams.get(0);
		// A LocationLink is present, and the camera reports PTZ.
		assertTrue(cam.isPTZCamera());
		assertEquals(Arrays.asList("/c/2/live", "/c/2/presets", "127.0.0.1", "Mobile", "640"),
			Arrays.asList(cam.getLiveLink(), cam.getPTZPresetsLink(), cam.getServerIP(), cam.getManufacturer(), cam.getResolutionWidth()));
		assertEquals(7, cam.getDeviceId());
		assertEquals(5000, cam.getPort());
		// The history template is filled with month and day without padding: 4 March 2021 gives
		// "/c/2/2021-3-4".
		assertEquals("/c/2/2021-3-4", cam.getHistLink(new HistoricalSource(new DateTime(2021, 3, 4, 5, 6, DateTimeZone.UTC))));

		IAlarm alarm = JSONConverter.streamToAlarms(in("[{'Id':'9','Name':'Motion','Link':'/a/9','ThumbnailLink':'/a/9/t','Timestamp':'2021-03-04T05:06:07.008+0130',"
			+ "'AcknowledgementLink':'/a/9/ack','CommentLink':'/a/9/comment','ViewLink':'/a/9/view','CameraId':'3'}]")).get(0);
		// Offset +0130 is subtracted: 05:06:07.008 at +01:30 is 03:36:07.008 UTC.
		assertEquals(new DateTime(2021, 3, 4, 3, 36, 7, 8, DateTimeZone.UTC).getMillis(), alarm.getDate().getMillis());
		assertEquals("/a/9/ack", alarm.getAckLink());
		assertEquals("3", alarm.getCameraId());
		IDetailedAlarm details = JSONConverter.stringToAlarmDetails(alarm, "{'Reason':'FalsePositive','Time':'2021-03-04T06:00:00.000+0000','By':'guard'}".replace('\'', '"'));
		// Reason "FalsePositive" maps to state 2.
		assertEquals(2, details.getState());
		assertEquals("guard", details.getAckUserName());
		// Only the Reason is written back; Time and By are left out.
		assertEquals("{\"Reason\":\"FalsePositive\"}", JSONConverter.alarmDetailsToString(details));

		List<IDIO> dios = JSONConverter.streamToDios(in("[{'Id':'1','Name':'Relay','Link':'/d/1','ThumbnailLink':'/d/1/t','Type':'Output','State':true},"
			+ "{'Id':'2','Name':'Door','Link':'/d/2','ThumbnailLink':'/d/2/t','Type':'Input','State':false}]"));
		// Type "Output" with State true gives an enabled output; "Input" with false gives neither.
		assertTrue(dios.get(0).isOutput() && dios.get(0).isEnabled());
		assertFalse(dios.get(1).isOutput() || dios.get(1).isEnabled());
		try
		{
			// Switching an input throws the checked IllegalAccessException, which the empty catch
			// expects.
			dios.get(1).setState(true);
			fail("an input cannot be switched");
		}
		catch (IllegalAccessException expected)
		{
		}
		assertFalse(JSONConverter.streamToRules(in("[{'Id':'1','Name':'R','Link':'/r/1','ThumbnailLink':'/r/1/t','Enabled':false}]")).get(0).isEnabled());
		IPTZPreset preset = JSONConverter.streamToPTZPresets(in("[{'Id':'4','Name':'Home','Link':'/p/4','ThumbnailLink':'/p/4/t'}]")).get(0);
		// A preset is written as its Id alone, and PTZ_UP as the command "TiltUp".
		assertEquals("{\"Id\":\"4\"}", JSONConverter.ptzPresetToString(preset));
		assertEquals("{\"Command\":\"TiltUp\"}", JSONConverter.ptzCommandToString(SymphonyConstants.PTZ_UP));
		// An unknown command code such as 0 gives null.
		assertNull(JSONConverter.ptzCommandToString(0));

		// Truncated JSON, non-JSON, and an array where an object is expected all give null rather
		// than throwing.
		assertNull(JSONConverter.streamToCameras(in("{'Id':")));
		assertNull(JSONConverter.streamToAlarms(in("not json")));
		assertNull(JSONConverter.streamToServerInformation(in("[1,2]")));
	}

	@Test
	public void alarmCollectionAndDays()
	{
		AlarmCollection alarms = new AlarmCollection();
		// `addAll` returns how many ids were new: 2 at first, then 1, because id 1 replaces an
		// existing alarm and only id 3 is new. Null adds nothing.
		assertEquals(2, alarms.addAll(Arrays.asList(alarm("1", "2021-03-04T10:00:00.000+0000"), alarm("2", "2021-03-04T11:00:00.000+0000"))));
		IAlarm moved = alarm("1", "2021-03-04T12:00:00.000+0000");
		assertEquals(1, alarms.addAll(Arrays.asList(moved, alarm("3", "2021-03-05T01:00:00.000+0000"))));
		assertEquals(0, alarms.addAll(null));
		assertEquals(3, alarms.size());
		// The entry for id 1 is now the newer instance with the 12:00 time.
		assertSame(moved, alarms.find("1"));

		DateTime day = new DateTime(2021, 3, 4, 0, 0, DateTimeZone.UTC);
		Interval interval = new Interval(day, day.plusDays(1));
		// The results come newest first: alarm 1 at 12:00 before alarm 2 at 11:00.
		List<IAlarm> found = alarms.findAll(interval);
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(found.get(0).getId(), found.get(1).getId()));
		// Only alarms inside the interval are removed; alarm 3 on 5 March survives.
		alarms.clear(interval);
		assertEquals(1, alarms.size());
		assertNotNull(alarms.find("3"));

		// a day is the day in the zone of the date it is compared with
		HistoricalSource lateEvening = new HistoricalSource(new DateTime(2021, 3, 4, 23, 30, DateTimeZone.UTC));
		DateTimeZone plusTwo = DateTimeZone.forOffsetHours(2);
		assertTrue(lateEvening.isSameDate(new DateTime(2021, 3, 5, 10, 0, plusTwo)));
		assertFalse(lateEvening.isSameDate(new DateTime(2021, 3, 4, 10, 0, plusTwo)));
		assertTrue(lateEvening.isSameDate(day));
		assertFalse(lateEvening.isSameDate(null));
		assertEquals(1, lateEvening.toDateTime(plusTwo).getHourOfDay());
		assertEquals(plusTwo, HistoricalSource.now(plusTwo).toDateTime().getZone());
	}

	/**
	 * Sets an active network of the given type on the shadow ConnectivityManager and hands
	 * CONNECTIVITY_ACTION straight to the receiver, which reads that network.
	 */
	private static void network(int type, NetworkChangeReceiver receiver)
	{
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void ipTypePicker()
	{
		NetworkChangeReceiver receiver = new NetworkChangeReceiver();
		WiFiFirstServerIpTypePicker picker = new WiFiFirstServerIpTypePicker(receiver);
		// With no network reported yet, the external address is picked.
		assertEquals(IpType.External, picker.pickServerIpType());
		network(ConnectivityManager.TYPE_WIFI, receiver);
		assertEquals(IpType.Internal, picker.pickServerIpType());
		// A failure on the internal address switches to external. A later success keeps external
		// rather than going back.
		picker.setLastIpTypeWorks(false);
		assertEquals(IpType.External, picker.pickServerIpType());
		picker.setLastIpTypeWorks(true);
		assertEquals(IpType.External, picker.pickServerIpType());
		// a network change tries the internal address again
		network(ConnectivityManager.TYPE_WIFI, receiver);
		assertEquals(IpType.Internal, picker.pickServerIpType());
		// A mobile network picks the external address.
		network(ConnectivityManager.TYPE_MOBILE, receiver);
		assertEquals(IpType.External, picker.pickServerIpType());
	}
}
