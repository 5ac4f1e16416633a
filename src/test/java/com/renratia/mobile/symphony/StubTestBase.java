package com.renratia.mobile.symphony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.impl.ConnectionManager;
import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.model.impl.UsageManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.Settings;
import stub.StubServer;

/** Starts the server stand-in once per JVM and gives every test a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase
{
	protected static StubServer s_stub;

	@Before
	public void startStub() throws Exception
	{
		resetSingletons();
		wifiNetwork();
		if (s_stub == null)
			s_stub = StubServer.start(stubSettings());
	}

	@After
	public void stopApp() throws Exception
	{
		app().getConnectionManager().disconnect();
		resetSingletons();
	}

	protected static Settings stubSettings()
	{
		return new Settings().set("bind", "127.0.0.1").set("alarm-interval", "0").set("port", "0").set("transmit-port", "0")
			.set("locator-port", "0").set("video-port", Integer.toString(freePort()));
	}

	static int freePort()
	{
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Restarts the stand-in with other settings for one test class. */
	protected static void restartStub(Settings settings) throws Exception
	{
		if (s_stub != null)
			s_stub.stop();
		s_stub = StubServer.start(settings);
	}

	static void resetSingletons() throws Exception
	{
		for (Class<?> c : new Class<?>[] { ConnectionManager.class, DataManager.class, SettingsManager.class, UsageManager.class })
		{
			java.lang.reflect.Field f = c.getDeclaredField("m_manager");
			f.setAccessible(true);
			f.set(null, null);
		}
		java.lang.reflect.Field f = ImageCache.class.getDeclaredField("m_instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The host's network: one connected WiFi network with its type name, as a device reports it. */
	static void wifiNetwork()
	{
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		ReflectionHelpers.setField(info, "mState", NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mDetailedState", NetworkInfo.DetailedState.CONNECTED);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(info);
		for (NetworkInfo other : cm.getAllNetworkInfo())
			if (other.getTypeName() == null)
				ReflectionHelpers.setField(other, "mTypeName", "MOBILE");
	}

	protected static ISymphonyApplication app()
	{
		return (ISymphonyApplication) RuntimeEnvironment.getApplication();
	}

	protected static ServerConnection saveStubConnection(String password, boolean isDefault)
	{
		ServerConnection conn = new ServerConnection(-1, "127.0.0.1", s_stub.httpPort(), "Stub", "admin", password, isDefault, "");
		app().getConnectionManager().save(conn);
		return conn;
	}

	/** Saves the stand-in as the current connection and connects to it. */
	protected static IConnectionManager connect()
	{
		saveStubConnection("admin", true);
		IConnectionManager manager = app().getConnectionManager();
		try
		{
			// the push token comes on the main looper, as on a device long before the user connects
			waitFor(() -> app().getFirebaseToken() != null, 5000);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		manager.setCurrentConnection(manager.getDefaultConnection());
		if (!manager.connect(null))
			throw new AssertionError("connect failed: " + app().getLastError());
		return manager;
	}

	/** Idles the main looper until the condition holds or the time runs out. */
	protected static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		while (System.currentTimeMillis() < end);
		return false;
	}

	/** As waitFor, and lets the main looper's clock (SystemClock) run with the wall clock, so that delayed posts come due. */
	protected static boolean waitForClock(BooleanSupplier condition, long millis) throws InterruptedException
	{
		return waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			return condition.getAsBoolean();
		}, millis);
	}

	/** Waits for the activity to start another one, and builds that one. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected, long millis) throws InterruptedException
	{
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		if (next[0] == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		if (!next[0].getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + next[0].getComponent().getClassName());
		return (T) Robolectric.buildActivity(expected, next[0]).setup().get();
	}
}
