package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Results of a PTZActionTask; action is -1 for a preset.
 */
public interface IPTZActionTaskHandler {
    public void onPTZActionSuccess(int action);

    public void onPTZActionFailed(int action);
}
