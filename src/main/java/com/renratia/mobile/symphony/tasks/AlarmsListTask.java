/*
 * Fetches an alarm list in the background through the connection manager passed to execute, then
 * reports the list or a failure to a handler on the UI thread. The caller gives either a
 * historical source or a time zone for a live "now" source. Before execute, the caller may call
 * setLastUpdateTime to ask only for alarms after that instant.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;

import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

// Task to get the alarms from the given timezone.
public class AlarmsListTask extends AsyncTask<IConnectionManager, Void, ArrayList<IAlarm>> {
    private ISymphonyItemListTaskHandler<IAlarm> m_handler = null;
    private IHistoricalSource m_when = null;
    /**
     * Stays null unless setLastUpdateTime is called; null selects the full-list query in
     * doInBackground, any value selects the from-time query.
     */
    private Instant m_lastUpdated = null;

    public AlarmsListTask(ISymphonyItemListTaskHandler<IAlarm> handler, IHistoricalSource when) {
        m_handler = handler;
        m_when = when;
    }

    // Constructor for live data which uses 'now'.
    public AlarmsListTask(ISymphonyItemListTaskHandler<IAlarm> handler,  DateTimeZone dt) {
        this(handler, HistoricalSource.now(dt));
    }

    @Override
    protected void onPostExecute(ArrayList<IAlarm> items)
    {
        // A null list means the manager call failed and becomes onFailed, while an empty but
        // non-null list still goes to onSuccess.
        if (items == null) {
            fireFail();
        }
        else {
            fireSuccess(items);
        }
    }

    private synchronized void fireSuccess(ArrayList<IAlarm> items) {
        if(m_handler != null) {
            m_handler.onSuccess(items);
        }
    }

    private synchronized void fireFail() {
        if(m_handler != null) {
            m_handler.onFailed();
        }
    }

    @Override
    protected ArrayList<IAlarm> doInBackground(IConnectionManager... params) {
        ArrayList<IAlarm> newAlarms;

        // Only the first manager passed to execute is used.
        IConnectionManager manager = params[0];
        if (m_lastUpdated == null) {
            newAlarms = manager.getAlarmList(m_when);
        }
        else {
            newAlarms = manager.getAlarmListFromTime(m_when, m_lastUpdated);
        }
        if (newAlarms == null) {
            Log.d("Symphony", "AlarmsTask::doInBackground() - getAlarmList failed.");
            return null;
        }

        Log.d("Symphony", "AlarmsTask::doInBackground() - getAlarmList returned: " + newAlarms.size() + " alarm(s).");

        return newAlarms;
    }

    // Set the time to limit any update to only alarms after this time.
    public void setLastUpdateTime(Instant lastUpdateTime) {
        // Null is refused, so once a time is set this task always uses getAlarmListFromTime.
        if (lastUpdateTime == null) throw new IllegalArgumentException("value");
        m_lastUpdated = lastUpdateTime;
    }
}
