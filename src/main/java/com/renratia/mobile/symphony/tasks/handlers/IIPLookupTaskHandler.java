package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Receives the server name found by an IPLookupTask.
 */
public interface IIPLookupTaskHandler {
    public void onSuccess(String serverName);
}
