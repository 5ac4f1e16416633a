package com.renratia.mobile.symphony.model;

/** An invalid argument whose message is a string resource. */
public class SymphonyIllegalArgumentException extends IllegalArgumentException
{
	private final int m_resourceId;

	public SymphonyIllegalArgumentException(int resourceId)
	{
		super("resource " + resourceId);
		m_resourceId = resourceId;
	}

	public int GetResourceId()
	{
		return m_resourceId;
	}
}
