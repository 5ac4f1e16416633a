package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Result of a ConnectTask. On failure the reason is in ISymphonyApplication.getLastError().
 */
public interface IConnectionTaskHandler {
    public void onSuccess();

    public void onFailed();
}
