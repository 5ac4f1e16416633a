/*
 * Starts the stub server once with default Settings and saves it as the default connection. It
 * then builds SplashActivity and, for up to six screens, lets 3000 ms pass, saves a PNG of the
 * screen and builds the next activity the current one started. It stops early when no activity was
 * started. At the end it stops the stub and clears `s_stub` so the next run starts a fresh server.
 */
package com.renratia.mobile.symphony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renratia.mobile.symphony.ui.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stub.Settings;
import stub.StubServer;

/**
 * The start of README's `./run start`: starts the server stand-in, saves it as the default server,
 * starts SplashActivity and follows each activity the app starts, saving a PNG of every screen under
 * target/screens/. Not a test: run by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends StubTestBase
{
	/**
	 * Resets the singletons and network like the base class does, but starts a server only when
	 * none is running; `launch` clears `s_stub` when it is done.
	 */
	@Override
	public void startStub() throws Exception
	{
		resetSingletons();
		wifiNetwork();
		if (s_stub == null)
			s_stub = StubServer.start(new Settings());
	}

	@Test
	public void launch() throws Exception
	{
		saveStubConnection(s_stub.settings.password, true);
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int screen = 1; activity != null && screen <= 6; screen++)
		{
			// The condition is never true, so the full 3000 ms pass and each screen has time to
			// load before it is drawn.
			waitForClock(() -> false, 3000);
			save(activity, screen);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The next activity class comes from the intent's component name and is built with
			// that same intent, so its extras reach the screen.
			activity = next == null ? null : (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		s_stub.stop();
		s_stub = null;
	}

	private static void save(Activity activity, int screen) throws Exception
	{
		View view = activity.getWindow().getDecorView();
		// A window that was never laid out has width 0, and createBitmap rejects a zero size, so
		// it is laid out at an exact 480 by 800 first.
		if (view.getWidth() == 0)
		{
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Names sort by step, e.g. screen 1 gives "1-SplashActivity.png".
		File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
