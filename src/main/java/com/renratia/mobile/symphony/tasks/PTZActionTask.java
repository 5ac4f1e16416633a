/*
 * Sends one PTZ request in the background through a connection manager and reports the outcome to
 * a handler on the UI thread. One constructor targets a camera with a numeric command, the other a
 * preset. Whether m_preset is set decides in doInBackground between doPTZAction and doPTZPreset.
 * Both handler callbacks receive m_ptzCommand.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.tasks.handlers.IPTZActionTaskHandler;

//Task to perform PTZ action using a command id or a preset.
public class PTZActionTask extends AsyncTask<IConnectionManager, Void, Boolean> {
    private IPTZActionTaskHandler m_handler = null;
    /**
     * The preset constructor leaves this at -1, so handlers see -1 for preset actions.
     */
    private int m_ptzCommand = -1;
    private ICamera m_camera = null;
    private IPTZPreset m_preset = null;

    public PTZActionTask(ICamera camera, int ptzCommand, IPTZActionTaskHandler handler) {
        m_ptzCommand = ptzCommand;
        m_handler  = handler;
        m_camera = camera;
    }

    public PTZActionTask(IPTZPreset preset,  IPTZActionTaskHandler handler) {
        m_preset = preset;
        m_handler  = handler;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // doInBackground always returns a boxed primitive boolean, so this unboxing sees true or
        // false.
        if (!result) {
            fireFail();
        }
        else {
            fireSuccess();
        }
    }

    private synchronized void fireSuccess() {
        if(m_handler != null) {
            m_handler.onPTZActionSuccess(m_ptzCommand);
        }
    }

    private synchronized void fireFail() {
        if(m_handler != null) {
            m_handler.onPTZActionFailed(m_ptzCommand);
        }
    }

    @Override
    protected Boolean doInBackground(IConnectionManager... params)  {
        IConnectionManager manager = params[0];
        boolean result = false;

        // A null preset means the camera constructor was used; with a preset, m_camera is null and
        // unused.
        if ( m_preset == null) {
            result = manager.doPTZAction(m_camera, m_ptzCommand);
        }
        else {
            result = manager.doPTZPreset(m_preset);
        }

        if ( !result) {
            Log.d("Symphony", "PTZActionTask::doInBackground() - doPTZAction/doPTZPreset failed.");
        }
        else {
            Log.d("Symphony", "PTZActionTask::doInBackground() - doPTZAction/doPTZPreset success.");
        }

        return result;
    }
}
