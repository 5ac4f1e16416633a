/*
 * Turns the scroll-state callbacks of a list or grid into two controller calls. scrollStarting
 * fires when scrolling leaves idle, and scrollStop fires on every return to idle.
 */
package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.widget.AbsListView;

import com.renratia.mobile.symphony.ui.controllers.IScrollController;

/**
 * Tells a controller when a list or grid starts scrolling and when it comes to rest.
 */
public class ImageScrollHandler implements AbsListView.OnScrollListener {
    private IScrollController m_controller;
    /**
     * Previous scroll state; starting at idle makes the first scroll count as starting.
     */
    private int m_state = SCROLL_STATE_IDLE;

    public ImageScrollHandler(IScrollController controller) {
        if (controller == null) throw new IllegalArgumentException("controller");
        m_controller = controller;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            m_controller.scrollStop();
        }
        else if (m_state == SCROLL_STATE_IDLE) {
            m_controller.scrollStarting();
        }
        m_state = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
