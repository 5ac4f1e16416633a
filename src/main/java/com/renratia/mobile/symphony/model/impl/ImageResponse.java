package com.renratia.mobile.symphony.model.impl;

import java.io.InputStream;

/** An image body from the server with its ETag. */
public class ImageResponse
{
	private final InputStream m_stream;
	private final String m_eTag;

	public ImageResponse(InputStream stream, String eTag)
	{
		m_stream = stream;
		m_eTag = eTag == null ? "" : eTag;
	}

	public InputStream getStream()
	{
		return m_stream;
	}

	public String getETag()
	{
		return m_eTag;
	}
}
