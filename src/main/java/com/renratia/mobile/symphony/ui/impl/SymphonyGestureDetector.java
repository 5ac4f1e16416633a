/*
 * Turns touch gestures into controller calls. A confirmed single tap goes to onSingleTap. A fling
 * counts as a swipe only if it is long, fast and mostly horizontal, and then its direction picks
 * left or right.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renratia.mobile.symphony.ui.controllers.IGestureController;

/**
 * Gesture listener: a mostly horizontal fling to the left is a left swipe, to the right a right
 * swipe; a single tap is passed on as such.
 */
public class SymphonyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    /**
     * Distances are in pixels and the velocity is in pixels per second, as MotionEvent and onFling
     * report them.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private IGestureController m_controller;

    public SymphonyGestureDetector(IGestureController controller) {
        if (controller == null) throw new IllegalArgumentException("controller");
        m_controller = controller;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the detector go on to see the rest of the gesture.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        m_controller.onSingleTap();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The start event can be missing, and such a fling is ignored.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        // Example: dx = -150, dy = 40 and velocityX = -800 pass all three checks and give a left
        // swipe. dx = 100 fails the minimum distance. A vertical drift of 300 fails the off-path
        // check.
        if (Math.abs(e2.getY() - e1.getY()) > SWIPE_MAX_OFF_PATH
                || Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
            return false;
        }
        if (dx < 0) {
            m_controller.handleLeftSwipe();
        }
        else {
            m_controller.handleRightSwipe();
        }
        return true;
    }
}
