/*
 * Shows a camera as a stream of still JPEG bitmaps in a zoomable image view, on top of the shared
 * PTZ camera activity with a JPEG controller. Frames arrive through setImage, which clears any
 * error before drawing the bitmap; swipes on the image go to a gesture detector bound to the
 * controller, and touches on the error layout go to a TouchHandler. Scale factor calls are passed
 * through to the ZoomImageView.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.impl.TouchHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.CameraControllerJPEG;
import com.renratia.mobile.symphony.ui.impl.PTZCameraActivityBase;
import com.renratia.mobile.symphony.ui.impl.SymphonyGestureDetector;
import com.renratia.mobile.symphony.ui.impl.ZoomImageView;

public class CameraActivityJPEG extends PTZCameraActivityBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("Symphony", "CameraActivityJPEG::onCreate().");
		setContentView(R.layout.camera_jpeg);

		CameraControllerJPEG controller = new CameraControllerJPEG(this);
		setController(controller);

		super.onCreate(savedInstanceState);

		setupSwipeHandlers();

		showPlaying(); //no such thing as a player for JPEG images (just a failure to load)
	}

	public ZoomImageView getImage()
	{
		return (ZoomImageView) findViewById(R.id.cameraImage);
	}

	public FrameLayout getVideoFrame()
	{
		return (FrameLayout) findViewById(R.id.videoFrame);
	}
  
	@Override
	protected void updateViewVisibility()
	{
		super.updateViewVisibility();
		// The image and its frame are hidden together while an error is shown and visible
		// otherwise.
		getImage().setVisibility(m_showError? View.GONE : View.VISIBLE);
		getVideoFrame().setVisibility(this.m_showError ? View.GONE : View.VISIBLE);
	}

	

	private void setupSwipeHandlers()
	{
		SymphonyGestureDetector symphonyGestureDetector = new SymphonyGestureDetector(this.getController());
		GestureDetector swipeDetector = new GestureDetector(symphonyGestureDetector);

		getImage().setSwipeDetector(swipeDetector);

		getErrorLayout().setOnTouchListener(new TouchHandler(this.getController()));
	}


	public void setImage(Bitmap bitmap)
	{		
		clearError();
		getImage().setImageBitmap(bitmap);
	}

	public void resetImage()
	{
		clearError();
		// Clears the error and the picture by setting a null bitmap.
		getImage().setImageBitmap(null);
	}

	@Override
	protected boolean isLive()
	{
		return ((CameraControllerJPEG) this.getController()).isLive();
	}

	public void updateNextButton()
	{
		// In live mode the next button is disabled and made invisible, which keeps its layout
		// space, rather than removed.
		getNextButton().setEnabled(!this.isLive());
		getNextButton().setVisibility(isLive() ? View.INVISIBLE : View.VISIBLE);
		
		
	}

	@Override
	public float getScaleFactor()
	{
		return this.getImage().getScaleFactor();
	}

	@Override
	public void resetScaleFactor()
	{
		this.getImage().resetScaleFactor();
		
	}
}
