package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.tasks.handlers.IIPLookupTaskHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

// Task to find the host name of a server address. An address that cannot be resolved is given
// back as it is.
public class IPLookupTask extends AsyncTask<String, Void, String> {
    private IIPLookupTaskHandler m_handler = null;

    public IPLookupTask(IIPLookupTaskHandler handler) {
        m_handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        String address = params[0];
        try {
            return InetAddress.getByName(address).getHostName();
        } catch (UnknownHostException e) {
            Log.d("Symphony", "IPLookupTask::doInBackground() - cannot resolve " + address);
        } catch (SecurityException e) {
            Log.d("Symphony", "IPLookupTask::doInBackground() - lookup not allowed for " + address);
        }
        return address;
    }

    @Override
    protected void onPostExecute(String name) {
        if (m_handler != null) {
            m_handler.onSuccess(name);
        }
    }
}
