/*
 * Drives the camera screens with Robolectric against the shared stub server, set to API 6 for each
 * test and put back to API 7 afterwards. Every screen is built through start, which records its
 * controller in m_screens so the @After hook can tear it down. The helpers read back what the UI
 * shows: shown and thumbnail take the bitmap out of an ImageView, and gridNames reads the grid's
 * adapter. etag builds the tag the stub gives a frame, so tests can compare it with the camera's
 * getImageLastModified value. Tests act on views or controllers, then wait for the screen that
 * opens or for a condition to hold.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.DioActivity;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;
import com.renratia.mobile.symphony.ui.activities.SplashActivity;
import com.renratia.mobile.symphony.ui.controllers.impl.CameraControllerJPEG;
import com.renratia.mobile.symphony.ui.controllers.impl.CamerasController;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.Frames;
import stub.StubServer;

/** Cameras grid, live JPEG camera, recorded JPEG video, PTZ; the stand-in reports API 6, so frames are JPEG. */
public class CamerasTest extends StubTestBase
{
	/**
	 * JUnit makes a fresh instance for each test method, so this list holds only the current
	 * test's screens and needs no clearing.
	 */
	private final List<ActivityController<?>> m_screens = new java.util.ArrayList<>();

	/**
	 * Runs before every test, so each screen built afterwards talks to a server that reports API
	 * 6.
	 */
	@Before
	public void jpegServer()
	{
		s_stub.settings.api = 6;
	}

	/**
	 * s_stub is static and shared with other test classes, so its API level is put back here. The
	 * teardown follows the lifecycle order pause, stop, destroy for every screen this test opened.
	 */
	@After
	public void rtspServer()
	{
		s_stub.settings.api = 7;
		m_screens.forEach(c -> c.pause().stop().destroy());
	}

	/** Builds a screen that is closed after the test, so that its timers end. */
	private <T extends android.app.Activity> ActivityController<T> start(Class<T> type)
	{
		// setup() takes the activity through create, start and resume, so the returned screen is
		// already running and may have started loading.
		ActivityController<T> c = Robolectric.buildActivity(type).setup();
		m_screens.add(c);
		return c;
	}

