/*
 * Subtype of ImageRetrievalException, so a catch of the base type also catches it.
 */
package com.renratia.mobile.symphony.model;

public class ImageNotModifiedException extends ImageRetrievalException
{
	public ImageNotModifiedException(String message)
	{
		super(message);
	}
}
