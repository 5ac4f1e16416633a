package com.renratia.mobile.symphony.ui.controllers;

import android.graphics.Bitmap;

import com.renratia.mobile.symphony.tasks.ImageTask;

/**
 * A controller that loads item images through ImageTask and ImageTaskHandler.
 */
public interface IImageTaskController<T> {
    void handleImageSuccess(ImageTask<T> task, T item, Bitmap b, String imageId);

    void handleImageNotModified(ImageTask<T> task, T item);

    void handleImageFailure(ImageTask<T> task, T item, int errorMessageResourceId);
}
