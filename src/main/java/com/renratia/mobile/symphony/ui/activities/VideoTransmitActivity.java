/*
 * Runs the phone camera's preview on the screen's surface and hands each NV21 preview frame to
 * VideoTransmitController, which streams only while the toggle is on. The camera opens only when
 * permission is granted, a surface holder is kept and no camera is open yet. onResume,
 * surfaceCreated and the permission result each call openCamera, so whichever comes last opens it.
 * onPause and surfaceDestroyed release it, and onPause also turns the toggle off. The controller's
 * width and height start from settings and are then replaced by what the camera accepted.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.VideoTransmitController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

import java.util.List;

/**
 * Shows the phone's camera and, while the toggle is on, sends its frames to the chosen mobile
 * camera of the server through VideoTransmitController.
 */
public class VideoTransmitActivity extends SymphonyActivityBase<VideoTransmitController> implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	/**
	 * The open camera, or null; a non-null value makes openCamera return at once, so closeCamera
	 * must set it back to null.
	 */
	private Camera m_camera = null;
	/**
	 * Set only between surfaceCreated and surfaceDestroyed; openCamera needs it as the preview
	 * display.
	 */
	private SurfaceHolder m_holder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "VideoTransmitActivity::onCreate().");
		ISymphonyApplication app = (ISymphonyApplication) getApplication();
		// Without a chosen transmit camera or a live server connection there is nothing to send
		// to, so the activity closes before any layout or controller is set.
		if (app.getTransmitCamera() == null || !app.getConnectionManager().isConnected())
		{
			finish();
			return;
		}

		setContentView(R.layout.video_transmit);
		setController(new VideoTransmitController(this));
		setTitle(app.getTransmitCamera().getName());
		// These values hold only until openCamera sets the size the camera actually accepted.
		getController().setWidth(app.getSettingsManager().getTransmitVideoWidth());
		getController().setHeight(app.getSettingsManager().getTransmitVideoHeight());

		((SurfaceView) findViewById(R.id.svCameraPreview)).getHolder().addCallback(this);
		getTransmitButton().setOnCheckedChangeListener((button, on) -> {
			if (on)
				getController().startStream();
			else
				getController().stopStream();
		});

		// While permission is missing, openCamera returns early, and the camera opens later from
		// onRequestPermissionsResult.
		if (!hasCameraPermission())
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, SymphonyConstants.PERMISSION_REQUEST_CAMERA);
	}

	private ToggleButton getTransmitButton()
	{
		return (ToggleButton) findViewById(R.id.transmitButton);
	}

	private boolean hasCameraPermission()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != SymphonyConstants.PERMISSION_REQUEST_CAMERA)
			return;

		// An empty grantResults array counts as a refusal and closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			openCamera();
		}
		else
		{
			Toast.makeText(this, R.string.transmitNoPermission, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause()
	{
		// If the toggle was on, unchecking it fires the listener, which stops the stream before
		// the camera is released.
		getTransmitButton().setChecked(false);
		closeCamera();
		super.onPause();
	}

	/**
	 * Starts the preview once the permission is granted and the surface exists. The preview size
	 * is the transmit resolution when the camera offers it, else the camera's first size; the
	 * frame rate is the one the camera offers nearest the transmit FPS.
	 */
	private void openCamera()
	{
		if (m_camera != null || m_holder == null || !hasCameraPermission())
			return;

		try
		{
			ISettingsManager settings = ((ISymphonyApplication) getApplication()).getSettingsManager();
			int width = settings.getTransmitVideoWidth();
			int height = settings.getTransmitVideoHeight();

			m_camera = Camera.open();
			Camera.Parameters parameters = m_camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			// A missing or empty size list counts as supported, so the requested size is used as
			// is. Example: asking 640x480 from a camera offering 1280x720 and 640x480 keeps
			// 640x480; if it offers only 1280x720, that size is used.
			boolean supported = sizes == null || sizes.isEmpty();
			for (int i = 0; !supported && i < sizes.size(); i++)
				supported = sizes.get(i).width == width && sizes.get(i).height == height;
			if (!supported)
			{
				width = sizes.get(0).width;
				height = sizes.get(0).height;
			}
			parameters.setPreviewSize(width, height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			int want = settings.getTransmitFPS(), fps = want;
			List<Integer> rates = parameters.getSupportedPreviewFrameRates();
			// The first rate seeds the choice and a later rate wins only if strictly closer.
			// Example: want 15 with rates 30, 10, 20 gives 30, then 10; 20 ties at distance 5, so
			// 10 stays. With no list the wanted rate is sent unchanged.
			for (int i = 0; rates != null && i < rates.size(); i++)
				if (i == 0 || Math.abs(rates.get(i) - want) < Math.abs(fps - want))
					fps = rates.get(i);
			parameters.setPreviewFrameRate(fps);
			m_camera.setParameters(parameters);
			getController().setWidth(width);
			getController().setHeight(height);
			getController().setFps(fps);

			m_camera.setPreviewDisplay(m_holder);
			m_camera.setPreviewCallback(this);
			m_camera.startPreview();
		}
		catch (Exception e)
		{
			// Any failure from open to startPreview shows a message and releases whatever camera
			// was opened, so a later call can start over.
			Log.e("Symphony", "VideoTransmitActivity::openCamera() - " + e);
			Toast.makeText(this, R.string.transmitNoCamera, Toast.LENGTH_LONG).show();
			closeCamera();
		}
	}

	private void closeCamera()
	{
		if (m_camera != null)
		{
			// The callback is cleared before stopping so no further frames reach the controller
			// from a camera being released.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Every frame goes to the controller, whether or not the toggle is on.
		getController().addData(data);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_holder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The camera stops before its surface goes away, and clearing the holder keeps openCamera
		// from using the old surface.
		closeCamera();
		m_holder = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.FIRST, 1, 1, R.string.menuSettings).setIcon(R.drawable.m_settings).setOnMenuItemClickListener(item -> { getController().onSettingsClicked(); return true; });
		menu.add(Menu.FIRST, 2, 2, R.string.menuHelp).setIcon(R.drawable.m_help).setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		return true;
	}
}
