// Stand-in for Firebase's messaging service: a plain Service. Delivering a push message is the
// host's part: a run or test hands onMessageReceived a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
	public abstract void onMessageReceived(RemoteMessage remoteMessage);

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
