/*
 * An alarm extended with acknowledgement state, user and date, an editable comment and an
 * ack-clicked flag; AlarmRepository reads and saves it.
 */
package com.renratia.mobile.symphony.model;

import org.joda.time.DateTime;

public interface IDetailedAlarm extends IAlarm
{
	int getState();
	String getStateAsString();
	void setState(int state);
	void setState(String state);
	String getAckDateString();
	DateTime getAckDate();
	String getAckUserName();
	String getComment();
	void setComment(String comment);
	boolean isAckClicked();
	void setAckClicked(boolean isAckClicked);
}
