package com.renratia.mobile.symphony.model;

public interface IRule extends ISymphonyItem
{
	boolean isEnabled();
	boolean canChange();
	/** Throws IllegalAccessException for a rule that cannot change. */
	void setState(boolean enabled) throws IllegalAccessException;
}
