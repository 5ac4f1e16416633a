package com.renratia.mobile.symphony.tasks.handlers;

/**
 * An interface for handle the subscription update
 */
public interface IUpdateSubscriptionTaskHandler {
    /**
     * subscription update successfully
     */
    public void onUpdateSuccess(String response);

    /**
     * subscription update failed
     */
    public void onUpdateFailed();
}
