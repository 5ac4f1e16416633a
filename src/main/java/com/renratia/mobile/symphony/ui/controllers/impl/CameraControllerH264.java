package com.renratia.mobile.symphony.ui.controllers.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.tasks.NetworkTask;
import com.renratia.mobile.symphony.tasks.handlers.INetworkTaskHandler;
import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.impl.PTZCameraControllerBase;

import java.net.InetSocketAddress;

/**
 * Plays a camera's live or recorded stream in CameraActivityH264. Before a stream starts, the
 * video proxy is checked to answer; an unreachable address is reported to the IP type picker and
 * the other address type is tried once.
 */
public class CameraControllerH264 extends PTZCameraControllerBase<CameraActivityH264> implements INetworkTaskHandler
{
	private NetworkTask m_checkTask = null;
	private int m_checkAttempts = 0;
	private boolean m_paused = false;
	// The time the playing stream started at (null when live).
	private IHistoricalSource m_playingSource = null;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private int m_surfaceWaits = 0;

	/**
	 * Shows the video surface once the previous one is gone, so that the new surface is created
	 * and the activity prepares the player for it.
	 */
	private final Runnable m_startPlayer = new Runnable() {
		@Override
		public void run()
		{
			final Surface surface = getActivity().getSurface().getHolder().getSurface();
			if (surface != null && surface.isValid() && ++m_surfaceWaits < 20)
			{
				m_handler.postDelayed(this, 50);
				return;
			}
			getActivity().initPlayerStart();
		}
	};

	public CameraControllerH264(CameraActivityH264 activity)
	{
		super(activity);
		Log.d("Symphony", "CameraControllerH264::CameraControllerH264() - Initialization complete.");
	}

	@Override
	public void saveState()
	{
		super.saveState();
		cancelCheck();
	}

	@Override
	public void loadState()
	{
		super.loadState();

		if (m_camera != null)
		{
			startVideo();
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

	@Override
	public void refresh()
	{
		startVideo();
	}

	/**
	 * Starts the stream for the current video time (live when there is none).
	 */
	private void startVideo()
	{
		cancelCheck();
		if (m_camera == null || getVideoUrlProvider() == null)
		{
			return;
		}

		final IHistoricalSource source = getHistoricalSource();
		if (source == null)
		{
			m_speedIndex = 6;
		}

		Log.d("Symphony", "CameraControllerH264::startVideo() - " + (source == null ? "live" : source.toString()) + " at speed " + getPlaybackSpeed());
		m_paused = false;
		m_playingSource = source;
		m_checkAttempts = 0;

		final CameraActivityH264 activity = getActivity();
		activity.clearError();
		activity.setVideo(source);
		checkVideoServer();
	}

	private void checkVideoServer()
	{
		final InetSocketAddress address = getVideoUrlProvider().getVideoServerSocketAddress();

		++m_checkAttempts;
		if (address == null || address.getAddress() == null)
		{
			onNetworkTaskComplete(Boolean.toString(false));
			return;
		}

		m_checkTask = new NetworkTask(this);
		m_checkTask.execute(NetworkTask.IsReachable, address.getAddress().getHostAddress(), Integer.toString(address.getPort()),
				Integer.toString(getSettings().getServerTimeout() * 1000));
	}

	private void cancelCheck()
	{
		m_handler.removeCallbacks(m_startPlayer);
		if (m_checkTask != null)
		{
			m_checkTask.cancel(true);
			m_checkTask = null;
		}
	}

	@Override
	public void onNetworkTaskComplete(String result)
	{
		m_checkTask = null;
		final boolean reachable = Boolean.parseBoolean(result);
		final IServerIpTypePicker picker = getConnectionManager().getServerIpTypePicker();

		if (picker != null)
		{
			picker.setLastIpTypeWorks(reachable);
		}

		if (reachable)
		{
			m_surfaceWaits = 0;
			m_startPlayer.run();
		}
		else if (m_checkAttempts < 2 && picker != null)
		{
			checkVideoServer();
		}
		else
		{
			Log.d("Symphony", "CameraControllerH264::onNetworkTaskComplete() - The video server cannot be reached.");
			getActivity().setError(getResources().getString(R.string.videoServerUnreachable));
		}
	}

	/**
	 * Keeps the time the recorded stream has reached as the video time, so that it goes on from
	 * there.
	 */
	private void keepPosition()
	{
		if (m_playingSource == null || isLive())
		{
			return;
		}

		final ISymphonyApplication application = getApplication();
		final long played = getActivity().getVideoTime();
		application.popVideoTime();
		application.pushVideoTime(new HistoricalSource(m_playingSource.toDateTime().plus(played)));
		m_playingSource = null;
	}

	@Override
	protected void pauseVideo()
	{
		cancelCheck();
		keepPosition();
		m_paused = true;
		getActivity().pauseVideo();
	}

	@Override
	public void handlePlayPause()
	{
		super.handlePlayPause();

		if (m_paused)
		{
			startVideo();
		}
		else
		{
			pauseVideo();
			getActivity().showPaused();
		}
	}

	@Override
	public void handleSpeedChange()
	{
		if (m_paused)
		{
			startVideo();
		}
		else
		{
			getActivity().setSpeed(getPlaybackSpeed());
		}
	}

	@Override
	public void handleDirectionChange()
	{
		// The stream runs one way only, so a new one starts from the time reached.
		keepPosition();
		startVideo();
	}

	@Override
	public void handleToggleMute()
	{
		getActivity().toggleMute();
	}
}
