package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renratia.mobile.symphony.ui.controllers.IGestureController;
import com.renratia.mobile.symphony.ui.impl.SymphonyGestureDetector;

/**
 * Touch listener that turns swipes and taps on a view into gesture controller calls. Touches with
 * more than one finger (pinch zoom) are never taken for a swipe.
 */
public class TouchHandler implements View.OnTouchListener {
    private final SymphonyGestureDetector m_listener;
    private GestureDetector m_detector = null;
    private boolean m_multiTouch = false;

    public TouchHandler(IGestureController controller) {
        m_listener = new SymphonyGestureDetector(controller);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (m_detector == null) {
            m_detector = new GestureDetector(v.getContext(), m_listener);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            m_multiTouch = false;
        }
        else if (event.getPointerCount() > 1 && !m_multiTouch) {
            // A second finger: end the gesture so that the detector reports no fling or tap.
            m_multiTouch = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            m_detector.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!m_multiTouch) {
            m_detector.onTouchEvent(event);
        }
        return true;
    }
}
