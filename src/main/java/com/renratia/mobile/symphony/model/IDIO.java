package com.renratia.mobile.symphony.model;

public interface IDIO extends ISymphonyItem
{
	boolean isOutput();
	boolean isEnabled();
	boolean canChange();
	/** Throws IllegalAccessException for an input. */
	void setState(boolean state) throws IllegalAccessException;
}
