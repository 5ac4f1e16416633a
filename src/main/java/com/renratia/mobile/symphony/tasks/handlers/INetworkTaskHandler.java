package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Result of a NetworkTask: "true" or "false" for the reachability check.
 */
public interface INetworkTaskHandler {
    public void onNetworkTaskComplete(String result);
}
