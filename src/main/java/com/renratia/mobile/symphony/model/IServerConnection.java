/*
 * Describes one saved server connection: address, port, description, credentials and push
 * registration, with setters for the editable values, flags for new and default entries, and a
 * cached host name.
 */
package com.renratia.mobile.symphony.model;

public interface IServerConnection
{
	int getServerId();
	
	String getServerAddress();
	int getServerPort();
	String getServerDescription();
	
	String getPassword();
	String getUserName();
	String getPushRegistration();
	boolean isNew();
	boolean isDefault();
	boolean useDescription();
	
	String getCachedHostName();
	
	void setServerAddress(String serverAddress);
	void setServerPort(int serverPort);
	void setServerDescription(String serverDescription);
	
	void setPassword(String password);
	void setUserName(String userName);
	void setPushRegistration(String pushRegistration);
	void setDefault(boolean clientDefault);
	
	void setCachedHostName(String cachedHostName);
}
