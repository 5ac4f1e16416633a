/*
 * Adapts IImageTaskHandler callbacks to an IImageTaskController. Each of the three outcomes goes
 * to its matching controller method with the task and the item. The success arguments are
 * reordered, because the controller takes the item before the bitmap and ETag.
 */
package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.graphics.Bitmap;

import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.handlers.IImageTaskHandler;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;

/**
 * Passes the results of an ImageTask on to an image task controller.
 */
public class ImageTaskHandler<T> implements IImageTaskHandler<T> {
    private IImageTaskController<T> m_controller;

    public ImageTaskHandler(IImageTaskController<T> controller) {
        // A null controller is rejected here, so the forwarding methods need no check.
        if (controller == null) throw new IllegalArgumentException("controller");
        m_controller = controller;
    }

    @Override
    public void onSuccess(ImageTask<T> imageTask, Bitmap image, String imageId, T metadata) {
        // imageId is the ETag, passed last so the controller can send it with the next request.
        m_controller.handleImageSuccess(imageTask, metadata, image, imageId);
    }

    @Override
    public void onNotModified(ImageTask<T> imageTask, T metadata) {
        m_controller.handleImageNotModified(imageTask, metadata);
    }

    @Override
    public void onFailed(ImageTask<T> imageTask, T metadata, int errorMessageResourceId) {
        m_controller.handleImageFailure(imageTask, metadata, errorMessageResourceId);
    }
}
