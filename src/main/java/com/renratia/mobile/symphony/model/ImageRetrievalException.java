/*
 * Checked exception with only a message; base of ImageNotModifiedException.
 */
package com.renratia.mobile.symphony.model;

public class ImageRetrievalException extends Exception
{
	public ImageRetrievalException(String message)
	{
		super(message);
	}
}
