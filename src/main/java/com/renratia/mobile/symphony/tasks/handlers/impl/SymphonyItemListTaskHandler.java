/*
 * Forwards list-task outcomes unchanged to an IListController: the fetched items on success, a
 * bare failure call otherwise. The controller is required and fixed at construction.
 */
package com.renratia.mobile.symphony.tasks.handlers.impl;

import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.IListController;

import java.util.ArrayList;

/**
 * Passes the results of a list task on to a list controller.
 */
public class SymphonyItemListTaskHandler<T> implements ISymphonyItemListTaskHandler<T> {
    private IListController<T> m_controller;

    public SymphonyItemListTaskHandler(IListController<T> controller) {
        // Rejecting null here lets both callbacks forward without checks.
        if (controller == null) throw new IllegalArgumentException("controller");
        m_controller = controller;
    }

    @Override
    public void onSuccess(ArrayList<T> items) {
        m_controller.handleListSuccess(items);
    }

    @Override
    public void onFailed() {
        m_controller.handleListFailure();
    }
}
