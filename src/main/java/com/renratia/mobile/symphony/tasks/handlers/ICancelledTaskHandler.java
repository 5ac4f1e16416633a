package com.renratia.mobile.symphony.tasks.handlers;

/**
 * Lets long running work check whether the task that started it has been cancelled.
 */
public interface ICancelledTaskHandler {
    boolean isCancelled();
}
