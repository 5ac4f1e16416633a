/*
 * Deletes the notification subscription for a server connection in the background via
 * SubscriptionProxy and reports the outcome to a handler on the UI thread. Success is passed on as
 * onUpdateSuccess with an empty id, so this task shares a handler type with subscription updates.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;

import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.server.impl.SubscriptionProxy;
import com.renratia.mobile.symphony.tasks.handlers.IUpdateSubscriptionTaskHandler;

/**
 * Task to delete a notification subscription.
 */

public class UnsubscribeTask extends AsyncTask<IServerConnection, Void, Boolean> {
    private IUpdateSubscriptionTaskHandler m_handler = null;

    public UnsubscribeTask(IUpdateSubscriptionTaskHandler handler) {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (!success) {
            fireFail();
        }
        else {
            fireSuccess();
        }
    }

    private synchronized void fireSuccess() {
        if(m_handler != null) {
            m_handler.onUpdateSuccess("");
        }
    }

    private synchronized void fireFail() {
        if(m_handler != null) {
            m_handler.onUpdateFailed();
        }
    }

    @Override
    protected Boolean doInBackground(IServerConnection... params) {
        // Only the first connection passed to execute is used.
        return SubscriptionProxy.deleteSubscription(params[0]);
    }
}
