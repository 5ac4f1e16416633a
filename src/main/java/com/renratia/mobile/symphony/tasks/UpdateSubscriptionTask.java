/*
 * Asks the connection manager, off the UI thread, to update the notification subscription and
 * hands the resulting id to a handler on the UI thread. A null id from updateSubscription is
 * reported as onUpdateFailed, and any non-null id, even an empty one, goes to onUpdateSuccess.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.tasks.handlers.IUpdateSubscriptionTaskHandler;

// Task to update the subscription for notifications through the connection manager.
public class UpdateSubscriptionTask extends AsyncTask<IConnectionManager, Void, String> {
    private IUpdateSubscriptionTaskHandler m_handler = null;

    public UpdateSubscriptionTask(IUpdateSubscriptionTaskHandler handler) {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(String id)
    {
        if (id == null) {
            fireFail();
        }
        else {
            fireSuccess(id);
        }
    }

    private synchronized void fireSuccess(String id) {
        if(m_handler != null) {
            m_handler.onUpdateSuccess(id);
        }
    }

    private synchronized void fireFail() {
        if(m_handler != null) {
            m_handler.onUpdateFailed();
        }
    }

    @Override
    protected String doInBackground(IConnectionManager... params) {
        // Only the first manager passed to execute is used.
        IConnectionManager manager = params[0];
        Log.d("Symphony", "UpdateSubscriptionTask::doInBackground() - Updating subscription.");
        return manager.updateSubscription();
    }
}
