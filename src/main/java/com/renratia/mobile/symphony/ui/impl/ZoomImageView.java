/*
 * Shows a bitmap the user can pinch-zoom between 1x and 8x of its fitted size and drag while
 * zoomed, without pulling the image past its edges. onMeasure fits and centres the bitmap and
 * records the geometry (centering offsets, fitted size, scroll limits) that the touch listener and
 * ScaleListener then share through fields. Each touch goes first to the scale detector, then to an
 * optional swipe detector, then to the drag logic, and all of them update one shared Matrix
 * applied as the image matrix. A touch that moves under three pixels ends in performClick, and the
 * current zoom is exposed through getScaleFactor.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

	Context m_context;
	private Matrix m_matrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	/**
	 * DRAG is set on ACTION_DOWN and ZOOM once a pinch begins; only DRAG lets ACTION_MOVE pan the
	 * image.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
    /**
     * Used as a pixel threshold, not a mode: a touch whose total movement stays under 3 px on both
     * axes counts as a click.
     */
    static final int CLICK = 3;
	private int m_mode = NONE;

	// Remember some things for zooming
	private PointF m_last = new PointF();
	private PointF m_start = new PointF();
	/**
	 * Bounds for m_saveScale, which is measured relative to the fitted size, not the raw bitmap.
	 */
	private float m_minScale = 1f;
	private float m_maxScale = 8f;
	private float[] m_matrixValues;

	/**
	 * Half of the width and height left unused around the fitted image, i.e. the centering
	 * offsets.
	 */
	private float m_redundantXSpace, m_redundantYSpace;

	private float m_width, m_height;
	private float m_saveScale = 1f;
	/**
	 * Scroll limits: the x translation may range from -m_right to 0 and the y translation from
	 * -m_bottom to 0.
	 */
	private float m_right, m_bottom;
	/**
	 * orig values are the fitted image size at zoom 1; bm values are the raw bitmap size in
	 * pixels.
	 */
	private float m_origWidth, m_origHeight, m_bmWidth, m_bmHeight;

	ScaleGestureDetector m_scaleDetector;
    GestureDetector m_swipeDetector;
	/**
	 * Copy of m_saveScale published after each pinch; resetScaleFactor resets only this value, not
	 * the matrix.
	 */
	private float m_scaleFactor = 1f;

    public ZoomImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    public float getScaleFactor(){
    	return  m_scaleFactor;
    }

    public void resetScaleFactor(){
        m_scaleFactor = 1;
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.m_context = context;
        m_scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        m_matrix.setTranslate(1f, 1f);
        m_matrixValues = new float[9];
        setImageMatrix(m_matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first, so a pinch switches the mode to ZOOM
                // and the following moves no longer pan.
                m_scaleDetector.onTouchEvent(event);

                // if we have a gesture detector, give it a chance to process
                // the event
                if (m_swipeDetector != null)
                    m_swipeDetector.onTouchEvent(event);

                // Translation before this event, used to clamp the drag.
                m_matrix.getValues(m_matrixValues);
                float x = m_matrixValues[Matrix.MTRANS_X];
                float y = m_matrixValues[Matrix.MTRANS_Y];
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        m_last.set(event.getX(), event.getY());
                        m_start.set(m_last);
                        m_mode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (m_mode == DRAG) {
                            float deltaX = curr.x - m_last.x;
                            float deltaY = curr.y - m_last.y;
                            // Rounded image size at the current zoom, compared with the view to
                            // decide which axes may pan.
                            float scaleWidth = Math.round(m_origWidth * m_saveScale);
                            float scaleHeight = Math.round(m_origHeight * m_saveScale);

                            // An image narrower than the view cannot move sideways and one shorter
                            // than it cannot move vertically; otherwise both axes are clamped into
                            // their scroll limits.
                            if (scaleWidth < m_width) {
                                deltaX = 0;
                                // Example: y = -50 and deltaY = 80 would give 30, past 0, so
                                // deltaY becomes 50 and the top edge lands exactly at 0.
                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -m_bottom)
                                    deltaY = -(y + m_bottom);
                            } else if (scaleHeight < m_height) {
                                deltaY = 0;
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -m_right)
                                    deltaX = -(x + m_right);
                            } else {
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -m_right)
                                    deltaX = -(x + m_right);

                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -m_bottom)
                                    deltaY = -(y + m_bottom);
                            }
                            m_matrix.postTranslate(deltaX, deltaY);
                            m_last.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        m_mode = NONE;
                        // Distance is taken from the ACTION_DOWN point, not the last move, so a
                        // slow drift over several moves still cancels the click.
                        int xDiff = (int) Math.abs(curr.x - m_start.x);
                        int yDiff = (int) Math.abs(curr.y - m_start.y);
                        if (xDiff < CLICK && yDiff < CLICK)
                            performClick();
                        break;

                    // Lifting one finger of a pinch stops panning, so the remaining finger does
                    // nothing until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        m_mode = NONE;
                        break;
                }
                setImageMatrix(m_matrix);
                invalidate();
                return true; // indicate event was handled
            }
        });
    }

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			m_bmWidth = bitmap.getWidth();
			m_bmHeight = bitmap.getHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fits the whole bitmap and resets zoom to 1: a 1000x800 view with a 500x500 bitmap gives
		// scale min(2, 1.6) = 1.6, an 800x800 image, m_redundantXSpace 100 and m_redundantYSpace
		// 0.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		m_width = MeasureSpec.getSize(widthMeasureSpec);
		m_height = MeasureSpec.getSize(heightMeasureSpec);
		// Fit to screen.
		float scale;
		float scaleX = m_width / m_bmWidth;
		float scaleY = m_height / m_bmHeight;
		scale = Math.min(scaleX, scaleY);
		m_matrix.setScale(scale, scale);
		setImageMatrix(m_matrix);
		m_saveScale = 1f;

		// Center the image
		m_redundantYSpace = m_height - (scale * m_bmHeight);
		m_redundantXSpace = m_width - (scale * m_bmWidth);
		m_redundantYSpace /= 2f;
		m_redundantXSpace /= 2f;

		m_matrix.postTranslate(m_redundantXSpace, m_redundantYSpace);

		m_origWidth = m_width - 2 * m_redundantXSpace;
		m_origHeight = m_height - 2 * m_redundantYSpace;
		// Equals the fitted size times zoom minus the view size: -200 in the example at zoom 1,
		// and 1600 - 1000 = 600 at zoom 2.
		m_right = m_width * m_saveScale - m_width - (2 * m_redundantXSpace * m_saveScale);
		m_bottom = m_height * m_saveScale - m_height - (2 * m_redundantYSpace * m_saveScale);
		setImageMatrix(m_matrix);
	}

    public void setSwipeDetector(GestureDetector detector)
    {
        m_swipeDetector = detector;
    }

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
            m_mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Clamps m_saveScale to its bounds and shrinks scaleFactor so the matrix lands exactly
			// on the bound: at 7x a pinch of 1.5 would reach 10.5, so the factor becomes 8/7.
			float scaleFactor = detector.getScaleFactor();
			float origScale = m_saveScale;
            m_saveScale *= scaleFactor;
			if (m_saveScale > m_maxScale) {
                m_saveScale = m_maxScale;
				scaleFactor = m_maxScale / origScale;
			} else if (m_saveScale < m_minScale) {
                m_saveScale = m_minScale;
				scaleFactor = m_minScale / origScale;
			}

			// Scroll limits are recomputed for the new zoom before any clamping below uses them.
			m_right = m_width * m_saveScale - m_width - (2 * m_redundantXSpace * m_saveScale);
			m_bottom = m_height * m_saveScale - m_height - (2 * m_redundantYSpace * m_saveScale);

			// While the zoomed image still fits the view on either axis it scales around the view
			// centre to stay centred; once it overflows both axes it scales around the fingers'
			// focus point.
			if (m_origWidth * m_saveScale <= m_width || m_origHeight * m_saveScale <= m_height) {
                m_matrix.postScale(scaleFactor, scaleFactor, m_width / 2, m_height / 2);

				// Only shrinking can expose a gap at an edge, so translation is pulled back into
				// range only when scaleFactor is below 1.
				if (scaleFactor < 1) {
                    m_matrix.getValues(m_matrixValues);
					float x = m_matrixValues[Matrix.MTRANS_X];
					float y = m_matrixValues[Matrix.MTRANS_Y];
					if (scaleFactor < 1) {
						// When the width still fits, only the vertical position needs clamping;
						// otherwise only the horizontal one.
						if (Math.round(m_origWidth * m_saveScale) < m_width) {
							if (y < -m_bottom)
                                m_matrix.postTranslate(0, -(y + m_bottom));
							else if (y > 0)
                                m_matrix.postTranslate(0, -y);
						} else {
							if (x < -m_right)
                                m_matrix.postTranslate(-(x + m_right), 0);
							else if (x > 0)
                                m_matrix.postTranslate(-x, 0);
						}
					}
				}
			} else {
                m_matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

                m_matrix.getValues(m_matrixValues);
				float x = m_matrixValues[Matrix.MTRANS_X];
				float y = m_matrixValues[Matrix.MTRANS_Y];

				if (scaleFactor < 1) {
					// Both axes overflow here, so each is pulled back into its range
					// independently.
					if (x < -m_right)
                        m_matrix.postTranslate(-(x + m_right), 0);
					else if (x > 0)
                        m_matrix.postTranslate(-x, 0);
					if (y < -m_bottom)
                        m_matrix.postTranslate(0, -(y + m_bottom));
					else if (y > 0)
                        m_matrix.postTranslate(0, -y);
				}
			}
            m_scaleFactor = m_saveScale;
			return true;
		}
	}
}
