/*
 * Robolectric tests for the settings screen and its reload after a restart, the about and usage
 * views, and the options menus of the main screens. The `control` helpers find a form view by its
 * label text, and `choose` picks a spinner entry by label. `clickMenu` clicks each menu item and
 * maps its title to the class or view address it started. The last test restarts the stub at API 2
 * and restores the defaults in `finally`.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.ui.activities.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** Settings, about and usage; help; menus. */
public class SettingsTest extends StubTestBase
{
	/** The view with the given text on the settings form, or the one after it. */
	static View control(SettingsActivity activity, int text, int after)
	{
		// The form is the first child of the first child of the content view, so this depends on
		// that layout nesting. It returns the view `after` places past the label; 0 returns the
		// label itself. The loop bound keeps `i + after` inside the form.
		ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < form.getChildCount() - after; i++)
			if (form.getChildAt(i) instanceof TextView && ((TextView) form.getChildAt(i)).getText().toString().equals(activity.getString(text)))
				return form.getChildAt(i + after);
		throw new AssertionError("no control " + activity.getString(text));
	}

	static View control(SettingsActivity activity, int label)
	{
		// By default the control is the view right after its label.
		return control(activity, label, 1);
	}

	static void choose(Spinner spinner, String label) throws InterruptedException
	{
		// An unknown label selects nothing and does not fail. The 200 ms wait lets the selection
		// listener store the value.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(label))
				spinner.setSelection(i);
		waitFor(() -> false, 200);
	}

	@Test
	public void changedSettingIsSavedAndShownAfterReloadAndRulesGreyOut() throws Exception
	{
		connect(); // video decoration is editable on an RTSP connection
		ActivityController<SettingsActivity> built = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = built.get();
		Spinner dio = (Spinner) control(activity, R.string.settingDioRefreshTime);
		// The spinner is chosen by its displayed label, and the manager holds it as the number
		// 120.
		choose(dio, "120");
		assertEquals(120, app().getSettingsManager().getDioRefreshTime());

		Spinner imageLoad = (Spinner) control(activity, R.string.settingImageLoad);
		Spinner imageRefresh = (Spinner) control(activity, R.string.settingImageRefresh);
		String[] when = activity.getResources().getStringArray(R.array.settingsWhen);
		// The first "when" entry is stored as "Never" and disables the image refresh spinner; the
		// second enables it again.
		choose(imageLoad, when[0]);
		assertEquals("Never", app().getSettingsManager().getImageLoad());
		assertFalse(imageRefresh.isEnabled());
		choose(imageLoad, when[1]);
		assertTrue(imageRefresh.isEnabled());
		// The view two places past the label is clicked; the stored decoration must then differ
		// from 255.
		control(activity, R.string.settingVideoDecoration, 2).performClick();
		int decoration = app().getSettingsManager().getVideoDecoration();
		assertTrue(decoration != 255);
		// The activity is fully torn down before the simulated restart.
		built.pause().stop().destroy();

		// A restart: the managers and the database helper are made again and read the database.
		resetSingletons();
		// Set through reflection by field name, so the app makes a new settings manager that reads
		// from the database; renaming that field breaks this test.
		ReflectionHelpers.setField(app(), "m_settings", null);
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("120", ((Spinner) control(activity, R.string.settingDioRefreshTime)).getSelectedItem().toString());
		assertEquals(when[1], ((Spinner) control(activity, R.string.settingImageLoad)).getSelectedItem().toString());
		assertEquals(decoration, app().getSettingsManager().getVideoDecoration());
	}

	@Test
	public void aboutShowsServerAndUsageGrowsAndResets() throws Exception
	{
		connect();
		// Loading the camera list goes over the network, which makes the usage total above 0.
		assertNotNull(app().getConnectionManager().getCameraList());
		long total = app().getUsageManager().getTotalUsage();
		assertTrue(total > 0);

		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView usage = (TextView) control(activity, R.string.settingUsage);
		// Usage is shown with Android's file-size formatting of the total.
		assertTrue(usage.getText().toString().contains(Formatter.formatFileSize(activity, total)));
		assertTrue(((TextView) control(activity, R.string.settingServer)).getText().toString().contains("Stub Server/1.0"));
		// `after` 0 clicks the label itself, which resets usage; the shown text updates along with
		// the stored total.
		control(activity, R.string.settingUsageReset, 0).performClick();
		assertEquals(0, app().getUsageManager().getTotalUsage());
		assertFalse(usage.getText().toString().contains(Formatter.formatFileSize(activity, total)));

		control(activity, R.string.settingAbout, 0).performClick();
		PreferenceActivity about = follow(activity, AboutSettingsActivity.class, 2000);
		assertEquals("Stub Server/1.0", about.findPreference("serverInfoPref").getSummary().toString());
		assertEquals("API " + s_stub.settings.api, about.findPreference("serverAPIInfoPref").getSummary().toString());
		assertTrue(about.findPreference("versionPref").getSummary().toString().endsWith(version()));
	}

	static String version() throws Exception
	{
		// The app's versionName from the package manager, which the about screen and the help
		// address both use.
		return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
	}

	/** Clicks every item of the screen's menu; returns the started screen (or the view address) by item title. */
	static Map<String, String> clickMenu(Activity activity)
	{
		// Only items that start an activity are recorded, as the class name or as "action data"
		// for a view intent. Each `getNextStartedActivity` takes the intent off the queue, so an
		// item that starts nothing cannot pick up an earlier item's intent.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		Map<String, String> reached = new HashMap<>();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			((RoboMenuItem) item).click();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				reached.put(item.getTitle().toString(), next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString());
		}
		return reached;
	}

	@Test
	public void menusReachTheirScreensAndHelpAddressHasVersionAndLocale() throws Exception
	{
		connect();
		Map<Integer, Class<?>> screens = new HashMap<>();
		screens.put(R.string.menuAlarms, AlarmsActivity.class);
		screens.put(R.string.menuCameras, CamerasActivity.class);
		screens.put(R.string.menuDio, DioActivity.class);
		screens.put(R.string.menuRules, RulesActivity.class);
		screens.put(R.string.menuServers, ConnectionsActivity.class);
		screens.put(R.string.menuTransmit, MobileCamerasActivity.class);
		screens.put(R.string.menuSettings, SettingsActivity.class);
		List<String> seen = new ArrayList<>();
		// For each screen, every menu title that started something must have reached its expected
		// class. `seen` gathers those titles so that, after the loop, each expected screen has
		// been reached from at least one menu.
		for (Class<? extends Activity> type : Arrays.asList(CamerasActivity.class, AlarmsActivity.class, DioActivity.class, RulesActivity.class, SettingsActivity.class))
		{
			Activity activity = Robolectric.buildActivity(type).setup().get();
			Map<String, String> reached = clickMenu(activity);
			for (Map.Entry<Integer, Class<?>> e : screens.entrySet())
			{
				String title = activity.getString(e.getKey());
				if (reached.containsKey(title))
				{
					assertEquals(type.getSimpleName() + " " + title, e.getValue().getName(), reached.get(title));
					seen.add(title);
				}
			}
			// en-US is shortened to en.
			assertEquals(Intent.ACTION_VIEW + " " + String.format(activity.getString(R.string.helpUrl), version(), "en"), reached.get(activity.getString(R.string.menuHelp)));
			// A screen other than DioActivity must offer the DIO item; DioActivity's own menu is
			// not checked for it.
			if (type != DioActivity.class)
				assertTrue(type.getSimpleName(), reached.containsKey(activity.getString(R.string.menuDio)));
		}
		for (Integer title : screens.keySet())
			assertTrue(seen.contains(RuntimeEnvironment.getApplication().getString(title)));

		Locale old = Locale.getDefault();
		try
		{
			// A language with a region keeps it, so French Canada gives "fr-CA", unlike en-US. The
			// default locale is restored in `finally`.
			Locale.setDefault(Locale.CANADA_FRENCH);
			Activity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
			assertEquals(Intent.ACTION_VIEW + " " + String.format(cameras.getString(R.string.helpUrl), version(), "fr-CA"), clickMenu(cameras).get(cameras.getString(R.string.menuHelp)));
		}
		finally
		{
			Locale.setDefault(old);
		}

		// A server of API 2 has digital I/O but no rules.
		app().getConnectionManager().disconnect();
		try
		{
			// The restart keeps the current HTTP port so the saved connection still reaches the
			// server.
			restartStub(stubSettings().set("api", "2").set("port", Integer.toString(s_stub.httpPort())));
			connect();
			Activity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
			Map<String, String> reached = clickMenu(cameras);
			assertTrue(reached.containsKey(cameras.getString(R.string.menuDio)));
			assertFalse(reached.containsKey(cameras.getString(R.string.menuRules)));
		}
		finally
		{
			restartStub(stubSettings());
		}
	}
}
