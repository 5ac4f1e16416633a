/*
 * Shows a camera's live or historical video through an FFmpeg-based player drawn on a SurfaceView,
 * on top of the shared PTZ camera activity. The controller calls setVideo to record the source,
 * release any old player and hide the surface, then initPlayerStart to show it again; once the
 * surface exists, surfaceCreated runs preparePlayer, which builds the stream URL from the settings
 * and prepares asynchronously, and onPrepared starts playback and reveals the controls. A player
 * error marks the server IP type as failing and retries automatically while fewer than two connect
 * attempts have been made, otherwise it shows a decoder error. The player and buffering dialog are
 * released on pause, destroy, error and every setVideo.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.impl.TouchHandler;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;
import com.renratia.mobile.symphony.ui.controllers.impl.CameraControllerH264;
import com.renratia.mobile.symphony.ui.impl.FFmpegJavaCvPlayer;
import com.renratia.mobile.symphony.ui.impl.PTZCameraActivityBase;

public class CameraActivityH264 extends PTZCameraActivityBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, DialogInterface.OnCancelListener, MediaPlayer.OnErrorListener
{

	/**
	 * Current player, or null when none exists; releaseMediaPlayer stops, releases and nulls it,
	 * so every use checks for null first.
	 */
	private FFmpegJavaCvPlayer m_player = null;
	private ProgressDialog m_bufferingDialog = null;
	/**
	 * False from setVideo and preparePlayer until startVideoPlayBack has started the player;
	 * onError returns it.
	 */
	private boolean m_playing = false;
	/**
	 * Counts setVideo calls and is never reset here, so onError's automatic retry only happens
	 * while fewer than two attempts have been made.
	 */
	private int m_numConnectAttempts = 0;
	private TouchHandler m_gestureTouchHandler = null;
	/**
	 * Single listener on the surface, because a view holds one touch listener and both the player
	 * and the gesture handler need the events.
	 */
	private MultipleOnTouchListeners m_multipleOnTouchHandlers = null;
	/**
	 * Null means live video; otherwise preparePlayer requests a historical stream for this source.
	 */
	IHistoricalSource m_source = null;
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("Symphony", "CameraActivityH264::onCreate().");
		setContentView(R.layout.camera_h264);
		CameraControllerH264 controller = new CameraControllerH264(this);
		setController(controller);

		super.onCreate(savedInstanceState);


		setupOnTouchHandlers();

		// The still image and both stepping buttons start hidden; preparePlayer decides which
		// buttons to show once it knows whether the stream is live or historical.
		getImage().setVisibility(View.GONE);
		getNextButton().setVisibility(View.GONE);
		getPrevButton().setVisibility(View.GONE);
	}

	public SurfaceView getSurface()
	{
		return (SurfaceView) findViewById(R.id.videoSurface);
	}
	
	public ImageView getImage()
	{
		return (ImageView) findViewById(R.id.cameraImage);
	}

	public FrameLayout getVideoFrame()
	{
		return (FrameLayout) findViewById(R.id.videoFrame);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		cleanup();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cleanup();
	}

	private void cleanup()
	{
		cleanupVideo();
		dismissBufferingDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
  
	@Override
	protected void updateViewVisibility()
	{
		super.updateViewVisibility();
		// On error only the surface is hidden here; it is not shown again when the error clears,
		// which is left to initPlayerStart or startVideoPlayBack.
		if (this.m_showError)
		{
			getSurface().setVisibility(View.GONE);
		}

		getVideoFrame().setVisibility(this.m_showError ? View.GONE : View.VISIBLE);
	}

	
	/**
	 * Gives the player the first chance at each touch and passes unconsumed events to the gesture
	 * handler; that handler is never null here because setupOnTouchHandlers creates it before
	 * attaching this listener.
	 */
	class MultipleOnTouchListeners implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			//Try the player touch handler first.
			boolean consumed = false;
			if (m_player != null)
			{
				consumed = m_player.onTouchEvent(event);
			}
			
			
			//Player didn't consume, so pass the event along to the gesture handler.
			if (consumed == false)
			{
				consumed = m_gestureTouchHandler.onTouch(v, event);
			}
			
			return consumed;
		}	
	}
	
	@SuppressWarnings("deprecation")
	private void setupOnTouchHandlers()
	{
		//Add the player gesture handler to the surface touch handler (in addition to the player touch handler).
		if (m_multipleOnTouchHandlers == null)
		{
			m_multipleOnTouchHandlers = new MultipleOnTouchListeners();
			
			if (m_gestureTouchHandler == null)
			{
				m_gestureTouchHandler = new TouchHandler(this.getController());
			}			
			getSurface().setOnTouchListener(m_multipleOnTouchHandlers);
		}
		getErrorLayout().setOnTouchListener(new TouchHandler(this.getController()));
	}
	

	@SuppressWarnings("deprecation")
	private void setupSurface()
	{
		SurfaceView videoSurface = getSurface();

		SurfaceHolder videoHolder = videoSurface.getHolder();
		videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registers this activity for surface callbacks, so surfaceCreated, not setVideo, is what
		// starts preparing the player.
		videoHolder.addCallback(this);

		//Let the surface wrap the video content.
		ViewGroup.LayoutParams params = videoSurface.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		videoSurface.setLayoutParams(params);
	}

	
	public void setVideo(IHistoricalSource historicalSource)
	{		
		++m_numConnectAttempts;
		
		m_showError = false;
		m_playing = false;
		m_source = historicalSource;

		// The old player is released before the new source is prepared, so two players never draw
		// on the same surface.
		cleanupVideo();
		setupSurface();

		// The surface stays hidden until initPlayerStart; showing it lets the surface be created,
		// which triggers preparePlayer.
		getSurface().setVisibility(View.GONE);
		updatePTZButtons(false);
		this.getHistoricalButton().setVisibility(View.GONE);
		this.getLiveButton().setVisibility(View.GONE);
		this.getPTZModeButton().setVisibility(View.GONE);
		this.getPTZPresetButton().setVisibility(View.GONE);
	}

	public void initPlayerStart()
	{
		getSurface().setVisibility(View.VISIBLE);
	}

	@Override
	public void setError(String error)
	{
		super.setError(error);
		cleanupVideo();
	}
	
	public void setSpeed(int value)
	{
		if(m_player != null)
			m_player.setPlaybackSpeed(value);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d("Symphony", String.format("CameraActivityH264::surfaceChanged(%d, %d, %d)", format, width, height));

		if (holder.getSurface().isValid())
		{
			Log.d("Symphony", "holder has an valid surface");			
		}
		else
		{
			Log.e("Symphony", "holder has an invalid surface");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("Symphony", "CameraActivityH264::surfaceCreated()");
		preparePlayer();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("Symphony", "CameraActivityH264::surfaceDestroyed()");
	}


	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{		
		// Reaching prepared state records that the current server IP type works; onError records
		// the opposite.
		getController().getConnectionManager().getServerIpTypePicker().setLastIpTypeWorks(true);
		startVideoPlayBack();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		Log.d("Symphony", "CameraActivityH264::onBufferingUpdate() - Buffering " + percent + "%.");
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d("Symphony", "CameraActivityH264::onCompletion()");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		getController().getConnectionManager().getServerIpTypePicker().setLastIpTypeWorks(false);

		// Example: the first setVideo leaves the count at 1, so an error retries and the retry's
		// setVideo makes it 2; a second error then shows the decoder error instead.
		if (m_numConnectAttempts < 2)
		{
			//try again automatically
			setVideo(this.getController().getHistoricalSource());
			initPlayerStart();
		}
		else
		{
			showVideoError(R.string.videoErrorDecoder);
			Log.e("Symphony", "CameraActivityH264::onError() - Video decode error (" + what + ", " + extra + ")");
		}

		return m_playing;
	}

	private void showVideoError(int messageId)
	{
		dismissBufferingDialog();
		setError(getApplication().getResources().getString(messageId));
		getImage().setVisibility(View.GONE);
	}

	/**
	 * Stops a given player off the UI thread, logging rather than propagating any failure; it
	 * neither releases the player nor clears the activity's reference.
	 */
	private class StopPlayerAsyncTask extends AsyncTask<String, Void, String>
	{
		private FFmpegJavaCvPlayer m_activityPlayer = null;
		
		public StopPlayerAsyncTask(FFmpegJavaCvPlayer activityPlayer)
		{
			m_activityPlayer = activityPlayer;
		}
		
		@Override
		protected String doInBackground(String... args)
		{
	       try
	       {       	  
	       	  m_activityPlayer.stop();
	       }
	       catch (Exception ex)
	       {
	       	Log.d("Symphony", "CameraActivityH264::AsyncStopPlayerTask Error stopping media player: " + ex.toString());
	       }
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected void onProgressUpdate(Void... progress)
		{
		
		}
		
		@Override
		protected void onPostExecute(String result)
		{		
			
		}	
	}

	private void stopMediaPlayerAsync()
	{	   
		if (m_player != null)
		{
		   new StopPlayerAsyncTask(m_player).execute();
		}

	}
	
	
	public void releaseMediaPlayer()
	{
		if (m_player != null)
		{
			try
			{
				// Stop failures are only logged so that release and the null assignment still run.
				m_player.stop();
			}
			catch (Exception ex)
			{
				Log.d("Symphony", "CameraActivityH264::releaseMediaPlayer::releaseMediaPlayer() - Error stopping media player: " + ex.toString());	
			}
	      	
			m_player.release();
			m_player = null;
		}
	}

	private void preparePlayer()
	{
		try
		{
			m_playing = false;
			int width = getConfiguredVideoWidth();
			int height = getConfiguredVideoHeight();
			int memClass = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
			// A 3840-wide setting on a device whose memory class is below 192 falls back to
			// 1920x1080 with a notice; for example 3840 wide with a memory class of 128 plays at
			// 1920x1080.
			if (width == 3840 && memClass < 192)
			{
				showHighestQualityNotSupported();
				width = 1920;
				height = 1080;
			}

			int decoration = getVideoDecoration();

			IVideoUrlProvider videoUrl = this.getController().getVideoUrlProvider();
			String mediaUrl = "";
			// A null source selects the live URL with only the previous button shown; a historical
			// source also passes the playback speed and shows both buttons.
			if (null == m_source)
			{
				mediaUrl = videoUrl.getLiveUrl(this.getController().getAssignedCamera().getServerIP(), width, height, isAudioEnabled(), decoration);
				
				this.getPrevButton().setVisibility(View.VISIBLE);
				this.getNextButton().setVisibility(View.GONE);
			}
			else
			{
				Log.i("Symphony", String.format("CameraActivityH264::setupVideo(): request historical for %s", m_source.toDateTime().toString()));
				int speed = this.getController().getPlaybackSpeed();
				mediaUrl = videoUrl.getHistoricalUrl(this.getController().getAssignedCamera().getServerIP(), m_source, width, height, isAudioEnabled(), decoration, speed);
				
				this.getPrevButton().setVisibility(View.VISIBLE);
				this.getNextButton().setVisibility(View.VISIBLE);			
			}
			getImage().setVisibility(View.GONE);

			// Releases a player left from an earlier surface creation so only the new one holds
			// the surface.
			if (m_player != null)
			{
				releaseMediaPlayer();
			}

			m_player = new FFmpegJavaCvPlayer(this, getSurface());

			m_player.setDataSource(mediaUrl);
			m_player.setOnCompletionListener(this);
			m_player.setOnPreparedListener(this);	
			m_player.setOnErrorListener(this);
			// Playback is throttled only for historical sources, never for live video.
			m_player.setThrottlePlayback(null != m_source);
			m_player.setPlaybackSpeed(this.getController().getPlaybackSpeed());
			
			
			m_player.setAudioEnabled(isAudioEnabled());
			// Preparation finishes asynchronously; onPrepared or onError continues the flow, and
			// the buffering dialog shown next covers the wait.
			m_player.prepareAsync();
			
			showBufferingDialog();
			
			
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	private int getConfiguredVideoWidth()
	{
		return ((ISymphonyApplication) this.getApplication()).getSettingsManager().getVideoWidth();
	}

	private int getConfiguredVideoHeight()
	{
		return ((ISymphonyApplication) this.getApplication()).getSettingsManager().getVideoHeight();
	}

	private boolean isAudioEnabled()
	{
		return ((ISymphonyApplication) this.getApplication()).getSettingsManager().getLiveVideoAudio().equals(SymphonyConstants.SETTING_LIVE_VIDEO_AUDIO_ENABLED);
	}

	private int getVideoDecoration()
	{
		return ((ISymphonyApplication) this.getApplication()).getSettingsManager().getVideoDecoration();
	}

	private void cleanupVideo()
	{
		releaseMediaPlayer();
	}

	private void startVideoPlayBack()
	{		
		dismissBufferingDialog();

		// The player may have been released between preparation and this callback, in which case
		// only the dialog is dismissed.
		if (m_player == null)
		{
			return;
		}

		Log.d("Symphony", "CameraActivityH264::startVideoPlayBack() - Playback starting");
		m_player.start();	

		this.updatePTZMode();
		
		ImageButton muteButton = getMuteButton();
		muteButton.setVisibility(m_player.hasAudio() ? View.VISIBLE : View.GONE);
		// A new player starts unmuted, so the mute button is reset to the unmute icon.
		muteButton.setImageResource(R.drawable.c_unmute);

		getImage().setVisibility(View.GONE);
		getSurface().setVisibility(View.VISIBLE);
		m_playing = true;
		showPlaying();
	}

	private void showBufferingDialog()
	{
		// Any earlier dialog is dismissed first so the field never loses track of a showing
		// dialog.
		dismissBufferingDialog();

		m_bufferingDialog = ProgressDialog.show(this, this.getResources().getString(R.string.pleaseWait), this.getResources().getString(R.string.bufferingVideo), true);
		// Cancelling the buffering dialog is treated as pressing back.
		m_bufferingDialog.setOnCancelListener(this);
		m_bufferingDialog.setCancelable(true);
	}

	private void dismissBufferingDialog()
	{
		if (m_bufferingDialog != null)
		{
			m_bufferingDialog.dismiss();
			m_bufferingDialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		onBackPressed();
	}

	@Override
	protected boolean isLive()
	{
		return ((CameraControllerH264) this.getController()).isLive();
	}

	public void setImage(Bitmap bitmap)
	{				
		// A still frame is shown only while no player is playing and no error is displayed, so it
		// never covers running video or the error view.
		if ((m_player == null || !m_player.isPlaying()) && !m_showError)
		{
			getImage().setVisibility(View.VISIBLE);
			getImage().setImageBitmap(bitmap);	
			getImage().bringToFront();
		}
	}
	
	public int getVideoTime()
	{
		// Reports 0 when there is no player.
		if (m_player == null)
		{
			return 0;
		}
		else
		{
			return m_player.getCurrentPosition();
		}
	}

	public void pauseVideo()
	{
		stopVideo();
	}

	public void stopVideo()
	{
		try
		{

			if (m_player != null)
			{
				// Stops asynchronously without releasing or clearing m_player, so the player is
				// released later by cleanup or the next setVideo.
				stopMediaPlayerAsync();				
			}

		}
		catch (IllegalStateException ex)
		{

		}
	}

	public void toggleMute()
	{
		if (m_player == null)
		{
			return;
		}

		// The player's toggleMute result means muted when true, and the matching mute or unmute
		// state is shown.
		if (m_player.toggleMute())
		{
			this.showMuted();
		}
		else
		{
			this.showUnmuted();
		}
	}

}
