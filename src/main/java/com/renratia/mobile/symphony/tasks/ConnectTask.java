package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;

// Task to connect and log in to the current connection's server. The task itself is the cancel
// handler, so cancel(true) stops the login; a cancelled task reports nothing.
public class ConnectTask extends AsyncTask<IConnectionManager, Void, Boolean> implements ICancelledTaskHandler {
    private IConnectionTaskHandler m_handler = null;

    public ConnectTask(IConnectionTaskHandler handler) {
        m_handler = handler;
    }

    @Override
    protected Boolean doInBackground(IConnectionManager... params) {
        boolean result = params[0].connect(this);
        Log.d("Symphony", "ConnectTask::doInBackground() - connect " + (result ? "succeeded." : "failed."));
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (m_handler == null) {
            return;
        }
        if (result) {
            m_handler.onSuccess();
        }
        else {
            m_handler.onFailed();
        }
    }
}
