package com.renratia.mobile.symphony.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("Symphony", "AlarmReceiver::onReceive() - Updating alarms; Starting service");

    // Schedule the alarm service job in the background.
    ComponentName jobService = new ComponentName(context, AlarmService.class);
    // Job id 0 is fixed, so scheduling again replaces any pending job with the same id.
    JobInfo jobInfo = new JobInfo.Builder(0, jobService)
            .setOverrideDeadline(0) // Dont delay running the job.
            .build();

    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    jobScheduler.schedule(jobInfo);

    // On API 23+ schedule the next alarms poll request in one minute, allowed to run while the device is idle.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FLAG_CANCEL_CURRENT drops the previous poll intent, so only one repeat alarm exists. The
      // receiver reschedules itself every minute. Below API 23 no next alarm is set.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      // 60000 ms is one minute from now. The system may still defer idle alarms.
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, new Date().getTime() + 60000, pendingIntent);
    }
  }
}
