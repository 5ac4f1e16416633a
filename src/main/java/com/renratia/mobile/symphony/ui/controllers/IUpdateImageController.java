package com.renratia.mobile.symphony.ui.controllers;

/**
 * A controller whose images are refreshed by UpdateImageTask.
 */
public interface IUpdateImageController {
    void updateImages();
}
