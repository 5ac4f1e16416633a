/*
 * Runs on the Timer's thread and only posts to the main looper, so updateImages always runs on the
 * UI thread after whatever is already queued there.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.Handler;
import android.os.Looper;

import com.renratia.mobile.symphony.ui.controllers.IUpdateImageController;

import java.util.TimerTask;

// Timer task that asks a controller, on the UI thread, to reload its images.
public class UpdateImageTask extends TimerTask {
    private final IUpdateImageController m_controller;
    /**
     * Bound to the main looper rather than the creating thread's, so the task can be constructed
     * on any thread.
     */
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper());

    public UpdateImageTask(IUpdateImageController controller) {
        if (controller == null) throw new IllegalArgumentException("controller");
        m_controller = controller;
    }

    @Override
    public void run() {
        m_uiHandler.post(new Runnable() {
            @Override
            public void run() {
                m_controller.updateImages();
            }
        });
    }
}
