/*
 * Drives the phone-camera transmit screen against the stub server under Robolectric: connect()
 * from the base class logs in, openTransmit picks the one mobile camera, grants the camera
 * permission and hands the screen its preview surface, and feed pushes blank preview frames
 * through the shadow camera. The stub server counts frames received, logins and refusals, and its
 * receiver threads named "stub-transmit-conn" show which connections are open. s_stub lives for
 * the whole JVM, so each test reads these counters first and checks only the change. Private
 * fields of the activity, controller and encoder are read by reflection, so renaming them breaks
 * these tests.
 */
package com.renratia.mobile.symphony;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.ui.activities.MobileCamerasActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;
import com.renratia.mobile.symphony.ui.activities.VideoTransmitActivity;
import com.renratia.mobile.symphony.ui.impl.AvcEncoder;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The phone's camera is sent to the stand-in's mobile camera. */
public class TransmitTest extends StubTestBase
{
	/** Chooses the stand-in's mobile camera and opens its transmit screen with the preview running. */
	static VideoTransmitActivity openTransmit() throws Exception
	{
		MobileCamerasActivity cameras = Robolectric.buildActivity(MobileCamerasActivity.class).setup().get();
		ListView list = cameras.getListView();
		// The list fills from the server in the background; waitFor idles the main looper for up
		// to 10 s, and exactly one row is expected.
		assertTrue(waitFor(() -> list.getChildCount() == 1, 10000));
		assertEquals("Phone camera", list.getAdapter().getItem(0).toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Granted before follow builds the next activity, so that activity's setup already sees
		// the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Fails if the click started nothing within 2 s or started a different activity.
		VideoTransmitActivity transmit = follow(cameras, VideoTransmitActivity.class, 2000);
		// The platform reports the preview surface; the host has no camera hardware.
		transmit.surfaceCreated(((SurfaceView) transmit.findViewById(R.id.svCameraPreview)).getHolder());
		return transmit;
	}

	/** Feeds preview frames through the camera's preview callback, as the platform would; the encoder gives each frame out one call later. */
	static void feed(VideoTransmitActivity transmit, int count)
	{
		Camera camera = ReflectionHelpers.getField(transmit, "m_camera");
		// The buffer is the size of a 12-bit-per-pixel frame: for a 640x480 preview, 640*480*3/2 =
		// 460800 bytes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		for (int i = 0; i < count; i++)
			shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
	}

	static int border(VideoTransmitActivity transmit)
	{
		SurfaceView preview = transmit.findViewById(R.id.svCameraPreview);
		// Gives the drawable resource the background was made from, or 0 when the view has no
		// background.
		return preview.getBackground() == null ? 0 : shadowOf(preview.getBackground()).getCreatedFromResId();
	}

	/** Connections the stand-in's receiver is serving. */
	static long receiving()
	{
		// Counts only live threads with that exact name, so closing a connection lowers the count.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("stub-transmit-conn")).count();
	}

	@Test
	public void chosenMobileCameraReceivesFramesAndRestarts() throws Exception
	{
		connect();
		VideoTransmitActivity transmit = openTransmit();
		ToggleButton button = transmit.findViewById(R.id.transmitButton);
		// Taken before the first click because the counters keep values from earlier tests.
		long frames = s_stub.transmitFrames(), logins = s_stub.transmit.logins.get(), served = receiving();

		button.performClick();
		// The border turns green on the click itself, before any frame is sent.
		assertEquals(R.drawable.border_green, border(transmit));
		feed(transmit, 11);
		// 11 frames fed give 10 out of the encoder, since each frame comes out one call later.
		assertTrue(waitFor(() -> s_stub.transmitFrames() >= frames + 10, 10000));
		// One start makes exactly one login.
		assertEquals(logins + 1, s_stub.transmit.logins.get());
		assertTrue(s_stub.transmit.lastFrame.length > 0);

		button.performClick();
		assertEquals(0, border(transmit));
		feed(transmit, 5);
		// Waits until the connection opened by this test has ended, so the count below cannot
		// still grow.
		assertTrue("the receiver sees the end", waitFor(() -> receiving() == served, 2000));
		long stopped = s_stub.transmitFrames();
		// Frames fed after the stop add nothing: the total stays at the 10 sent while running.
		assertEquals(frames + 10, stopped);

		button.performClick();
		feed(transmit, 6);
		// Starting again logs in a second time; 6 frames fed give at least 5.
		assertTrue(waitFor(() -> s_stub.transmitFrames() >= stopped + 5, 10000));
		assertEquals(logins + 2, s_stub.transmit.logins.get());
		// Stops again so no connection is left open when the test ends.
		button.performClick();
	}

	@Test
	public void wrongPasswordTurnsBorderRed() throws Exception
	{
		connect();
		((ServerConnection) app().getConnectionManager().getCurrentConnection()).setPassword("wrong");
		VideoTransmitActivity transmit = openTransmit();
		// Read after the screen opens, so only the refusal caused by the click is counted.
		long refused = s_stub.transmit.refused.get();
		((ToggleButton) transmit.findViewById(R.id.transmitButton)).performClick();
		assertTrue(waitFor(() -> border(transmit) == R.drawable.border_red, 10000));
		assertEquals(refused + 1, s_stub.transmit.refused.get());
		// After the refusal the controller's socket must close within 2 s.
		assertTrue(waitFor(() -> ((java.net.Socket) ReflectionHelpers.getField(transmit.getController(), "socket")).isClosed(), 2000));
		// nothing is sent: the queue of encoded frames stops at its limit
		feed(transmit, 150);
		// 150 frames is far past the limit, so the size shows the cap of 101 entries.
		assertEquals(101, ((List<?>) ReflectionHelpers.getField(transmit.getController(), "encDataList")).size());
	}

	/** The server's reply to the login may come in pieces. */
	@Test
	public void loginReplyReadWhole() throws Exception
	{
		// Twelve bytes: three little-endian ints, each 1.
		byte[] reply = java.nio.ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(1).putInt(1).array();
		// Returns at most 5 bytes per read, so the 12 bytes arrive as 5, 5 and 2; parsing must
		// keep reading until it has them all.
		java.io.InputStream pieces = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(reply)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException
			{
				return super.read(b, off, Math.min(len, 5));
			}
		};
		// The nested class is looked up by its binary name and its static parser is called by
		// reflection.
		Class<?> response = Class.forName("com.renratia.mobile.symphony.ui.controllers.impl.VideoTransmitController$Response");
		Object parsed = ReflectionHelpers.callStaticMethod(response, "parseResponse", ReflectionHelpers.ClassParameter.from(java.io.InputStream.class, pieces));
		assertEquals(1, (int) ReflectionHelpers.getField(parsed, "status"));
	}

