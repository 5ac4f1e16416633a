package com.renratia.mobile.symphony.ui.controllers;

import java.util.ArrayList;

/**
 * A controller that receives item lists through SymphonyItemListTaskHandler.
 */
public interface IListController<T> {
    void handleListSuccess(ArrayList<T> items);

    void handleListFailure();
}
