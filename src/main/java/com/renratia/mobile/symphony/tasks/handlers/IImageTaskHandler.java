package com.renratia.mobile.symphony.tasks.handlers;

import android.graphics.Bitmap;

import com.renratia.mobile.symphony.tasks.ImageTask;

/**
 * Results of an ImageTask. imageId is the ETag of the image, given back in the next request.
 */
public interface IImageTaskHandler<T> {
    public void onSuccess(ImageTask<T> imageTask, Bitmap image, String imageId, T metadata);

    public void onNotModified(ImageTask<T> imageTask, T metadata);

    public void onFailed(ImageTask<T> imageTask, T metadata, int errorMessageResourceId);
}
