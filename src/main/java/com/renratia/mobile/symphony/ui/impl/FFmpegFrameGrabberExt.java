/*
 * Extends FFmpegFrameGrabber so that the base release runs at most once; later calls only log and
 * return.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.util.Log;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class FFmpegFrameGrabberExt extends FFmpegFrameGrabber
{
    private volatile boolean _hasBeenReleased = false;

    public FFmpegFrameGrabberExt (String filename)
    {
        super(filename);
    }

    @Override
    public void release() throws FrameGrabber.Exception
    {
        if(_hasBeenReleased)
        {
            Log.i("Symphony", "FFmpegFrameGrabberExt. Has already been released, return.");
            return;
        }
        // The flag is set before the base release, so if that release throws, later calls still
        // will not retry it.
        _hasBeenReleased = true;
        super.release();
    }
}
