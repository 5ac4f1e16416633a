package com.renratia.mobile.symphony.services;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * AlarmNotificationService is responsible for receiving messages from the firebase server and posting notifications.
 */

public class AlarmNotificationService extends FirebaseMessagingService {
    /**
     * Receives a message from the firebase server and sends a notification.
     *
     * @param remoteMessage Message that was received from the server
     * */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs for every data message while the app is in the foreground; the sender is logged
        // before the payload is checked.
        Log.d("Symphony", "AlarmNotificationService::onMessageReceived - from: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();

        // An empty data map leaves nothing to pass to the details screen, so the message is
        // dropped even if it has a notification part.
        if (data.size() == 0) { // Do we have data to display?
            Log.e("Symphony", "AlarmNotificationService::onMessageReceived - No notification data present");
            return;
        }

        StringBuilder dataLogLine = new StringBuilder();
        dataLogLine.append("AlarmNotificationService::onMessageReceived - ");

        // convert Map to bundle.
        Bundle bundle = new Bundle();
        // Every data entry is copied as a string extra, so the sender's keys become the intent
        // extras read by AlarmDetailsActivity.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
            dataLogLine.append(String.format("%s: %s, ", entry.getKey(), entry.getValue()));
        }

        Log.d("Symphony", dataLogLine.toString());

        // Do we have notification we can display?
        if (remoteMessage.getNotification() == null) {
            // A data message without a notification part has no text to show, so nothing is
            // posted.
            Log.e("Symphony", "AlarmNotificationService::onMessageReceived - Error getting notification contents");
            return;
        }

        // Send the notification.
        sendNotification(bundle, remoteMessage.getNotification().getBody());
    }

    /**
     * Create a notification.
     * Handles any notification control settings, sets up the notification click action (intent) and views of the notification.
     *
     * @param notification_data Data passed to the notification click intent
     * @param content_text    Message to display in notification
     */
    public static void sendNotification(Bundle notification_data, String content_text) {
        // Alarm details view will get started from the notification click action. Need to pass the intent data
        // to ensure correct item is shown.
        Application app = (Application) SymphonyApplication.getInstance();
        Context context = app.getApplicationContext();
        Intent intent = new Intent(context, AlarmDetailsActivity.class);
        intent.putExtras(notification_data);
        // Every notification uses request code 0, so FLAG_UPDATE_CURRENT replaces the extras of
        // the one shared pending intent with the latest alarm's data.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = app.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // With auto-cancel off, tapping the notification does not remove it; it can still be
        // swiped away because it is not ongoing.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(app.getString(R.string.app_name))
                        .setContentText(content_text)
                        .setAutoCancel(false)
                        .setContentIntent(contentIntent)
                        .setOngoing(false); // Allows user to clear notification.

        // Set sound.
        ISettingsManager settings = SymphonyApplication.getInstance().getSettingsManager();
        // With no settings manager, neither sound nor vibration is added.
        if (settings != null) {
            // The notify method is a bit mask: bit 0 adds sound and bit 1 adds vibration. For
            // example, 3 enables both and 0 enables neither.
            if ((settings.getAlarmsNotifyMethod() & SymphonyConstants.SETTING_ALARMS_NOTIFY_METHOD_SOUND) != 0) {
                notificationBuilder.setSound(defaultSoundUri);
            }
            // Set vibrate
            if ((settings.getAlarmsNotifyMethod() & SymphonyConstants.SETTING_ALARMS_NOTIFY_METHOD_VIBRATE) != 0) {
                // The first value is the delay before vibrating and the second is how long to
                // vibrate, both in milliseconds.
                notificationBuilder.setVibrate(new long[]{1000, 1000}); // Wait one second, then vibrate for one second.
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Required on Oreo and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance. From Oreo on,
            // the channel settings govern sound and vibration rather than the builder calls above.
            NotificationChannel channel = new NotificationChannel(channelId, app.getString(R.string.alarmsTitle), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Show the notification.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
