package com.renratia.mobile.symphony.tasks.handlers;

import java.util.ArrayList;

/**
 * Results of a task that fetches a list of items from the server.
 */
public interface ISymphonyItemListTaskHandler<T> {
    public void onSuccess(ArrayList<T> items);

    public void onFailed();
}
