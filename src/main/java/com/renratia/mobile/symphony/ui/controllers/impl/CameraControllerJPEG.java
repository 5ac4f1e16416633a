package com.renratia.mobile.symphony.ui.controllers.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.impl.PTZCameraControllerBase;

/**
 * Shows a camera as a run of JPEG frames, one request at a time: live frames from the live link,
 * recorded frames from the historical link at a time that moves on at the playback speed.
 */
public class CameraControllerJPEG extends PTZCameraControllerBase<CameraActivityJPEG> implements IImageTaskController<ICamera>
{
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private ImageTask<ICamera> m_task = null;
	private boolean m_running = false;
	private boolean m_paused = false;
	// True while the activity shows the paused state (play icon).
	private boolean m_showsPaused = false;
	private int m_failures = 0;
	// Uptime of the last move of the recorded time.
	private long m_lastTick = 0;

	private final Runnable m_nextFrame = new Runnable() {
		@Override
		public void run()
		{
			requestFrame();
		}
	};

	public CameraControllerJPEG(CameraActivityJPEG activity)
	{
		super(activity);
		Log.d("Symphony", "CameraControllerJPEG::CameraControllerJPEG() - Initialization complete.");
	}

	@Override
	public void saveState()
	{
		super.saveState();
		stopFrames();
	}

	@Override
	public void loadState()
	{
		super.loadState();

		if (m_camera != null)
		{
			refresh();
		}
	}

	@Override
	public void onLoadPTZPresetsSuccess(ICamera camera)
	{
		super.onLoadPTZPresetsSuccess(camera);
		getActivity().updatePTZMode();
	}

	public boolean isLive()
	{
		return getHistoricalSource() == null;
	}

	/**
	 * Starts the frames again from the current video time, clearing any error.
	 */
	@Override
	public void refresh()
	{
		stopFrames();
		if (m_camera == null)
		{
			return;
		}

		final CameraActivityJPEG activity = getActivity();
		if (isLive())
		{
			m_speedIndex = 6;
		}
		m_failures = 0;
		m_camera.setImageLastModified("");
		activity.clearError();
		activity.updateNextButton();
		activity.updatePTZMode();
		play();
	}

	private void play()
	{
		m_paused = false;
		m_running = true;
		m_lastTick = SystemClock.uptimeMillis();
		if (m_showsPaused)
		{
			m_showsPaused = false;
			getActivity().showPlaying();
		}
		requestFrame();
	}

	private void stopFrames()
	{
		m_running = false;
		m_handler.removeCallbacks(m_nextFrame);
		if (m_task != null)
		{
			m_task.cancel(true);
			m_task = null;
		}
	}

	@Override
	protected void pauseVideo()
	{
		m_paused = true;
		stopFrames();
	}

	@Override
	public void handlePlayPause()
	{
		super.handlePlayPause();

		if (m_paused)
		{
			play();
		}
		else
		{
			pauseVideo();
			m_showsPaused = true;
			getActivity().showPaused();
		}
	}

	@Override
	public void handleSpeedChange()
	{
		startRecordedPlayback();
	}

	@Override
	public void handleDirectionChange()
	{
		startRecordedPlayback();
	}

	/**
	 * The next and previous buttons turn a live view into recorded playback (the activity has put
	 * the current time as video time); a paused playback starts again.
	 */
	private void startRecordedPlayback()
	{
		getActivity().updateNextButton();
		m_camera.setImageLastModified("");

		if (m_paused || !m_running)
		{
			play();
		}
	}

	@Override
	public void handleLeftSwipe()
	{
		// A zoomed image is panned by the finger, not swiped away.
		if (getActivity().getScaleFactor() <= 1.0f)
		{
			super.handleLeftSwipe();
		}
	}

	@Override
	public void handleRightSwipe()
	{
		if (getActivity().getScaleFactor() <= 1.0f)
		{
			super.handleRightSwipe();
		}
	}

	private void requestFrame()
	{
		if (!m_running || m_paused || m_task != null || m_camera == null)
		{
			return;
		}

		String link;
		final IHistoricalSource source = advanceTime();
		if (source == null)
		{
			link = m_camera.getLiveLink();
		}
		else
		{
			link = m_camera.getHistLink(source);
		}

		m_task = new ImageTask<ICamera>(new ImageTaskHandler<ICamera>(this));
		m_task.execute(ImageTaskArgs.createArgsForVideo(getConnectionManager(), new ImageRequest<ICamera>(m_camera, true), link,
				getSettings().getVideoWidth(), getSettings().getVideoHeight()));
	}

	/**
	 * Moves the recorded time on by the time passed since the last move, times the playback
	 * speed, and returns it (null when live).
	 */
	private IHistoricalSource advanceTime()
	{
		final IHistoricalSource source = getHistoricalSource();
		final long now = SystemClock.uptimeMillis();
		final long elapsed = now - m_lastTick;
		m_lastTick = now;

		if (source == null || elapsed <= 0)
		{
			return source;
		}

		final ISymphonyApplication application = getApplication();
		final IHistoricalSource moved = new HistoricalSource(source.toDateTime().plus(elapsed * getPlaybackSpeed()));
		application.popVideoTime();
		application.pushVideoTime(moved);
		return moved;
	}

	private void scheduleNextFrame(long delay)
	{
		m_handler.removeCallbacks(m_nextFrame);
		if (m_running && !m_paused)
		{
			m_handler.postDelayed(m_nextFrame, delay);
		}
	}

	@Override
	public void handleImageSuccess(ImageTask<ICamera> task, ICamera item, Bitmap b, String imageId)
	{
		if (task != m_task)
		{
			return;
		}

		m_task = null;
		m_failures = 0;
		getActivity().setImage(b);
		scheduleNextFrame(0);
	}

	@Override
	public void handleImageNotModified(ImageTask<ICamera> task, ICamera item)
	{
		if (task != m_task)
		{
			return;
		}

		m_task = null;
		scheduleNextFrame(FAILED_JPEG_BACKOFF_DURATION_IN_MS);
	}

	@Override
	public void handleImageFailure(ImageTask<ICamera> task, ICamera item, int errorMessageResourceId)
	{
		if (task != m_task)
		{
			return;
		}

		m_task = null;
		++m_failures;
		Log.d("Symphony", "CameraControllerJPEG::handleImageFailure() - Frame failed (" + m_failures + ").");

		if (m_failures >= CAMERA_FULL_SCREEN_ERROR_THRESHOLD)
		{
			// The error panel stays until refresh is pressed.
			String error = getApplication().getLastError();
			if (error == null || error.length() == 0)
			{
				error = getResources().getString(errorMessageResourceId);
			}
			stopFrames();
			getActivity().setError(error);
		}
		else
		{
			scheduleNextFrame(FAILED_JPEG_BACKOFF_DURATION_IN_MS);
		}
	}
}
