/*
 * Digital input or output point filled from the server's JSON by gson through the SerializedName
 * fields. Its state can be changed locally only when it is an output the server allows to change.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

public class Dio extends SymphonyItem implements IDIO
{
	@SerializedName("Type")
	private String m_type;
	@SerializedName("State")
	private boolean m_state;
	@SerializedName("CanChange")
	private Boolean m_canChange;

	public Dio(String id, String name, String link, String thumbnailLink, String type, boolean state)
	{
		super(id, name, link, thumbnailLink);
		m_type = type;
		m_state = state;
	}

	@Override
	public boolean isOutput()
	{
		// Any other Type, including null, counts as an input; case is ignored.
		return "Output".equalsIgnoreCase(m_type);
	}

	@Override
	public boolean isEnabled()
	{
		return m_state;
	}

	/** Absent from the server's JSON means it can change. */
	@Override
	public boolean canChange()
	{
		return m_canChange == null || m_canChange;
	}

	@Override
	public void setState(boolean state) throws IllegalAccessException
	{
		// Checked before the assignment, so a rejected call leaves m_state as it was.
		if (!isOutput() || !canChange())
			throw new IllegalAccessException("DIO " + getId() + " is read-only");
		m_state = state;
	}

	@Override
	public int compareTo(ISymphonyItem other)
	{
		// A null other sorts first.
		return other == null ? 1 : getName().compareToIgnoreCase(other.getName());
	}
}
