package com.renratia.mobile.symphony.ui.controllers;

/**
 * Receives the gestures found by SymphonyGestureDetector / TouchHandler.
 */
public interface IGestureController {
    void handleLeftSwipe();

    void handleRightSwipe();

    void onSingleTap();
}
