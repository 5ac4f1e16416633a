/*
 * Server rule with an enabled flag, filled by gson through the SerializedName fields; the flag can
 * be set locally unless the server marked the rule unchangeable.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

public class Rule extends SymphonyItem implements IRule
{
	@SerializedName("Enabled")
	private boolean m_enabled;
	@SerializedName("CanChange")
	private Boolean m_canChange;

	public Rule(String id, String name, String link, String thumbnailLink, boolean enabled)
	{
		super(id, name, link, thumbnailLink);
		m_enabled = enabled;
	}

	@Override
	public boolean isEnabled()
	{
		return m_enabled;
	}

	/** Absent from the server's JSON means it can change. */
	@Override
	public boolean canChange()
	{
		return m_canChange == null || m_canChange;
	}

	@Override
	public void setState(boolean enabled) throws IllegalAccessException
	{
		// Unlike Dio there is no input or output test; only CanChange false rejects the call,
		// leaving m_enabled untouched.
		if (!canChange())
			throw new IllegalAccessException("Rule " + getId() + " is read-only");
		m_enabled = enabled;
	}

	@Override
	public int compareTo(ISymphonyItem other)
	{
		// Name order ignoring case; a null other sorts first.
		return other == null ? 1 : getName().compareToIgnoreCase(other.getName());
	}
}
