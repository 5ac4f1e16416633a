package com.renratia.mobile.symphony.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.tasks.AlarmsListTask;
import com.renratia.mobile.symphony.tasks.ConnectTask;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.IListController;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Instant;

/**
 * Polls the server for alarms and posts a notification for new ones. m_isRunning blocks
 * overlapping runs until jobFinished is called.
 */
public class AlarmService extends JobService implements IListController<IAlarm>, IConnectionTaskHandler {
  private boolean m_isRunning = false;
  private JobParameters m_jobParameters;

  /**
   * Requests a poll for any new alarms.
   *
   * @param jobParameters Parameters for this job
   */
  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    // Flag is used to control only one instance of the service runs at a time.
    // This is not thread safe, should only ever be called from OS.
    if (m_isRunning) {
      // Returning false tells the scheduler this job has no work in progress.
      return false;
    }

    m_jobParameters = jobParameters;
    ISymphonyApplication application = (ISymphonyApplication) getApplication();
    IConnectionManager connectionManager = application.getConnectionManager();
    ISettingsManager settings = application.getSettingsManager();

    // Is app configured to get a notification for this network type?
    boolean runService =  settings.getAlarmsNotify().equals(SymphonyConstants.SETTING_ALARMS_NOTIFY_ALWAYS);
    if (!runService && settings.getAlarmsNotify().equals(SymphonyConstants.SETTING_ALARMS_NOTIFY_WIFI)) {
      runService = application.isWifi();
    }

    // Any setting other than "Always", or "WiFiOnly" while off Wi-Fi, disables polling.
    if (!runService ) {
      m_isRunning = false;
      return false;
    }

    // Are we already connected?
    if (connectionManager.isConnected()) {
      // The flag is set before the asynchronous fetch starts, so another onStartJob during the
      // fetch returns false.
      m_isRunning = true; // Set flag to ensure we only process one job at a time.
      AlarmsListTask alarmsListTask = new AlarmsListTask(new SymphonyItemListTaskHandler<>(this), application.getServerTimeZone());
      // Limit the range of alarms to those after last alarm time
      Instant lastAlarmTime = application.getLastAlarmTime();
      // With no stored time, the full alarm list is fetched.
      if (lastAlarmTime != null) {
        alarmsListTask.setLastUpdateTime(lastAlarmTime);
      }
      alarmsListTask.execute(application.getConnectionManager());
      // Returning true keeps the job alive until a handler calls jobFinished.
      return true;
    }

    // If not connected but there is a currentConnection, connect to that.
    // If no current connection and there is a default, set that as current.
    // If no default and only one connection, set that as current and connect.
    if (connectionManager.getCurrentConnection() == null) {
      // A default connection takes priority. A single existing connection is used only when there
      // is exactly one.
      if (connectionManager.hasDefaultConnection()) {
        connectionManager.setCurrentConnection(connectionManager.getDefaultConnection());
      }
      else if (connectionManager.hasExistingConnections() && connectionManager.getExistingConnections().size() == 1) {
        connectionManager.setCurrentConnection(connectionManager.getExistingConnections().get(0));
      }
    }

    // If current connection is set, connect to it to the current server.
    if (connectionManager.getCurrentConnection() != null) {
      m_isRunning = true;
      new ConnectTask(this).execute(connectionManager);
      return true;
    }

    // There is no connection to use, so the job ends without doing any work.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    // Returning true asks the scheduler to run the job again after the system stops it.
    return true; // Reschedule this job when the system stops it.
  }

  @Override
  public void handleListFailure() {
     m_isRunning = false;
    jobFinished(m_jobParameters, false);
  }

  /**
   * Returns the time of the newest alarm recieved by the app from the server. If no alarms returns Instant.EPOCH.
   * @param alarms List of possible alarms
   * @return Time of newest alarm, or Instant.EPOCH
   */
  private Instant getLastAlarmTime(ArrayList<IAlarm> alarms) {
    // An empty list yields Instant.EPOCH.
    if (alarms.size() == 0) { // Ensure we have alarms in the list, return Epoch if not.
      return Instant.EPOCH;
    }
    DateTime newestAlarmTime = null;
    // When dates are equal, the earlier entry is kept.
    for (IAlarm alarm : alarms) {
      if (newestAlarmTime == null) {
        newestAlarmTime = alarm.getDate();
      }
      else if (newestAlarmTime.isBefore(alarm.getDate())) {
        newestAlarmTime = alarm.getDate();
      }
    }

    return newestAlarmTime.toInstant();
  }

  @Override
  public void handleListSuccess(ArrayList<IAlarm> alarms) {
    ISymphonyApplication app = (ISymphonyApplication)getApplication();
    // An empty result leaves the stored last alarm time unchanged.
    if (alarms.size() != 0) {
      app.setLastAlarmTime(getLastAlarmTime(alarms));

      // Add new alarms to store.
      boolean has_alarms_up_to_this_point = app.hasAlarms();
      IAlarm first_new_alarm = null;
      for (IAlarm alarm : alarms) {
        if (first_new_alarm == null && app.getAlarmById(alarm.getId()) == null) {
          first_new_alarm = alarm;
        }
      }
      // hasAlarms is read before adding, so the first batch loaded into an empty store caches
      // alarms without notifying.
      int new_alarms = app.addOrUpdateAlarms(alarms);
      // Abort sending notification if this is first batch of cached alarms or there are no new alarms.
      if (has_alarms_up_to_this_point && new_alarms > 0) {
        // Only one notification is sent per batch. It names the first new alarm in the returned list.
        Bundle bundle = new Bundle();
        bundle.putString(SymphonyConstants.ALARM_ID, first_new_alarm.getId());
        AlarmNotificationService.sendNotification(bundle, app.getConnectionManager().getCurrentConnection().getCachedHostName() + ": " + first_new_alarm.getName());
      }
    }

    m_isRunning = false; // Clear running flag
    jobFinished(m_jobParameters, false);
  }

  @Override
  public void onSuccess() {
    // On success we request the alarms for this connection.
    ISymphonyApplication application = (ISymphonyApplication) getApplication();
    // This path runs after a fresh connect and fetches without a last-alarm-time limit.
    AlarmsListTask  alarmsListTask = new AlarmsListTask(new SymphonyItemListTaskHandler<>(this), application.getServerTimeZone());
    alarmsListTask.execute(application.getConnectionManager());
  }

  @Override
  public void onFailed() {
    m_isRunning = false; // Clear running flag
    jobFinished(m_jobParameters, false);}
}
