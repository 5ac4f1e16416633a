// Stand-in for Google's Firebase instance id, which needs Google Play services and Google's servers.
// The id is made on the device once per process and kept; the Task comes from play-services-tasks.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();
	private final String m_id = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance()
	{
		return s_instance;
	}

	public Task<InstanceIdResult> getInstanceId()
	{
		return Tasks.forResult(new InstanceIdResult(m_id));
	}
}
