package com.renratia.mobile.symphony.server.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextUtils
{
	/** The password as the video proxy expects it: Base64 (no wrap) of its UTF-8 bytes. */
	public static String encodePassword(String password)
	{
		return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
