package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;
import com.renratia.mobile.symphony.ui.controllers.impl.CameraControllerH264;
import com.renratia.mobile.symphony.ui.impl.FFmpegJavaCvPlayer;

import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Live and recorded video on the RTSP path: the stand-in at API 7 with RTSP, cameras play its RTSP stream through javacv. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends StubTestBase
{
	private static final int W = 640, H = 480;
	private ActivityController<CameraActivityH264> m_screen;
	private ActivityController<CamerasActivity> m_grid;
	private Bitmap m_drawing;
	private volatile Bitmap m_shown;
	private final AtomicInteger m_drawn = new AtomicInteger();

	@After
	public void closeScreen()
	{
		if (m_screen != null)
			m_screen.pause().stop().destroy();
		if (m_grid != null)
			m_grid.pause().stop().destroy();
	}

	private static FFmpegJavaCvPlayer player(CameraActivityH264 activity)
	{
		return ReflectionHelpers.getField(activity, "m_player");
	}

	private static String url(CameraActivityH264 activity)
	{
		return ReflectionHelpers.getField(player(activity), "m_videoPath");
	}

	/**
	 * Opens the first camera from the grid; the video view gets a surface whose posted frames are kept in m_shown. The
	 * connection's address is "localhost" and the cameras' ServerIP 127.0.0.1, so the URL tells which one was picked.
	 */
	private CameraActivityH264 openFromGrid() throws Exception
	{
		// the platform hands a new receiver of this sticky broadcast the current network (WiFi here)
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		connect().getCurrentConnection().setServerAddress("localhost");
		CamerasActivity grid = (m_grid = Robolectric.buildActivity(CamerasActivity.class).setup()).get();
		assertTrue(waitFor(() -> grid.getGrid().getChildCount() > 0, 20000));
		grid.getGrid().performItemClick(grid.getGrid().getChildAt(0), 0, 0);
		Intent next = shadowOf(grid).getNextStartedActivity();
		assertEquals(CameraActivityH264.class.getName(), next.getComponent().getClassName());
		m_screen = Robolectric.buildActivity(CameraActivityH264.class, next).setup();
		m_drawing = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Surface surface = new Surface(new SurfaceTexture(false));
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas()
			{
				m_drawn.incrementAndGet();
				return new Canvas(m_drawing);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas)
			{
				m_shown = m_drawing.copy(Bitmap.Config.ARGB_8888, false);
			}

			@Override
			public Surface getSurface()
			{
				return surface;
			}
		};
		ReflectionHelpers.setField(shadowOf(m_screen.get().getSurface()), "fakeSurfaceHolder", holder);
		return m_screen.get();
	}

	/** As the platform does: a video view shown without a player gets its surface created and sized. */
	private static void surfaceShown(CameraActivityH264 activity) throws Exception
	{
		assertTrue(waitForClock(() -> activity.getSurface().getVisibility() == View.VISIBLE && player(activity) == null, 15000));
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) activity.getSurface().getHolder();
		activity.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
	}

	/** Waits for drawn frames; true when the picture's background is the stand-in's live one (20,60,100), false for recorded (90,40,20). */
	private boolean framesShown() throws Exception
	{
		int drawn = m_drawn.get();
		assertTrue(waitForClock(() -> m_drawn.get() > drawn + 5, 15000));
		// the host's bitmap may keep its bytes as BGRA (device: RGBA), so red and blue are taken either way
		int p = m_shown.getPixel(W / 2, H * 3 / 5), hi = Math.max(Color.red(p), Color.blue(p)), lo = Math.min(Color.red(p), Color.blue(p));
		assertTrue(Integer.toHexString(p), hi > 80 && hi < 115 && lo < 35);
		return Color.green(p) > 50;
	}

	@Test
	public void liveVideoIsDecodedAndShown() throws Exception
	{
		CameraActivityH264 activity = openFromGrid();
		surfaceShown(activity);
		assertTrue(waitForClock(() -> player(activity) != null && player(activity).isPlaying(), 15000));
		assertEquals(activity.getString(R.string.playing), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.historyButton).getVisibility());
		assertEquals(W, player(activity).getVideoWidth());
		assertEquals(H, player(activity).getVideoHeight());
		assertTrue(framesShown());
		assertTrue(((CameraControllerH264) activity.getController()).isLive());
		assertTrue(url(activity), url(activity).startsWith("rtsp://127.0.0.1:" + s_stub.settings.videoPort + "/live?camera=1&user=admin&pass="));

		// start() may come before the player waits for it: the player still plays
		FFmpegJavaCvPlayer early = new FFmpegJavaCvPlayer(activity, new android.view.SurfaceView(activity));
		early.setDataSource(url(activity));
		early.prepareAsync();
		early.start();
		assertTrue(waitFor(early::isPlaying, 15000));
		early.stop();
	}

	@Test
	public void recordedVideoPlaysFromChosenTime() throws Exception
	{
		CameraActivityH264 activity = openFromGrid();
		surfaceShown(activity);
		assertTrue(framesShown());

		// the platform pauses the camera screen for the picker and resumes it with the result
		activity.findViewById(R.id.historyButton).performClick();
		m_screen.pause();
		HistoricalActivity picker = follow(activity, HistoricalActivity.class, 5000);
		ZonedDateTime chosen = ZonedDateTime.now(s_stub.zone).minusDays(1);
		((DatePicker) picker.findViewById(R.id.historicalDate)).updateDate(chosen.getYear(), chosen.getMonthValue() - 1, chosen.getDayOfMonth());
		((TimePicker) picker.findViewById(R.id.historicalTime)).setCurrentHour(10);
		((TimePicker) picker.findViewById(R.id.historicalTime)).setCurrentMinute(30);
		picker.findViewById(R.id.historicalOk).performClick();
		shadowOf(activity).receiveResult(new Intent(activity, HistoricalActivity.class), Activity.RESULT_OK, null);
		m_screen.resume();
		assertFalse(((CameraControllerH264) activity.getController()).isLive());
		assertEquals(10, app().getVideoTime().toDateTime(app().getServerTimeZone()).getHourOfDay());

		int sent = s_stub.rtsp.framesSent();
		surfaceShown(activity);
		assertFalse(framesShown());
		assertTrue(s_stub.rtsp.framesSent() > sent + 5);
		assertEquals(W, player(activity).getVideoWidth());
		assertTrue(url(activity).contains("&speed=20&seek=" + app().getVideoTime().getMillis() * 10000));

		// pause keeps the time the stream reached, play goes on from there
		long at = app().getVideoTime().getMillis();
		activity.findViewById(R.id.playPauseButton).performClick();
		assertTrue(app().getVideoTime().getMillis() > at);
		// paused, every surface change redraws the last frame, also one that keeps the size
		FFmpegJavaCvPlayer paused = player(activity);
		assertTrue(waitFor(() -> ReflectionHelpers.getField(paused, "m_videoThread") == null, 5000));
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) activity.getSurface().getHolder();
		int drawn = m_drawn.get();
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
		assertEquals(drawn + 2, m_drawn.get());
		activity.findViewById(R.id.playPauseButton).performClick();
		surfaceShown(activity);
		assertFalse(framesShown());
		assertTrue(url(activity).contains("&seek=" + app().getVideoTime().getMillis() * 10000));

		activity.findViewById(R.id.liveButton).performClick();
		surfaceShown(activity);
		assertTrue(framesShown());
		assertFalse(url(activity).contains("seek"));
	}

	/** Recorded milliseconds played per millisecond of wall time, over three seconds, as the app counts them. */
	private static double rate(CameraActivityH264 activity) throws Exception
	{
		long t = System.nanoTime(), p = activity.getVideoTime();
		Thread.sleep(3000);
		return (activity.getVideoTime() - p) / ((System.nanoTime() - t) / 1e6);
	}

	@Test
	public void recordedVideoRunsBackwardsAndFaster() throws Exception
	{
		CameraActivityH264 activity = openFromGrid();
		surfaceShown(activity);
		assertTrue(framesShown());

		// back from live: recorded from now at -1x, and forwards goes on from the time reached
		activity.findViewById(R.id.prevButton).performClick();
		long from = app().getVideoTime().getMillis();
		surfaceShown(activity);
		assertFalse(framesShown());
		assertTrue(url(activity).contains("&speed=-20&seek="));
		double back = rate(activity);
		assertTrue("" + back, back > -1.3 && back < -0.7);
		long reached = from + activity.getVideoTime();
		activity.findViewById(R.id.nextButton).performClick();
		assertTrue(Math.abs(app().getVideoTime().getMillis() - reached) < 500 && reached < from - 2000);
		surfaceShown(activity);
		assertFalse(framesShown());

		// faster: the stream runs ahead and the player's pacing sets the speed
		activity.findViewById(R.id.nextButton).performClick();
		assertEquals("Playing 2x forwards", ShadowToast.getTextOfLatestToast());
		double twice = rate(activity);
		activity.findViewById(R.id.nextButton).performClick();
		double fourTimes = rate(activity);
		assertTrue(twice + " " + fourTimes, twice > 1.6 && twice < 2.5 && fourTimes / twice > 1.6 && fourTimes / twice < 2.4);
	}

	/** The device's AudioTrack: written float samples count as heard unless the volume is 0. */
	@Implements(AudioTrack.class)
	public static class HeardAudioTrack extends ShadowAudioTrack
	{
		static final AtomicInteger s_heard = new AtomicInteger();
		private volatile float m_volume = 1;

		@Implementation
		protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking)
		{
			boolean sound = false;
			for (int i = offset; i < offset + size; i++)
				sound |= data[i] != 0;
			if (sound && m_volume > 0)
				s_heard.addAndGet(size);
			return size;
		}

		@Implementation
		protected void native_setVolume(float left, float right)
		{
			m_volume = Math.max(left, right);
		}
	}

	/** Whether a quarter of a second of the 16 kHz tone is heard within two seconds. */
	private static boolean heard() throws Exception
	{
		int heard = HeardAudioTrack.s_heard.get();
		return waitForClock(() -> HeardAudioTrack.s_heard.get() > heard + 4000, 2000);
	}

	@Test
	@Config(shadows = HeardAudioTrack.class)
	public void liveSoundMutesAndIsOffWhenDisabled() throws Exception
	{
		app().getSettingsManager().setLiveVideoAudio("Disabled");
		CameraActivityH264 activity = openFromGrid();
		surfaceShown(activity);
		assertTrue(framesShown());
		View mute = activity.findViewById(R.id.muteButton);
		assertEquals(View.GONE, mute.getVisibility());
		assertNull(ReflectionHelpers.getField(player(activity), "m_audioTrack"));

		// back from the settings with audio Enabled: the stand-in's tone plays, a tap mutes it and another brings it back
		m_screen.pause();
		app().getSettingsManager().setLiveVideoAudio("Enabled");
		m_screen.resume();
		surfaceShown(activity);
		assertTrue(framesShown());
		assertEquals(View.VISIBLE, mute.getVisibility());
		assertTrue(heard());
		mute.performClick();
		assertEquals(activity.getString(R.string.audioMuted), ShadowToast.getTextOfLatestToast());
		assertFalse(heard());
		mute.performClick();
		assertEquals(activity.getString(R.string.audioUnmuted), ShadowToast.getTextOfLatestToast());
		assertTrue(heard());
	}

	@Test
	public void wrongPasswordGivesDecoderErrorAfterRetry() throws Exception
	{
		CameraActivityH264 activity = openFromGrid();
		app().getConnectionManager().getCurrentConnection().setPassword("wrong");
		surfaceShown(activity);
		assertTrue(url(activity).startsWith("rtsp://127.0.0.1:"));
		// the failure is retried once, and the picker then takes the connection's address
		assertTrue(waitForClock(() -> player(activity) == null, 15000));
		assertFalse(activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
		surfaceShown(activity);
		assertTrue(url(activity).startsWith("rtsp://localhost:"));
		TextView error = activity.findViewById(R.id.cameraErrorText);
		assertTrue(waitForClock(() -> error.getVisibility() == View.VISIBLE, 15000));
		assertEquals(activity.getString(R.string.videoErrorDecoder), error.getText().toString());
	}
}
