package com.renratia.mobile.symphony.ui.controllers;

/**
 * A controller told by ImageScrollHandler when a list starts and stops scrolling.
 */
public interface IScrollController {
    void scrollStarting();

    void scrollStop();
}
