package com.renratia.mobile.symphony.model;

public interface IImageRequest<T extends ISymphonyItem>
{
	T getItem();
	/** True for a single full-screen image (not a grid thumbnail, so not from the list cache). */
	boolean isFullImage();
}
