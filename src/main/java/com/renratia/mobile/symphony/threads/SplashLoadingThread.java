package com.renratia.mobile.symphony.threads;

import android.util.Log;

import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.ui.controllers.impl.SplashController;

/**
 * Prunes the image cache, shows the splash for SPLASH_TIME_MS unless closed first, then moves on to
 * the connect screen. A closed thread ends without switching; the controller starts a new one when
 * the splash resumes.
 */
public class SplashLoadingThread extends Thread
{
	private static final long SPLASH_TIME_MS = 2000;

	private final SplashController m_controller;
	private volatile boolean m_close = false;

	public SplashLoadingThread(SplashController controller)
	{
		m_controller = controller;
	}

	public synchronized void setCloseFlag()
	{
		m_close = true;
	}

	@Override
	public void run()
	{
		ImageCache cache = ImageCache.getInstance();
		if (cache != null)
			cache.clear();

		synchronized (this)
		{
			long end = System.currentTimeMillis() + SPLASH_TIME_MS;
			try
			{
				for (long left = SPLASH_TIME_MS; !m_close && left > 0; left = end - System.currentTimeMillis())
					wait(left);
			}
			catch (InterruptedException e)
			{
				m_close = true;
			}
			if (m_close)
			{
				Log.d("Symphony", "SplashLoadingThread::run() - Closed before the splash time ended.");
				return;
			}
		}

		m_controller.getActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				if (!m_close && !m_controller.getActivity().isFinishing())
					m_controller.switchToConnectScreen();
			}
		});
	}
}
