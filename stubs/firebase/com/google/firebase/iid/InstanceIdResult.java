// Stand-in for Firebase's InstanceIdResult: holds the id made by the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

public class InstanceIdResult
{
	private final String m_token;

	InstanceIdResult(String token)
	{
		m_token = token;
	}

	public String getToken()
	{
		return m_token;
	}
}
