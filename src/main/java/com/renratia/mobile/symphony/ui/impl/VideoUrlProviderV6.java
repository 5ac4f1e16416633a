/*
 * Builds video URLs for a camera by appending the requested frame size and audio flag to the
 * camera's own live or historical link, then passing that to the connection manager, which returns
 * the proxy URL actually used. No direct socket address is offered, so getVideoServerSocketAddress
 * always returns null.
 */
package com.renratia.mobile.symphony.ui.impl;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;

import java.net.InetSocketAddress;

public class VideoUrlProviderV6 implements IVideoUrlProvider
{
    private ICamera m_device = null;
    private IConnectionManager m_connectionManager = null;

    public VideoUrlProviderV6(IConnectionManager connectionManager, ICamera device)
    {
        if (device == null) throw new IllegalArgumentException("device");
        if (connectionManager == null) throw new IllegalArgumentException("connectionManager");

        m_connectionManager = connectionManager;
        m_device = device;
    }

    @Override
    public InetSocketAddress getVideoServerSocketAddress()
    {
        return null;
    }

    @Override
    public String getLiveUrl(String serverIp, int width, int height, boolean audio, int decoration)
    {
        // The boolean is formatted with %s as "true" or "false"; a link "L" at 320x240 without
        // audio becomes "L?width=320&height=240&audio=false" before proxying.
        return m_connectionManager.getVideoProxyUrl(String.format("%s?width=%d&height=%d&audio=%s", m_device.getLiveLink(), width, height, audio));
    }

    @Override
    public String getHistoricalUrl(String serverIp, IHistoricalSource src, int width, int height, boolean audio, int decoration, int playbackSpeed)
    {
        // Same query as the live URL, appended to the link the camera gives for the chosen
        // historical source.
        return m_connectionManager.getVideoProxyUrl(String.format("%s?width=%d&height=%d&audio=%s", m_device.getHistLink(src), width, height, audio));
    }
}
