package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IImageRequest;

/**
 * What an ImageTask fetches: the image link of a request's item at a size, with the ETag of the
 * image already held (empty for none).
 */
public interface IImageTaskArgs {
    IConnectionManager getConnectionManager();

    IImageRequest<?> getRequest();

    String getLink();

    int getWidth();

    int getHeight();

    boolean isInAllAlarmsList();

    boolean isStreamingVideo();

    String getLastImageId();
}
