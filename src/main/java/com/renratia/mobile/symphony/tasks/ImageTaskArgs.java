/*
 * Holds the arguments of one ImageTask. Because the constructor is private, instances come only
 * from two factories: one for an item's thumbnail and one for a video frame. The factories derive
 * the alarm-grid flag, the streaming flag and the last ETag from the request's item. The
 * constructor rejects a null manager or request. Values are fixed at creation.
 */
package com.renratia.mobile.symphony.tasks;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.ISymphonyItem;

public class ImageTaskArgs implements IImageTaskArgs {
    private IConnectionManager m_manager;
    private IImageRequest<?> m_request;
    private String m_link;
    private int m_width;
    private int m_height;
    private boolean m_inAllAlarmsList;
    private boolean m_streaming;
    private String m_lastImageId;

    private ImageTaskArgs(IConnectionManager manager, IImageRequest<?> request, String link, int width, int height, boolean inAllAlarmsList, boolean streaming, String lastImageId) {
        if (manager == null) throw new IllegalArgumentException("manager");
        if (request == null) throw new IllegalArgumentException("request");
        m_manager = manager;
        m_request = request;
        m_link = link;
        m_width = width;
        m_height = height;
        m_inAllAlarmsList = inAllAlarmsList;
        m_streaming = streaming;
        // A null ETag is stored as empty, so getLastImageId never returns null.
        m_lastImageId = lastImageId == null ? "" : lastImageId;
    }

    // The item's thumbnail; grid alarm thumbnails may come from the image cache.
    public static IImageTaskArgs createArgsForThumbnail(IConnectionManager manager, IImageRequest<?> request, int width, int height) {
        // request.getItem() runs before the constructor's null check, so a null request throws
        // NullPointerException here rather than IllegalArgumentException.
        ISymphonyItem item = request.getItem();
        // Example: an alarm item whose request is not for the full image gives true; a camera
        // item, or an alarm requested full size, gives false.
        boolean inAllAlarmsList = item instanceof IAlarm && !request.isFullImage();
        // Thumbnails never count as streaming and send no ETag.
        return new ImageTaskArgs(manager, request, item.getThumbnailLink(), width, height, inAllAlarmsList, false, "");
    }

    // A video frame (live or recorded link of a camera), sent with the camera's last ETag.
    public static IImageTaskArgs createArgsForVideo(IConnectionManager manager, IImageRequest<?> request, String link, int width, int height) {
        ISymphonyItem item = request.getItem();
        // The ETag read here is the one ImageTask stores on the camera after each frame with a
        // bitmap; items that are not cameras send an empty ETag.
        String lastImageId = item instanceof ICamera ? ((ICamera) item).getImageLastModified() : "";
        return new ImageTaskArgs(manager, request, link, width, height, false, true, lastImageId);
    }

    @Override public IConnectionManager getConnectionManager() { return m_manager; }
    @Override public IImageRequest<?> getRequest() { return m_request; }
    @Override public String getLink() { return m_link; }
    @Override public int getWidth() { return m_width; }
    @Override public int getHeight() { return m_height; }
    @Override public boolean isInAllAlarmsList() { return m_inAllAlarmsList; }
    @Override public boolean isStreamingVideo() { return m_streaming; }
    @Override public String getLastImageId() { return m_lastImageId; }
}