	private static Bitmap shown(ImageView view)
	{
		// Yields null when there is no drawable or it is not a bitmap, so callers can wait for a
		// non-null result as the sign that a picture arrived.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static Bitmap thumbnail(GridView grid, int i)
	{
		// Cells exist only for positions the grid has laid out, so an index at or past
		// getChildCount gives null instead of throwing.
		return grid.getChildCount() > i ? shown((ImageView) grid.getChildAt(i).findViewById(R.id.gridItemImage)) : null;
	}

	@SuppressWarnings("unchecked")
	private static List<String> gridNames(CamerasActivity activity)
	{
		// The cast assumes the grid holds a GridAdapter of cameras. Before the adapter is set, an
		// empty list comes back so that polling conditions simply stay false.
		GridAdapter<ICamera> adapter = (GridAdapter<ICamera>) activity.getGrid().getAdapter();
		return adapter == null ? List.of() : java.util.stream.IntStream.range(0, adapter.getCount()).mapToObj(i -> adapter.getItem(i).getName()).collect(Collectors.toList());
	}

	private static List<String> stubNames()
	{
		// The names are sorted, so asserting equality with gridNames also checks that the grid
		// lists cameras in name order.
		return s_stub.cameras.stream().map(c -> c.name).sorted().collect(Collectors.toList());
	}

	/** The ETag of a stand-in frame of that camera, live (recorded == null) or recorded, at the app's video size. */
	private static String etag(ICamera camera, Instant recorded)
	{
		String[] t = s_stub.cameraText(s_stub.camera(camera.getDeviceId()), recorded);
		// Clamps the app's video size to 16..1920 by 16..1080 before building the tag. For
		// example, 2560 by 1440 becomes 1920 by 1080, and 8 by 8 becomes 16 by 16.
		int w = Math.max(16, Math.min(1920, app().getSettingsManager().getVideoWidth())), h = Math.max(16, Math.min(1080, app().getSettingsManager().getVideoHeight()));
		return Frames.etag(t[0], t[1], w, h, t[2]);
	}

	/** Opens a camera of the stand-in by name, live, as CamerasController.openCamera does. */
	private ActivityController<CameraActivityJPEG> openCamera(String name)
	{
		// The camera list is fetched into the app first, because the lookup below searches
		// app().getCameras(). get() throws if no camera has exactly that name.
		app().setCameras(app().getConnectionManager().getCameraList());
		app().pushCamera(app().getCameras().stream().filter(c -> c.getName().equals(name)).findFirst().get());
		// Pushing a null video time is what makes the opened screen live rather than recorded.
		app().pushVideoTime(null);
		return start(CameraActivityJPEG.class);
	}

	@Test
	public void gridShowsCamerasThumbnailsTitleAndRefreshesImages() throws Exception
	{
		// Saved and then made current through getDefaultConnection, so the grid screen starts out
		// connected to the stub's HTTP port.
		ServerConnection conn = new ServerConnection(-1, "127.0.0.1", s_stub.httpPort(), "", "admin", "admin", true, "");
		app().getConnectionManager().save(conn);
		app().getConnectionManager().setCurrentConnection(app().getConnectionManager().getDefaultConnection());
		app().getSettingsManager().setImageRefresh("Always");
		app().getSettingsManager().setImageRefreshTime(1);
		CamerasActivity activity = start(CamerasActivity.class).get();
		GridView grid = activity.getGrid();
		// Passes only when the grid has cells and every laid-out cell shows a bitmap.
		assertTrue(waitForClock(() -> grid.getChildCount() > 0 && java.util.stream.IntStream.range(0, grid.getChildCount()).allMatch(i -> thumbnail(grid, i) != null), 20000));
		assertEquals(stubNames(), gridNames(activity));
		// The expected title is whatever the resolver returns for 127.0.0.1. The connection must
		// cache that same name.
		String host = java.net.InetAddress.getByName("127.0.0.1").getHostName();
		assertEquals(host, activity.getTitle().toString());
		assertEquals(host, app().getConnectionManager().getCurrentConnection().getCachedHostName());

		// ImageRefreshTime 1 s: the stand-in's thumbnails (they show the time) come again
		Bitmap first = thumbnail(grid, 0);
		// Compared by reference, so any new Bitmap object counts as a refresh.
		assertTrue(waitForClock(() -> thumbnail(grid, 0) != first, 5000));

		// the camera list refresh drops a camera that the server no longer has
		app().getSettingsManager().setCamerasRefresh("Always");
		app().getSettingsManager().setCamerasRefreshTime(1);
		activity.getController().refresh();
		// Removes the camera at index 3 of the stub's list. The finally block puts it back at the
		// same index, so later tests see the same cameras in the same positions.
		StubServer.Cam gone = s_stub.cameras.remove(3);
		try
		{
			// Checks both that the name is gone and that the count matches the remaining cameras,
			// so a stale or duplicated entry also fails.
			assertTrue(waitForClock(() -> !gridNames(activity).contains(gone.name) && gridNames(activity).size() == s_stub.cameras.size(), 10000));
		}
		finally
		{
			s_stub.cameras.add(3, gone);
		}
	}

	/** The options menu that the screen's window built, found by title (null when it has no such item). */
	private static MenuItem windowMenuItem(CamerasActivity activity, int title)
	{
		// Reads the window's panel for feature 0, the options panel, by reflection, asking for an
		// existing panel only. It then reads that panel's menu field; null at either step means no
		// menu has been built yet.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
			ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(boolean.class, false));
		Menu menu = panel == null ? null : ReflectionHelpers.getField(panel, "menu");
		// Items are matched by their displayed title against the string resource.
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title)))
				return menu.getItem(i);
		return null;
	}

	@Test
	public void menuOffersDioAndRulesOnceTheScreenHasConnected() throws Exception
	{
		saveStubConnection("admin", true);
		// The splash screen should carry on from the saved connection to the camera grid within
		// 5000 ms.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		CamerasActivity activity = follow(splash, CamerasActivity.class, 5000);
		// The Rules item appears only once the grid screen has connected, so its presence marks
		// that point.
		assertTrue(waitFor(() -> windowMenuItem(activity, R.string.menuRules) != null, 15000));
		// invoke() runs the item as a user's pick would, and each pick must open its screen.
		ReflectionHelpers.callInstanceMethod(windowMenuItem(activity, R.string.menuDio), "invoke");
		follow(activity, DioActivity.class, 5000);
		ReflectionHelpers.callInstanceMethod(windowMenuItem(activity, R.string.menuRules), "invoke");
		follow(activity, RulesActivity.class, 5000);
	}

	@Test
	public void imagesStayWithRefreshNeverAndSearchOpensOnlyMatch() throws Exception
	{
		connect();
		// With "Never", the one-second period must be ignored. The wait below must run its full
		// 2500 ms without a new bitmap, which is why it is asserted false.
		app().getSettingsManager().setImageRefresh("Never");
		app().getSettingsManager().setImageRefreshTime(1);
		CamerasActivity activity = start(CamerasActivity.class).get();
		GridView grid = activity.getGrid();
		assertTrue(waitForClock(() -> thumbnail(grid, 0) != null, 20000));
		Bitmap first = thumbnail(grid, 0);
		assertFalse(waitForClock(() -> thumbnail(grid, 0) != first, 2500));
		// Here the title is the connection's description from connect(), not the host name as in
		// the first test.
		assertEquals("Stub", activity.getTitle().toString());

		// no match: a results screen with the error text
		CamerasController controller = activity.getController();
		// Each search opens a new results CamerasActivity over the grid. The back press on the
		// results returns to the grid, so the next search starts from the same screen.
		controller.doSearch("nothing like it");
		CamerasActivity none = follow(activity, CamerasActivity.class, 5000);
		TextView error = none.findViewById(R.id.camerasErrorText);
		assertTrue(waitForClock(() -> error.getVisibility() == View.VISIBLE, 5000));
		assertTrue(error.getText().toString().contains("nothing like it"));
		none.getController().onBackPressed();

		// several matches: the results grid titled with the search
		controller.doSearch("a");
		CamerasActivity several = follow(activity, CamerasActivity.class, 5000);
		assertTrue(waitForClock(() -> gridNames(several).size() > 1, 5000));
		// Every result must contain "a" once lowercased, so matching must find names whatever
		// their case.
		assertTrue(gridNames(several).stream().allMatch(n -> n.toLowerCase().contains("a")));
		assertTrue(several.getTitle().toString().contains("(a)"));
		several.getController().onBackPressed();

		// one match opens the camera at once, live
		controller.doSearch("lob");
		CamerasActivity results = follow(activity, CamerasActivity.class, 5000);
		CameraActivityJPEG camera = follow(results, CameraActivityJPEG.class, 5000);
		assertEquals("Lobby", app().getCamera().getName());
		assertTrue(((CameraControllerJPEG) camera.getController()).isLive());
	}

	@Test
	public void liveFramesChangeAndSwipeMovesToNextCamera() throws Exception
	{
		connect();
		CamerasActivity grid = start(CamerasActivity.class).get();
		assertTrue(waitForClock(() -> grid.getGrid().getChildCount() > 0, 20000));
		// Clicking the first cell opens the first camera in name order.
		grid.getGrid().performItemClick(grid.getGrid().getChildAt(0), 0, 0);
		CameraActivityJPEG activity = follow(grid, CameraActivityJPEG.class, 5000);
		ICamera camera = app().getCamera();
		assertEquals(stubNames().get(0), camera.getName());
		assertTrue(waitForClock(() -> shown(activity.getImage()) != null, 10000));
		Bitmap first = shown(activity.getImage());
		String firstTag = camera.getImageLastModified();
		// Both the bitmap object and the ETag must change, so a repaint of the same frame does not
		// pass.
		assertTrue(waitForClock(() -> shown(activity.getImage()) != first && !firstTag.equals(camera.getImageLastModified()), 5000));

		// A right swipe moves to the next camera in name order, at index 1.
		activity.getController().handleRightSwipe();
		ICamera next = app().getCamera();
		assertEquals(stubNames().get(1), next.getName());
		assertTrue(waitForClock(() -> next.getImageLastModified() != null && next.getImageLastModified().length() > 0, 5000));
		// a fling to the left on the picture goes back to the previous camera
		long t = SystemClock.uptimeMillis();
		// Five events 20 ms apart: down at x 400, moves through 320, 240 and 160, and up at 80,
		// all at y 300. That is 320 px leftward in 80 ms, which must count as a fling and go back
		// from camera 1 to camera 0.
		for (int i = 0; i <= 4; i++)
			activity.getImage().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 - i * 80, 300, 0));
		assertEquals(camera.getName(), app().getCamera().getName());
	}

	@Test
	public void failingFramesShowErrorPanelAndRefreshRecovers() throws Exception
	{
		connect();
		// The camera at index 2 stays in the app's list but is removed from the stub, so its frame
		// requests fail. The finally block restores it at the same index.
		StubServer.Cam gone = s_stub.cameras.get(2);
		CameraActivityJPEG activity = openCamera(gone.name).get();
		View panel = activity.findViewById(R.id.errorLayout);
		s_stub.cameras.remove(gone);
		try
		{
			assertTrue(waitForClock(() -> panel.getVisibility() == View.VISIBLE, 20000));
			// While the error panel shows, the picture is hidden entirely.
			assertEquals(View.GONE, activity.getImage().getVisibility());
		}
		finally
		{
			s_stub.cameras.add(2, gone);
		}
		Bitmap before = shown(activity.getImage());
		// Refresh must hide the panel and show a new, non-null bitmap, now that the camera exists
		// again.
		activity.findViewById(R.id.refreshButton).performClick();
		assertTrue(waitForClock(() -> panel.getVisibility() == View.GONE && shown(activity.getImage()) != before && shown(activity.getImage()) != null, 10000));
	}

	@Test
	public void recordedFramesAtChosenTimeWithSpeedPauseAndLive() throws Exception
	{
		connect();
		ActivityController<CameraActivityJPEG> screen = openCamera("Entrance");
		CameraActivityJPEG activity = screen.get();
		ICamera camera = app().getCamera();
		CameraControllerJPEG jpeg = (CameraControllerJPEG) activity.getController();
		// the platform pauses the camera screen for the picker and resumes it with the result
		activity.findViewById(R.id.historyButton).performClick();
		screen.pause();
		HistoricalActivity picker = follow(activity, HistoricalActivity.class, 5000);
		// The chosen time is yesterday at 10:30:00 in the stub's zone. DatePicker months count
		// from 0, hence the minus one below.
		ZonedDateTime chosen = ZonedDateTime.now(s_stub.zone).minusDays(1).withHour(10).withMinute(30).withSecond(0).withNano(0);
		((DatePicker) picker.findViewById(R.id.historicalDate)).updateDate(chosen.getYear(), chosen.getMonthValue() - 1, chosen.getDayOfMonth());
		((TimePicker) picker.findViewById(R.id.historicalTime)).setCurrentHour(10);
		((TimePicker) picker.findViewById(R.id.historicalTime)).setCurrentMinute(30);
		picker.findViewById(R.id.historicalOk).performClick();
		assertTrue(picker.isFinishing());
		// The result is handed to the camera screen by hand with receiveResult. Its intent names
		// the picker class and carries no data.
		shadowOf(activity).receiveResult(new Intent(activity, HistoricalActivity.class), android.app.Activity.RESULT_OK, null);
		screen.resume();
		assertFalse(jpeg.isLive());
		Instant start = chosen.toInstant();
		// recorded frames of that time: the stand-in's ETag of a recorded picture at chosen + a few seconds
		assertTrue(waitForClock(() -> {
			// Frames may arrive a few seconds after the chosen time, so the tags for offsets 0 to
			// 9 s are all accepted.
			for (int s = 0; s < 10; s++)
				if (etag(camera, start.plusSeconds(s)).equals(camera.getImageLastModified()))
					return true;
			return false;
		}, 10000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.liveButton).getVisibility());

		// faster: speed 2 moves the video time on about twice as fast
		activity.findViewById(R.id.nextButton).performClick();
		assertEquals(2, jpeg.getPlaybackSpeed());
		// t0 is the video time and c0 the device clock, sampled together so the two can be
		// compared after the wait.
		long t0 = app().getVideoTime().getMillis(), c0 = SystemClock.uptimeMillis();
		waitForClock(() -> false, 1500);
		long moved = app().getVideoTime().getMillis() - t0, passed = SystemClock.uptimeMillis() - c0;
		// At speed 2 the video time should move about twice the elapsed time, so the bar is 1.5
		// times minus 300 ms of slack. For example, 1500 ms passed requires more than 1950 ms
		// moved. The message prints both values on failure.
		assertTrue(moved + " in " + passed, moved > 1.5 * passed - 300);

		// two steps down: reverse at speed -1, the time goes back
		activity.findViewById(R.id.prevButton).performClick();
		activity.findViewById(R.id.prevButton).performClick();
		// Two presses down from speed 2 must reach -1, which plays backwards.
		assertEquals(-1, jpeg.getPlaybackSpeed());
		long t1 = app().getVideoTime().getMillis();
		waitForClock(() -> false, 1200);
		assertTrue(app().getVideoTime().getMillis() < t1);

		// pause holds the time, play goes on
		activity.findViewById(R.id.playPauseButton).performClick();
		long t2 = app().getVideoTime().getMillis();
		waitForClock(() -> false, 1000);
		// While paused, the video time must not move at all over the 1000 ms wait.
		assertEquals(t2, app().getVideoTime().getMillis());
		activity.findViewById(R.id.playPauseButton).performClick();
		assertTrue(waitForClock(() -> app().getVideoTime().getMillis() > t2, 3000));

		// back to live
		activity.findViewById(R.id.liveButton).performClick();
		assertTrue(jpeg.isLive());
		// The live tag is computed with a null recorded time.
		assertTrue(waitForClock(() -> camera.getImageLastModified().equals(etag(camera, null)), 5000));
	}

	@Test
	public void ptzCommandsAndPresetReachServer() throws Exception
	{
		connect();
		CameraActivityJPEG activity = openCamera("Parking PTZ").get();
		// The stub's record with id 2 is the Parking PTZ camera that the screen opened.
		StubServer.Cam ptz = s_stub.camera(2);
		View presets = activity.findViewById(R.id.ptzPresetButton);
		assertTrue(waitForClock(() -> presets.getVisibility() == View.VISIBLE, 5000));
		// The direction buttons stay hidden until the PTZ mode button shows them.
		assertEquals(View.GONE, activity.findViewById(R.id.ptzLeftButton).getVisibility());
		activity.findViewById(R.id.ptzModeButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ptzLeftButton).getVisibility());
		activity.findViewById(R.id.ptzLeftButton).performClick();
		// Each button must reach the stub as its own command name.
		assertTrue(waitForClock(() -> "PanLeft".equals(s_stub.lastPtzCommand(ptz.id)), 5000));
		activity.findViewById(R.id.ptzUpButton).performClick();
		assertTrue(waitForClock(() -> "TiltUp".equals(s_stub.lastPtzCommand(ptz.id)), 5000));
		activity.findViewById(R.id.ptzPlusButton).performClick();
		assertTrue(waitForClock(() -> "ZoomIn".equals(s_stub.lastPtzCommand(ptz.id)), 5000));

		presets.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The preset dialog lists exactly one item per preset the stub holds.
		assertEquals(ptz.presets.size(), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		List<String> names = activity.getController().getAssignedCamera().getPTZPresets().stream().map(IPTZPreset::getName).collect(Collectors.toList());
		// The position is found by name in the app's own preset list, so the click works whatever
		// order the presets come in. Gate sets the stub camera's pan to -60.
		dialog.clickOnItem(names.indexOf("Gate"));
		assertTrue(waitForClock(() -> "Gate".equals(ptz.preset), 5000));
		assertEquals(-60, ptz.pan);

		// swiped away while its presets load again: the screen keeps the camera swiped to
		activity.getController().handleRightSwipe();
		activity.getController().handleLeftSwipe();
		ICamera ptzCamera = activity.getController().getAssignedCamera();
		activity.getController().handleRightSwipe();
		assertTrue(waitForClock(() -> ptzCamera.getPTZPresets() != null, 5000));
		assertNotEquals(ptzCamera.getName(), app().getCamera().getName());
		assertEquals(app().getCamera().getName(), activity.getController().getAssignedCamera().getName());
	}
}
