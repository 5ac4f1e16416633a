/*
 * Read side of a downloaded alarm: its date, viewed flag, camera id, change permission and server
 * links.
 */
package com.renratia.mobile.symphony.model;

import org.joda.time.DateTime;

public interface IAlarm extends ISymphonyItem
{
	String getDateString();
	DateTime getDate();
	boolean isViewed();
	String getAckLink();
	String getCommentLink();
	String getViewLink();
	String getCameraId();
	boolean canChange();
}
