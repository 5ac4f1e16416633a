/*
 * A background thread opens a video source with a JavaCV frame grabber, resizes each frame with
 * OpenCV into a bitmap drawn on a SurfaceView, and can play float audio samples through an
 * AudioTrack. Callers set the source and listeners, call prepareAsync, which opens the stream,
 * grabs a first frame and fires onPrepared, then start, which releases the waiting thread; stop
 * ends the loop. The UI thread, video thread, render executor and watchdog timer share the image
 * rectangle, zoom and surface size through volatile fields and change flags. Pinch and drag zoom
 * and pan that rectangle; after playback a clone of the last frame is redrawn for them.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

public class FFmpegJavaCvPlayer implements SurfaceHolder.Callback {

    /**
     * Upper bound on width times height of the scaled image rectangle; a zoom or resize that would
     * exceed it is not applied. For example, a 16:9 video on a 1920x1080 surface at zoom 2.5 gives
     * 4800x2700 = 12,960,000, so that zoom is refused.
     */
    private static final long MAX_IMAGE_AREA_SIZE = 11000000;
    /**
     * Used by updatePlaybackPositions: a jump of more than 8 s between consecutive video frame
     * timestamps, forward or backward, starts a new position segment.
     */
    private static final long MAX_FRAME_INTERVAL_US = 8000000; //8s; // if frames timestamp differs by this from it means the video ended or not started
    /**
     * Handed to the grabber as the "stimeout" option, converted to a string, so it is in
     * microseconds.
     */
    private static final int CONNECT_TIMEOUT_US = 8000000; // 8s
    private static final long US_TO_MS = 1000;
    private static final long NANO_TO_MS = 1000000;
    private static final long NANO_TO_SECONDS = 1000000000;

    private String m_videoPath = "";
    private Activity m_activity;
    private SurfaceView m_surfaceView;
    private SurfaceHolder m_surfaceHolder;
    private AudioTrack m_audioTrack;
    private int m_surfaceWidth;
    private int m_surfaceHeight;
    private int m_prevSurfaceWidth = 0;
    private int m_prevSurfaceHeight = 0;
    private VideoProcessingThread m_videoThreadLoop;
    private Thread m_videoThread;
    private int m_videoWidth = 0;
    private int m_videoHeight = 0;

    /**
     * Minimum nanoseconds between rendered frames, set once per run by
     * initMinFrameIntervalToLimitFps and read by dropFrameToLimitMaxFps.
     */
    private int m_minFrameIntervalNanoSec = 0;

    /**
     * Start and last timestamps of the current position segment; getCurrentPosition adds their
     * difference to the total of earlier segments held in m_playbackPositionUs.
     */
    private volatile long m_startPlaybackTimestampUs = 0;
    private volatile long m_lastFramePlaybackTimestampUs = 0;
    private AtomicLong m_playbackPositionUs = new AtomicLong(0);
    /**
     * Set true by the video thread at the first rendered frame and false after its loop ends;
     * while false, the UI-thread handlers redraw the saved frame themselves.
     */
    private boolean m_isPlaying = false;

    /**
     * Set on the UI thread and consumed and cleared by the video loop at the top of each
     * iteration.
     */
    private volatile boolean m_surfaceChanged = false;
    private volatile boolean m_zoomChanged = false;

    private ScaleGestureDetector m_scaleGestureDetector;
    private enum TouchMode { None, Drag, Zoom}
    private TouchMode m_touchMode = TouchMode.None;
    /**
     * Monitor and flag for the start handshake: start sets the flag and notifies, the video thread
     * waits on the monitor until the flag is true.
     */
    private final Object m_startCommandEvent = new Object();
    private boolean m_startRequested = false;
    /**
     * Guards m_lastOriginalVideoImage, the clone of the last decoded frame kept after playback
     * ends; m_lastResizedBitmap is the bitmap last drawn from it.
     */
    private final Object m_lastImageLock = new Object();
    private Bitmap m_lastResizedBitmap = null;
    private IplImage m_lastOriginalVideoImage = null;

    private MediaPlayer.OnPreparedListener m_onPreparedListener = null;
    private MediaPlayer.OnCompletionListener m_onCompletionListener = null;
    private MediaPlayer.OnErrorListener m_onErrorListener = null;
    /**
     * Number of ACTION_MOVE events still to skip after a pinch; set to 4 by ScaleListener and
     * decremented on each non-zoom move.
     */
    private AtomicInteger m_numTouchMoveEventsToDropAfterZoom = new AtomicInteger(0);

    /**
     * Where the scaled frame is drawn, in surface coordinates; it can extend past the surface when
     * zoomed. It is always replaced by a new Rect and never mutated, so threads reading the
     * volatile field see one consistent rectangle.
     */
    private volatile Rect m_imageRectangle = new Rect(0,0,0,0);
    private PointF m_lastTouchPosition = new PointF(0, 0);

    /**
     * Divides frame intervals in throttlePlayback; audio is written only while it is 1.
     */
    private volatile int m_playbackSpeed = 1;
    /**
     * m_currentZoomScaleFactor is the zoom the rectangle was last built with;
     * m_requestedZoomScaleFactor is a pending zoom that the loop or onScale applies when its area
     * fits the limit.
     */
    private volatile float m_currentZoomScaleFactor = 1.0f;
    private volatile float m_requestedZoomScaleFactor = 1.0f;

    private boolean m_throttlePlayback = false;
    private boolean m_audioMuted = false;
    private boolean m_audioEnabled = false;

    // preallocated image to minimize amount of operations inside VideoProcessingThread and reduce number of lags
    private IplImage m_resizedVideoImage = null;
    /**
     * Reused across frames and reallocated only when the rectangle size changes;
     * resizeAndRenderImageOnSurface returns this same object.
     */
    private Bitmap m_resizedBitmapToRender = null;
    private IplImage m_resizedVideoImageInRGBA = null;


    /**
     * Both arguments are required. The surface size read here can be 0 before layout;
     * surfaceChanged, registered just below, supplies the real size later.
     */
    public FFmpegJavaCvPlayer(Activity activity, final SurfaceView surfaceView) {
        if (surfaceView == null) {
            throw new IllegalArgumentException("surfaceView");
        }

        if (activity == null) {
            throw new IllegalArgumentException("activity");
        }

        m_activity = activity;
        m_surfaceView = surfaceView;
        m_surfaceHolder = m_surfaceView.getHolder();
        m_surfaceWidth = m_surfaceView.getWidth();
        m_surfaceHeight = m_surfaceView.getHeight();
        m_surfaceHolder.addCallback(this);
    }

    public void setDataSource(String videoPath) {
        // Read only when the processing thread starts, so it must be set before prepareAsync.
        m_videoPath = videoPath;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        m_onCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        m_onPreparedListener = onPreparedListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        m_onErrorListener = onErrorListener;
    }

    /**
     * Clears the start flag before starting the thread, so the new thread blocks after its first
     * frame until start is called again.
     */
    public void prepareAsync() {
        m_startRequested = false;
        m_videoThreadLoop = new VideoProcessingThread();
        m_videoThread = new Thread(m_videoThreadLoop);
        m_videoThread.start();
    }

    /**
     * The scale detector is created here, so pinch gestures are recognised only after start.
     * Setting the flag and notifying under the monitor the thread waits on means a start that
     * comes before the thread reaches its wait is not lost: the thread checks the flag in a loop
     * before waiting.
     */
    public void start() {
        synchronized(m_startCommandEvent) {
            m_scaleGestureDetector = new ScaleGestureDetector(m_activity, new ScaleListener());
            m_startRequested = true;
            m_startCommandEvent.notify();
        }
    }

    /**
     * Asks the loop to end, waits up to 2 s for the thread, then interrupts it, which ends a wait
     * for start or a throttle sleep. The references are cleared so a later prepareAsync starts a
     * fresh thread.
     */
    public synchronized void stop() {
        if (m_videoThreadLoop != null) {
            m_videoThreadLoop.stop();

            try {
                if (m_videoThread != null) {
                    m_videoThread.join(2000);

                    if (m_videoThread.isAlive())
                    {
                        m_videoThread.interrupt();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_videoThreadLoop = null;
            m_videoThread = null;
        }
    }

    public void setThrottlePlayback(boolean throttlePlayback) {
        m_throttlePlayback = throttlePlayback;
    }

    public void setPlaybackSpeed(int playbackSpeed) {
        m_playbackSpeed = playbackSpeed;
    }

    public void setAudioEnabled(boolean audioEnabled) { m_audioEnabled = audioEnabled; }

    public boolean isPlaying() { return m_isPlaying; }

    /**
     * Sums earlier segments and the current one, in microseconds, then converts to ms. For
     * example, with 0 accumulated, start 5,000,000 µs and last frame 12,500,000 µs, it returns
     * 7500.
     */
    public int getCurrentPosition() {
        return (int) ((m_playbackPositionUs.get() + (m_lastFramePlaybackTimestampUs - m_startPlaybackTimestampUs)) / US_TO_MS);
    }

    /**
     * Frees only the saved clone of the last frame; the per-frame buffers and the AudioTrack are
     * freed by the video thread when its run ends.
     */
    public void release() {
        synchronized(m_lastImageLock) {
            if (m_lastOriginalVideoImage != null) {
                m_lastOriginalVideoImage.release();
            }
        }
    }

    public int getVideoWidth() {
        return m_videoWidth;
    }

    public int getVideoHeight() {
        return m_videoHeight;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The detector sees the event first, so onScaleBegin can switch to Zoom mode before the
        // move handling below.
        if (m_scaleGestureDetector != null) {
            m_scaleGestureDetector.onTouchEvent(motionEvent);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_lastTouchPosition = new PointF(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_touchMode != TouchMode.Zoom) {
                    // With the counter set to 4, the next three moves see 3, 2 and 1 and are
                    // swallowed; the fourth sees 0 and proceeds. Later moves drive the counter
                    // negative, which still passes.
                    if (m_numTouchMoveEventsToDropAfterZoom.decrementAndGet() > 0) {
                        return true;
                    }

                    // While playing, an image that fits inside the surface cannot be panned, so
                    // the event is left unhandled.
                    if (m_isPlaying && m_imageRectangle.width() <= m_surfaceWidth && m_imageRectangle.height() <= m_surfaceHeight) {
                        return false;
                    }

                    m_touchMode = TouchMode.Drag;
                    PointF touchPosition = new PointF(motionEvent.getX(), motionEvent.getY());
                    // Both deltas are clamped so a zoomed image never leaves a gap at an edge;
                    // they are 0 on an axis where the image fits.
                    float deltaX = ensurePositionDeltaXInRange(touchPosition.x - m_lastTouchPosition.x);
                    float deltaY = ensurePositionDeltaYInRange(touchPosition.y - m_lastTouchPosition.y);
                    m_lastTouchPosition = new PointF(motionEvent.getX(), motionEvent.getY());
                    m_imageRectangle = new Rect(m_imageRectangle.left + (int)deltaX, m_imageRectangle.top + (int)deltaY, m_imageRectangle.right + (int) deltaX, m_imageRectangle.bottom + (int) deltaY);

                    // When not playing, no loop redraws the surface, so the pan is drawn here,
                    // reusing the bitmap already scaled to the current zoom when there is one.
                    if (!m_isPlaying && m_lastOriginalVideoImage != null && !m_lastOriginalVideoImage.isNull()) {
                        if (m_lastResizedBitmap != null) {
                            // use last rendered bitmap to keep zoom changes
                            renderBitmap(m_surfaceHolder, m_lastResizedBitmap, m_imageRectangle);
                        } else {
                            // generate a new bitmap from last original frame
                            renderStaticImageOnSurface(m_lastOriginalVideoImage, m_surfaceHolder, m_imageRectangle);
                        }
                    }

                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                m_touchMode = TouchMode.None;
                break;
        }

        return false;
    }

    /**
     * Clamps a horizontal pan. For example, with surface width 1000 and image from -300 to 1500: a
     * delta of +400 would put left at 100, so it becomes +300 and left lands on 0; a delta of -600
     * would put right at 900, so it becomes -500 and right lands on 1000.
     */
    private float ensurePositionDeltaXInRange(float deltaX) {
        if (m_imageRectangle.width() <= m_surfaceWidth) {
            deltaX = 0;
        } else if (m_imageRectangle.left + (int) deltaX > 0) {
            deltaX = -m_imageRectangle.left;
        } else if (m_imageRectangle.right + (int) deltaX < m_surfaceWidth) {
            deltaX = m_surfaceWidth - m_imageRectangle.right;
        }

        return deltaX;
    }

    /**
     * Same clamping as ensurePositionDeltaXInRange, applied to top, bottom and the surface height.
     */
    private float ensurePositionDeltaYInRange(float deltaY) {
        if (m_imageRectangle.height() <= m_surfaceHeight) {
            deltaY = 0;
        } else if (m_imageRectangle.top + (int) deltaY > 0) {
            deltaY = -m_imageRectangle.top;
        } else if (m_imageRectangle.bottom + (int) deltaY < m_surfaceHeight) {
            deltaY = m_surfaceHeight - m_imageRectangle.bottom;
        }

        return deltaY;
    }

    /**
     * Posts to the main looper so the listener runs on the UI thread; the MediaPlayer argument is
     * null.
     */
    private void fireOnPrepared() {
        if (m_onPreparedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    m_onPreparedListener.onPrepared(null);
                }
            });
        }
    }

    /**
     * Also called from the watchdog timer thread, once for each timer run that finds frames
     * stalled, and each call posts a separate callback.
     */
    private void fireOnError() {
        if (m_onErrorListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    m_onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
                }
            });
        }
    }

    /**
     * Called from the video thread's finally block, after an error as well as after normal
     * completion.
     */
    private void fireOnCompletion() {
        if (m_onCompletionListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    m_onCompletionListener.onCompletion(null);
                }
            });
        }
    }

    /**
     * Fits the video into the surface keeping aspect ratio, multiplies by zoomFactor and centres
     * it, then shifts it so the part of the image that was at the centre of the previous surface
     * stays centred. For example, a 640x480 video on a 1080x1920 surface gives ratios 1.6875 and
     * 4.0, so the width limits: at zoom 1 the image is 1080x810 with top 960 - 405 = 555, giving
     * (0, 555, 1080, 1365).
     */
    private Rect scaleImageArea(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight, int prevSurfaceWidth, int prevSurfaceHeight, float zoomFactor) {
        if (videoWidth == 0 || videoHeight == 0) {
            return new Rect(0,0,0,0);
        }

        float ratioWidth = (float)surfaceWidth/videoWidth;
        float ratioHeight = (float)surfaceHeight/videoHeight;
        int left, top, right, bottom;

        // scale keeping aspect ratio
        if (ratioWidth < ratioHeight) {
            int width = (int)(surfaceWidth * zoomFactor);
            int height = (int)(videoHeight * ratioWidth * zoomFactor);
            top = (surfaceHeight / 2) - (height / 2);
            left = (surfaceWidth - width) / 2;
            right = left + width;
            bottom = top + height;
        } else {
            int height = (int)(surfaceHeight * zoomFactor);
            int width = (int)(videoWidth * ratioHeight * zoomFactor);
            left = (surfaceWidth / 2) - (width / 2);
            top = (surfaceHeight - height) / 2;
            right = left + width;
            bottom = top + height;
        }

        Rect currentImageRectangle = m_imageRectangle;
        int deltaX = 0;
        int deltaY = 0;

        // maintain scroll center position
        if (currentImageRectangle.width() > surfaceWidth && prevSurfaceWidth > 0) {
            int currentImageCenterX = (currentImageRectangle.left + currentImageRectangle.right) / 2;
            int prevSurfaceCenterX = prevSurfaceWidth / 2;
            deltaX = (int)((float) surfaceWidth * (currentImageCenterX - prevSurfaceCenterX) / prevSurfaceWidth);
        }

        if (currentImageRectangle.height() > surfaceHeight && prevSurfaceHeight > 0) {
            int currentImageCenterY = (currentImageRectangle.top + currentImageRectangle.bottom) / 2;
            int prevSurfaceCenterY = prevSurfaceHeight / 2;
            deltaY = (int)((float) surfaceHeight * (currentImageCenterY - prevSurfaceCenterY) / prevSurfaceHeight);
        }

        // keep the shifted image edges inside the surface
        if (deltaX != 0) {
            if (left + deltaX > 0) {
                deltaX = -left;
            } else if (right + deltaX < surfaceWidth) {
                deltaX = surfaceWidth - right;
            }
        }

        // Vertically, top is pulled to 0 only while bottom still overflows, and bottom is pulled
        // to the surface height only while top is negative; otherwise, if the surface height
        // changed, the vertical shift is dropped and the image stays centred.
        if (deltaY != 0) {
            if (top + deltaY > 0 && bottom + deltaY > surfaceHeight) {
                deltaY = -top;
            } else if (bottom + deltaY < surfaceHeight && top < 0) {
                deltaY = surfaceHeight - bottom;
            } else if (surfaceHeight != prevSurfaceHeight) {
                deltaY = 0;
            }
        }

        return new Rect(left + deltaX, top + deltaY, right + deltaX, bottom + deltaY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("Symphony", "FfmpegJavaCvPlayer. surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i("Symphony", "FfmpegJavaCvPlayer. surfaceDestroyed");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Previous sizes are stored before being overwritten so scaleImageArea can keep the scroll
        // position across the change.
        m_prevSurfaceWidth = m_surfaceWidth;
        m_prevSurfaceHeight = m_surfaceHeight;
        m_surfaceWidth = width;
        m_surfaceHeight = height;
        // If nothing is playing the flag stays set, so the next playback loop also rebuilds the
        // rectangle on its first pass.
        m_surfaceChanged = true;
        Log.i("Symphony", String.format("FfmpegJavaCvPlayer. surfaceChanged. New dimentions w: %d h %d", width, height));

        // Without a running loop, the saved frame is rescaled and redrawn here at once, under the
        // lock that guards it.
        synchronized (m_lastImageLock) {
            if (!m_isPlaying && m_lastOriginalVideoImage != null && !m_lastOriginalVideoImage.isNull()) {
               m_imageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_prevSurfaceWidth, m_prevSurfaceHeight, m_currentZoomScaleFactor);
               renderStaticImageOnSurface(m_lastOriginalVideoImage, m_surfaceHolder, m_imageRectangle);
            }
        }
    }

    /**
     * Returns the new muted state, or true when there is no AudioTrack. Each call flips the volume
     * between 1 and 0.
     */
    public boolean toggleMute() {
        if (m_audioTrack == null)
            return true;

        if (m_audioMuted) {
            m_audioTrack.setVolume(1.0f);
        } else {
            m_audioTrack.setVolume(0.0f);
        }

        return m_audioMuted = !m_audioMuted;
    }

    public boolean hasAudio() {
        return m_audioTrack != null && m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Recycles the bitmap from the previous static render. If that is the shared render bitmap,
     * its reference is cleared so resizeAndRenderImageOnSurface allocates a new one instead of
     * reusing a recycled one. The finally block frees both OpenCV buffers after every call, so
     * each static render allocates them again. Returns false on OutOfMemoryError or any other
     * exception.
     */
    private boolean renderStaticImageOnSurface(final IplImage frameImage, SurfaceHolder surfaceHolder, Rect imageRect) {
        try {
            if (m_lastResizedBitmap != null) {
                m_lastResizedBitmap.recycle();
                if (m_lastResizedBitmap == m_resizedBitmapToRender) {
                    m_resizedBitmapToRender = null;
                }
                m_lastResizedBitmap = null;
            }

            m_lastResizedBitmap = resizeAndRenderImageOnSurface(frameImage, imageRect, surfaceHolder);
            return true;
        } catch (OutOfMemoryError e) {
            Log.e("Symphony", "renderStaticImageOnSurface. OutOfMemoryError. Perhaps image is too big");
        } catch (Exception e) {
            Log.e("Symphony", "renderStaticImageOnSurface. Exception. " + e.getMessage());
        } finally {
            if (m_resizedVideoImage != null) {
                m_resizedVideoImage.release();
                m_resizedVideoImage = null;
            }

            if (m_resizedVideoImageInRGBA != null) {
                m_resizedVideoImageInRGBA.release();
                m_resizedVideoImageInRGBA = null;
            }
        }

        return false;
    }

    private Bitmap resizeAndRenderImageOnSurface(final IplImage frameImage, Rect imageRect, SurfaceHolder surfaceHolder) {
        // Each buffer is reallocated only when the rectangle size changes; the resized copy keeps
        // the source depth and channel count.
        if (m_resizedVideoImage == null || m_resizedVideoImage.width() != imageRect.width() || m_resizedVideoImage.height() != imageRect.height())
        {
            m_resizedVideoImage = IplImage.create(imageRect.width(), imageRect.height(), frameImage.depth(), frameImage.nChannels());
        }

        if (m_resizedBitmapToRender == null || m_resizedBitmapToRender.getWidth() != imageRect.width() || m_resizedBitmapToRender.getHeight() != imageRect.height()) {
            m_resizedBitmapToRender = Bitmap.createBitmap(imageRect.width(), imageRect.height(), Bitmap.Config.ARGB_8888);
        }

        if (m_resizedVideoImageInRGBA == null || m_resizedVideoImageInRGBA.width() != imageRect.width() || m_resizedVideoImageInRGBA.height() != imageRect.height()) {
            m_resizedVideoImageInRGBA = IplImage.create(imageRect.width(), imageRect.height(), opencv_core.IPL_DEPTH_8U, 4);
        }

        // Resizes to the rectangle size, converts to 8-bit four-channel RGBA, whose bytes match
        // the ARGB_8888 bitmap layout, and copies the bytes into the bitmap. The conversion code
        // expects the frame in BGR order.
        opencv_imgproc.cvResize(frameImage, m_resizedVideoImage);
        opencv_imgproc.cvCvtColor(m_resizedVideoImage, m_resizedVideoImageInRGBA, opencv_imgproc.CV_BGR2RGBA);
        m_resizedBitmapToRender.copyPixelsFromBuffer(m_resizedVideoImageInRGBA.getByteBuffer());
        renderBitmap(surfaceHolder, m_resizedBitmapToRender, imageRect);

        return m_resizedBitmapToRender;
    }

    /**
     * lockCanvas can return null when the surface is not available; the frame is then skipped.
     * Clearing to black fills the area around an image smaller than the surface, and negative left
     * or top from panning simply clips the bitmap.
     */
    private void renderBitmap(SurfaceHolder surfaceHolder,  Bitmap bitmap, Rect imageRect) {
        if (bitmap == null) {
            Log.e("Symphony", "renderBitmap. Bitmap is null, nothing to render");
            return;
        }

        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, imageRect.left, imageRect.top, null);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Frees the per-frame buffers and the AudioTrack; the saved clone and m_lastResizedBitmap are
     * not touched.
     */
    private void releaseResources() {
        if (m_resizedBitmapToRender != null) {
            m_resizedBitmapToRender.recycle();
            m_resizedBitmapToRender = null;
        }

        if (m_resizedVideoImage != null) {
            m_resizedVideoImage.release();
            m_resizedVideoImage = null;
        }

        if (m_resizedVideoImageInRGBA != null) {
            m_resizedVideoImageInRGBA.release();
            m_resizedVideoImageInRGBA = null;
        }

        if (m_audioTrack != null) {
            m_audioTrack.release();
            m_audioTrack = null;
        }
    }

    /**
     *
     * @param currentFrameTimestamp - timestamp of the current frame in microsec
     */
    private void updatePlaybackPositions(long currentFrameTimestamp) {
        // The first frame never rebases because the last timestamp is still 0. For example, with
        // start 0 and last 30,000,000 µs, a frame at 2,000,000 µs differs by 28 s, so 30,000,000
        // is added to the total and the segment restarts at 2,000,000, and the position keeps
        // growing from 30 s instead of jumping back.
        if (m_lastFramePlaybackTimestampUs != 0 && Math.abs(currentFrameTimestamp - m_lastFramePlaybackTimestampUs) > MAX_FRAME_INTERVAL_US) {
            Log.i("Symphony", "FFmpegJavaCvPlayer.updatePlaybackPositions frames timestamp diff is too big, rebase start playback position");
            m_playbackPositionUs.getAndAdd(m_lastFramePlaybackTimestampUs - m_startPlaybackTimestampUs);
            m_startPlaybackTimestampUs = currentFrameTimestamp;
        }

        m_lastFramePlaybackTimestampUs = currentFrameTimestamp;
    }

    /**
     * Runs on the thread created by prepareAsync; it owns the grabber, the render executor and the
     * watchdog timer, and frees them before it finishes.
     */
    class VideoProcessingThread implements Runnable {

        /**
         * Cap on rendered frames per second, turned into m_minFrameIntervalNanoSec.
         */
        private static final int MAX_FPS = 8;

        private volatile boolean m_keepRunning = false;
        private long m_prevFrameTimestampUs = 0;
        private long m_previousFrameNanoTime = 0;
        /**
         * Written by the render executor after each drawn frame and read by the loop and the
         * watchdog; it stays 0 until the first frame is drawn.
         */
        private long m_lastRenderedFrameNanoTime = 0;
        private Timer m_checkVideoStateTimer = null;
        private final Object m_stopLock = new Object();
        private long m_lastPollForAudioTimestamp = 0;

        private int m_frameCounter = 0;
        private long m_frameCounterStartTime = 0;

        /**
         * The timer is cancelled first so no further error callbacks come after stop is requested;
         * the loop sees the cleared flag at its next check.
         */
        public void stop(){
            stopVideoCheckTimer();
            m_keepRunning = false;
        }

        public void run() {
            Log.i("Symphony", "VideoProcessingThread run started");
            m_keepRunning = true;

            FFmpegFrameGrabberExt grabber = null;
            IplImage frameImage = null;
            // Computed before the source is opened, so the limit is in place for the first frame.
            initMinFrameIntervalToLimitFps();

            try {
                grabber = new FFmpegFrameGrabberExt(m_videoPath);

                // set options
                grabber.setOption("rtsp_transport", "tcp");
                grabber.setOption("stimeout", Integer.toString(CONNECT_TIMEOUT_US));
                // RAW keeps samples as the decoder produces them; the loop casts samples[0] to a
                // FloatBuffer and the AudioTrack uses float PCM, so audio depends on the decoder
                // delivering float samples.
                grabber.setSampleMode(FrameGrabber.SampleMode.RAW);

                // watchdog for stuck video
				CheckVideoStateTask checkVideoStateTask = new CheckVideoStateTask();
				m_checkVideoStateTimer = new Timer();
				// 18 * 1,000,000,000 / 1,000,000 = 18,000 ms, both as first delay and as period,
				// so the stall check runs every 18 s from before the stream is opened.
				m_checkVideoStateTimer.schedule(checkVideoStateTask, CheckVideoStateTask.MAX_ALLOWED_FRAME_INTERVAL_NANOSEC/NANO_TO_MS, CheckVideoStateTask.MAX_ALLOWED_FRAME_INTERVAL_NANOSEC/NANO_TO_MS);
				
                try {
                    Log.i("Symphony", "VideoProcessingThread run start grabber");
                    // A failed open fires onError and returns; the finally block still stops the
                    // grabber and fires onCompletion.
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    fireOnError();
                    return;
                }

                // grabber.start can block for a long time, so a stop that arrived meanwhile is
                // honoured here.
                if (!m_keepRunning) {
                    // stop() has already been called, exit
                    Log.i("Symphony", "VideoProcessingThread. Stop has already been requested, exit.");
                    return;
                }

                m_videoWidth = grabber.getImageWidth();
                m_videoHeight = grabber.getImageHeight();

                // Without a size no rectangle can be computed, so playback ends with an error.
                if (m_videoWidth == 0 || m_videoHeight == 0) {
                    Log.i("Symphony", "VideoProcessingThread couldn't get video size, cannot continue, stoppping...");
                    fireOnError();
                    return;
                }

                // prepare audio
                if (m_audioEnabled) {
                    // One audio frame is consumed only to read its format. The rate is sampleRate
                    // divided by the channel count, so 96000 with 2 channels gives 48000 Hz; more
                    // than one channel is played as stereo. If the grab fails or returns null,
                    // m_audioTrack stays null and playback is video only.
                    try {
                        Frame sampleFrame = grabber.grabSamples();
                        if (sampleFrame != null) {
                            int sampleRate = sampleFrame.sampleRate / sampleFrame.audioChannels;
                            int channelConfiguration = (sampleFrame.audioChannels > 1) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

                            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                                    channelConfiguration,
                                    AudioFormat.ENCODING_PCM_FLOAT);

                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build();

                            AudioFormat audioFormat = new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelConfiguration)
                                    .build();

                            m_audioTrack = new AudioTrack(audioAttributes,
                                    audioFormat,
                                    minBufferSize, AudioTrack.MODE_STREAM,
                                    AudioManager.AUDIO_SESSION_ID_GENERATE);

                            // Playing starts now, so written samples are heard as they arrive.
                            m_audioTrack.play();
                        } else {
                            Log.i("Symphony", "VideoProcessingThread couldn't get audio sample rate, proceeding without audio.");
                        }
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                }

                // Previous sizes equal to current ones mean no scroll shift for the first
                // rectangle.
                m_imageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_surfaceWidth, m_surfaceHeight, m_currentZoomScaleFactor);

                ExecutorService executorService = null;
                try {
                    OpenCVFrameConverter.ToIplImage converterToOpenCV = new OpenCVFrameConverter.ToIplImage();

                    // prepares the stream to play first frame quicker
                    Frame frame = grabber.grab();
                    if (frame != null) {
                        fireOnPrepared();
                    }

                    // Taken after the first grab; it starts the first position segment and seeds
                    // the throttle's previous timestamp.
                    m_startPlaybackTimestampUs = grabber.getTimestamp();
                    m_prevFrameTimestampUs = m_startPlaybackTimestampUs;

                    // wait for start command
                    synchronized(m_startCommandEvent) {
                        // Blocks until start() was called, also before this wait. If stop()
                        // interrupts the thread here, the InterruptedException ends playback
                        // through the catch below.
                        while (!m_startRequested) {
                            m_startCommandEvent.wait();
                        }
                    }

                    // render threadpool
                    executorService = Executors.newSingleThreadExecutor();

                    while (m_keepRunning) {
                        // Pending changes are applied before the next frame. A surface change uses
                        // the previous size to keep the scroll centre, a zoom change uses the
                        // current size for both. Too large an area keeps the old rectangle and
                        // zoom, and the flags are cleared anyway, so that request is dropped.
                        if (m_surfaceChanged || m_zoomChanged) {
                            Rect newImageRectangle;
                            if (m_surfaceChanged) {
                                newImageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_prevSurfaceWidth, m_prevSurfaceHeight, m_requestedZoomScaleFactor);
                            } else {
                                // zoom changed
                                newImageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_surfaceWidth, m_surfaceHeight, m_requestedZoomScaleFactor);
                            }

                            if ((long) newImageRectangle.width() * newImageRectangle.height() < MAX_IMAGE_AREA_SIZE) {
                                m_imageRectangle = newImageRectangle;
                                m_currentZoomScaleFactor = m_requestedZoomScaleFactor;
                            }

                            m_zoomChanged = false;
                            m_surfaceChanged = false;
                        }

                        // grab frame(video and audio) to render
                        frame = grabber.grabFrame(m_audioTrack != null, true, true, false);

                        if (frame != null) {
                            if (m_playbackSpeed == 1 && frame.audioChannels > 0) {
                                // Copies the samples by absolute index into a heap FloatBuffer to
                                // get the float array that AudioTrack.write takes; a non-blocking
                                // write returns at once with as much as fits in the track buffer,
                                // and the loop moves on.
                                FloatBuffer samplesBuffer = (FloatBuffer) frame.samples[0];
                                ((Buffer) samplesBuffer).rewind();

                                FloatBuffer outBuffer = FloatBuffer.allocate(samplesBuffer.capacity());

                                for (int i = 0; i < samplesBuffer.capacity(); i++) {
                                    outBuffer.put(samplesBuffer.get(i));
                                }

                                m_audioTrack.write(outBuffer.array(), 0, outBuffer.capacity(), AudioTrack.WRITE_NON_BLOCKING);
                            }

                            // Video frames update the position, may be throttled or dropped, then
                            // are converted and handed to the render thread.
                            if (frame.imageChannels > 0) {
                                updatePlaybackPositions(frame.timestamp); // timestamp is in microsec

                               if (m_throttlePlayback) {
                                    throttlePlayback(frame.timestamp);
                                }

                                // Compares against the end of the last completed render, so while
                                // the render thread is slow, frames are skipped before conversion
                                // and never shown.
                                if (dropFrameToLimitMaxFps(m_lastRenderedFrameNanoTime)) {
                                    continue;
                                }

                                m_isPlaying = true;

                                frameImage = converterToOpenCV.convert(frame);
                                // A final copy of the converted image for the lambda.
                                final IplImage image = frameImage;
                                executorService.submit(() -> {
                                    resizeAndRenderImageOnSurface(image, m_imageRectangle, m_surfaceHolder);
                                    m_lastRenderedFrameNanoTime = System.nanoTime();
                                });
                            }
                        }
                    }

                    // shutdownNow interrupts the render thread, and the wait of up to 10 s keeps
                    // the buffers from being released below while a render may still use them.
                    executorService.shutdownNow();
                    executorService.awaitTermination(10, TimeUnit.SECONDS);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (executorService != null) {
                        executorService.shutdownNow();
                    }
                }

                // Cleared before saving the last frame so that, from here on, the UI-thread
                // handlers redraw it themselves.
                m_isPlaying = false;

                // The clone is saved before the converted image is released below.
                saveLastImage(frameImage);

                if (frameImage != null)
                {
                    frameImage.release();
                }

                releaseResources();

            } finally {
                // Runs on every exit, including the early returns above; onCompletion comes last
                // so listeners run only after the grabber is released.
                stopVideoCheckTimer();

                if (grabber != null) {
                    try {
                        grabber.stop();
                        grabber.release();
                    } catch (FrameGrabber.Exception e) {
                        Log.e("Symphony", "VideoProcessingThread Exception in finally section: " + e.getMessage());
                    }
                }

                // fires complete for both normal completion or error
                // should be here to notify upper layer only after all the resources have been freed
                fireOnCompletion();
            }
        }

        /**
         * This will allow other threads to freely use zoomed image without thinking of freeing it or taking its value
         * @param frameImage currently playing frame image that will be reused for the next frame
         */
        private void saveLastImage(IplImage frameImage) {
            // The clone is made under the lock the UI thread uses; on OutOfMemoryError the
            // previously saved image stays in place.
            if (frameImage != null && !frameImage.isNull()) {
                synchronized (m_lastImageLock) {
                    try { m_lastOriginalVideoImage = frameImage.clone(); }
                    catch(OutOfMemoryError e) {
                        Log.e("Symphony", "VideoProcessingThread Unable to save last image, out of memory");
                    }
                }
            }
        }

        private void throttlePlayback(long frameTimestampUs) throws InterruptedException {
            // Sleeps so frames follow their own timestamps scaled by speed. For example, frames
            // 40,000 µs apart at speed 1 give 40 ms; if 10 ms passed since the previous frame, it
            // sleeps 30 ms. At speed 2 the interval is 20 ms. Lags of 8 ms or less, or 8000 ms or
            // more, cause no sleep.
            long timeDiffBetweenFramesMs = (frameTimestampUs - m_prevFrameTimestampUs) / (m_playbackSpeed * US_TO_MS);
            m_prevFrameTimestampUs = frameTimestampUs;

            long timeLagMs = timeDiffBetweenFramesMs - (System.nanoTime() - m_previousFrameNanoTime) / NANO_TO_MS;
            if (timeLagMs > 8 && timeLagMs < 8000) {
                Thread.sleep(timeLagMs);
            }
            m_previousFrameNanoTime = System.nanoTime();
        }

        private void calculateAndLogAudioLag() {
            // we have rendered at least one frame and have audio
            // request audio timestamp at most every 10 secs
            if (m_lastRenderedFrameNanoTime > 0 && m_audioTrack != null && (System.nanoTime() - m_lastPollForAudioTimestamp) / NANO_TO_SECONDS > 10) {
                AudioTimestamp audioTimestamp = new AudioTimestamp();

                if (m_audioTrack.getTimestamp(audioTimestamp)) {
                    // Logs the gap between the last drawn frame and the time reported in the
                    // AudioTrack timestamp, in ms.
                    Log.i("Symphony", "VideoProcessingThread +++ Audio Lag (ms): " + Long.toString((m_lastRenderedFrameNanoTime - audioTimestamp.nanoTime)/NANO_TO_MS));
                }
                m_lastPollForAudioTimestamp = System.nanoTime();
            }
        }

        private void calculateAndLogFps() {
            // The first call records the start time and counts 1; the call that finds 88 logs 88
            // divided by the elapsed seconds and resets. For example, 88 frames over 11 s logs
            // 8.0.
            final int fpsCalculationPeriod = 88;
            if (m_frameCounter == 0) {
                m_frameCounterStartTime = System.nanoTime();
                m_frameCounter++;
            }
            else if (m_frameCounter == fpsCalculationPeriod) {
                long elapsedTimeNanoSec = System.nanoTime() - m_frameCounterStartTime;
                float elapsedTimeSec = elapsedTimeNanoSec / (float)NANO_TO_SECONDS;
                float framesPerSec = m_frameCounter / elapsedTimeSec;

                Log.i("Symphony", "VideoProcessingThread +++ FPS: " + Float.toString(framesPerSec));
                m_frameCounter = 0;
            } else {
                m_frameCounter++;
            }
        }

        private void initMinFrameIntervalToLimitFps() {
            // 1,000,000,000 / 8 = 125,000,000 ns, minus a quarter gives 93,750,000 ns, so up to
            // about 10.7 frames per second are drawn.
            m_minFrameIntervalNanoSec = 1000000000 / MAX_FPS;
            m_minFrameIntervalNanoSec = m_minFrameIntervalNanoSec - m_minFrameIntervalNanoSec / 4;
        }

        private boolean dropFrameToLimitMaxFps(long lastRenderedFrameNanoTime) {
            // drop frames if less than minFrameIntervalNanoSec passed since last rendered frame, times in nanoseconds
            return ((System.nanoTime() - lastRenderedFrameNanoTime) < m_minFrameIntervalNanoSec);
        }

        private void stopVideoCheckTimer() {
            // Called from both stop, on the caller's thread, and the run's finally block; the lock
            // and null check make the second call do nothing.
            synchronized (m_stopLock) {
                if (m_checkVideoStateTimer != null) {
                    m_checkVideoStateTimer.cancel();
                    m_checkVideoStateTimer = null;
                }
            }
        }

        /**
         *  TimeTask that checks if video frames stuck for too long, it doesn't check audio,
         *  but determining what's the problem (video or audio stuck) is pretty much useless.
         *  It's assumed that if both audio and video streams stuck, video is stuck at first and audio is next.
         */
        private class CheckVideoStateTask extends TimerTask {
            // do not allow video stuck for more than 18 sec
			
            private static final long MAX_ALLOWED_FRAME_INTERVAL_NANOSEC = 18 * NANO_TO_SECONDS;
			

            @Override
            public void run() {
                // Measured from the end of the last render; each run that finds more than 18 s
                // fires onError, and playback itself is left running.
                long timeSinceNoFrames = System.nanoTime() - m_lastRenderedFrameNanoTime;

                if (timeSinceNoFrames > MAX_ALLOWED_FRAME_INTERVAL_NANOSEC) {
                    fireOnError();
                }
            }
        }
    }

    /**
     * Its callbacks run on the UI thread from onTouchEvent, through the detector created in start.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            m_touchMode = TouchMode.Zoom;
            // omitting some touch move events to avoid shaking
            m_numTouchMoveEventsToDropAfterZoom.set(4);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Setting the flag makes the loop, or a later onScale, use the requested zoom.
            m_zoomChanged = true;
            // omitting some touch move events to avoid shaking
            m_numTouchMoveEventsToDropAfterZoom.set(4);
            m_touchMode = TouchMode.None;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // m_requestedZoomScaleFactor should be read only if m_zoomChanged == true;
            float zoomFactor = (m_zoomChanged ? m_requestedZoomScaleFactor : m_currentZoomScaleFactor) * detector.getScaleFactor();

            // Zoom never drops below 1, the fit-to-surface size; there is no upper clamp here, and
            // the area limit applies when the zoom is applied.
            m_requestedZoomScaleFactor = Math.max(1f, zoomFactor);
            // The flag clears when nothing changes, for example when pinching in while already at
            // zoom 1.
            m_zoomChanged = m_currentZoomScaleFactor != m_requestedZoomScaleFactor;

            // When stopped, the saved frame is redrawn at once; the rectangle and zoom are
            // committed only if the area fits the limit and the render succeeded.
            if (!m_isPlaying && m_lastOriginalVideoImage != null && !m_lastOriginalVideoImage.isNull()) {
                final Rect newImageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_surfaceWidth, m_surfaceHeight, m_requestedZoomScaleFactor);

                if ((long) newImageRectangle.width() * newImageRectangle.height() < MAX_IMAGE_AREA_SIZE && renderStaticImageOnSurface(m_lastOriginalVideoImage, m_surfaceHolder, newImageRectangle)) {
                    m_imageRectangle = newImageRectangle;
                    m_currentZoomScaleFactor = m_requestedZoomScaleFactor;
                }
            }

            return true;
        }
    }
}
