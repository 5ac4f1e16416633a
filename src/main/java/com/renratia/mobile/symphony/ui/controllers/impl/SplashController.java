package com.renratia.mobile.symphony.ui.controllers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.threads.SplashLoadingThread;
import com.renratia.mobile.symphony.ui.activities.SplashActivity;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

/**
 * Controller for the Splash Screen activity
 */
public class SplashController extends SymphonyControllerBase<SplashActivity> {
    /**
     * Thread that handles automatic display duration and loading
     */
    private SplashLoadingThread m_splashThread;

    /**
     * Constructor
     *
     * @param activity
     */
    public SplashController(SplashActivity activity) {
        super(activity);
        Log.d("Symphony", "SplashController::SplashController() - Initialization complete.");
    }

    /**
     * Saves state
     */
    @Override
    public void saveState() {
        Log.d("Symphony", "SplashController::saveState() - Saving state.");

        // Stop the splash screen
        stopSplashScreen();
    }

    /**
     * Loads state
     */
    @Override
    public void loadState() {
        Log.d("Symphony", "SplashController::loadState() - Loading state.");

        // Update version user interface element
        getActivity().updateVersion();

        // Retrieve the connection manager
        getApplication().getConnectionManager();

        // Initialize the splash screen
        setupSplashThread();
    }

    /**
     * Stops the splash screen regardless of how long it should have been shown
     */
    private void stopSplashScreen() {
        // Check if our loading thread has been set up
        if (m_splashThread != null) {
            // Close the thread
            synchronized (m_splashThread) {
                // Notify the thread that it needs to quit
                m_splashThread.setCloseFlag();
                m_splashThread.notifyAll();
            }
        }

        // Log this phase
        Log.d("Symphony", "SplashController::stopSplashScreen() - Aborting splash screen.");
    }

    /**
     * Starts the splash loading thread
     */
    private void setupSplashThread() {
        // Create and start a new thread for the splash screen
        m_splashThread = new SplashLoadingThread(this);
        m_splashThread.start();
    }
}
