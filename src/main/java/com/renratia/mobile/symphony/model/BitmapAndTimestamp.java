package com.renratia.mobile.symphony.model;

import android.graphics.Bitmap;

public class BitmapAndTimestamp
{
	private final Bitmap m_bitmap;
	private final String m_timestamp;

	public BitmapAndTimestamp(Bitmap bitmap, String timestamp)
	{
		m_bitmap = bitmap;
		m_timestamp = timestamp;
	}

	public Bitmap getBitmap()
	{
		return m_bitmap;
	}

	/** The image's ETag, to send back as lastModified for a 304 check. */
	public String getTimestamp()
	{
		return m_timestamp;
	}
}