	/** The camera's preview rate and, once started, the encoder's frame rate. */
	static int[] rates(VideoTransmitActivity transmit) throws Exception
	{
		Camera camera = ReflectionHelpers.getField(transmit, "m_camera");
		ToggleButton button = transmit.findViewById(R.id.transmitButton);
		// Starting the transmission creates the encoder and its codec; the second click stops it
		// again.
		button.performClick();
		AvcEncoder encoder = ReflectionHelpers.getField(transmit.getController(), "encoder");
		MediaCodec codec = ReflectionHelpers.getField(encoder, "m_codec");
		// Preview rate from the camera parameters, encoder rate from the codec's input format.
		int[] rates = { camera.getParameters().getPreviewFrameRate(), codec.getInputFormat().getInteger(MediaFormat.KEY_FRAME_RATE) };
		button.performClick();
		return rates;
	}

	@Test
	public void transmitFpsSettingSetsPreviewAndEncoderRate() throws Exception
	{
		connect();
		// the camera offers 10, 15 and 30: 5 gets the nearest of them
		app().getSettingsManager().setTransmitFPS(5);
		VideoTransmitActivity transmit = openTransmit();
		// Both rates follow the nearest offered preview rate, 10, not the 5 requested.
		assertArrayEquals(new int[] { 10, 10 }, rates(transmit));

		// changed from the screen's own Settings menu; the screen is back
		RoboMenu menu = new RoboMenu(transmit);
		// Fills the menu as the platform would; item 1 opens Settings.
		transmit.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(1)).click();
		SettingsActivity settings = follow(transmit, SettingsActivity.class, 2000);
		// Paused while Settings is in front and resumed after, as on a device, so the new rate is
		// read on resume.
		getInstrumentation().callActivityOnPause(transmit);
		SettingsTest.choose((Spinner) SettingsTest.control(settings, R.string.settingTransmitFps), "15");
		getInstrumentation().callActivityOnResume(transmit);
		// The same nearest-rate choice now gives 15 for both.
		assertArrayEquals(new int[] { 15, 15 }, rates(transmit));
	}
}
