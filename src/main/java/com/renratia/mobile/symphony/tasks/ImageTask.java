/*
 * Fetches one image off the UI thread and reports the outcome to an IImageTaskHandler on the UI
 * thread. It passes the task itself so the handler can tell which task finished. doInBackground
 * records the request's item, and whether the server answered not-modified, in fields that
 * onPostExecute reads afterwards; AsyncTask runs those two calls in that order. Not-modified,
 * failure and success each go to their own handler method.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.BitmapAndTimestamp;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.ImageNotModifiedException;
import com.renratia.mobile.symphony.model.ImageRetrievalException;
import com.renratia.mobile.symphony.tasks.handlers.IImageTaskHandler;

// Task to fetch one image of an item through the connection manager.
public class ImageTask<T> extends AsyncTask<IImageTaskArgs, Void, BitmapAndTimestamp> {
    private IImageTaskHandler<T> m_handler = null;
    private T m_item = null;
    /**
     * Set only when getImage throws ImageNotModifiedException; onPostExecute checks it before
     * looking at the result.
     */
    private boolean m_notModified = false;

    public ImageTask(IImageTaskHandler<T> handler) {
        m_handler = handler;
    }

    public T getItem() {
        return m_item;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected BitmapAndTimestamp doInBackground(IImageTaskArgs... params) {
        IImageTaskArgs args = params[0];
        // Unchecked cast under erasure: if the request's item is not a T, nothing fails here, only
        // later where the handler uses it as T.
        m_item = (T) args.getRequest().getItem();
        try {
            BitmapAndTimestamp result = args.getConnectionManager().getImage(args.getLink(), args.getWidth(), args.getHeight(),
                    args.isInAllAlarmsList(), args.isStreamingVideo(), args.getLastImageId());
            // Video frames keep the ETag on the camera so the next frame request can get a 304.
            if (result != null && result.getBitmap() != null && args.isStreamingVideo() && m_item instanceof ICamera) {
                ((ICamera) m_item).setImageLastModified(result.getTimestamp());
            }
            return result;
        } catch (ImageNotModifiedException e) {
            m_notModified = true;
        } catch (ImageRetrievalException e) {
            // A retrieval error falls through to a null result, which onPostExecute reports as
            // imageFetchError.
            Log.d("Symphony", "ImageTask::doInBackground() - getImage failed: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(BitmapAndTimestamp result) {
        if (m_handler == null) {
            return;
        }
        if (m_notModified) {
            m_handler.onNotModified(this, m_item);
        }
        else if (result == null || result.getBitmap() == null) {
            // Covers both a thrown retrieval error and a result without a bitmap.
            m_handler.onFailed(this, m_item, R.string.imageFetchError);
        }
        else {
            m_handler.onSuccess(this, result.getBitmap(), result.getTimestamp(), m_item);
        }
    }
}
