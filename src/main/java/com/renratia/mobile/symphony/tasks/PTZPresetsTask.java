/*
 * Loads a camera's PTZ presets on a background thread. Back on the UI thread, it stores them on
 * the camera before calling the optional handler, so the success callback sees the camera with its
 * presets set. A null list from the connection manager counts as failure and leaves the camera
 * unchanged.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.tasks.handlers.IPTZPresetsTaskHandler;

import java.util.List;

// Task to load the PTZ presets of a camera; on success they are set on the camera.
public class PTZPresetsTask extends AsyncTask<IConnectionManager, Void, List<IPTZPreset>> {
    private IPTZPresetsTaskHandler m_handler = null;
    private ICamera m_camera = null;

    public PTZPresetsTask(ICamera camera, IPTZPresetsTaskHandler handler) {
        if (camera == null) throw new IllegalArgumentException("camera");
        m_camera = camera;
        m_handler = handler;
    }

    @Override
    protected List<IPTZPreset> doInBackground(IConnectionManager... params) {
        // Only the first connection manager passed to execute is used.
        List<IPTZPreset> presets = params[0].getPTZPresets(m_camera);
        Log.d("Symphony", "PTZPresetsTask::doInBackground() - getPTZPresets " + (presets == null ? "failed." : "returned " + presets.size() + " preset(s)."));
        return presets;
    }

    @Override
    protected void onPostExecute(List<IPTZPreset> presets) {
        if (presets == null) {
            if (m_handler != null) {
                m_handler.onLoadPTZPresetsFailed();
            }
            return;
        }
        // Set on the UI thread, before the handler is told, and only for a non-null list; an empty
        // list is still stored.
        m_camera.setPTZPresets(presets);
        if (m_handler != null) {
            m_handler.onLoadPTZPresetsSuccess(m_camera);
        }
    }
}
