/*
 * Builds RTSP URLs that point straight at the server's video proxy port. The constructor captures
 * the current connection and the connected server information once and fails if either is missing,
 * so a provider must be created only after a connection exists, and later changes to the current
 * connection are not seen. Live and historical URLs share one base carrying camera id,
 * credentials, decoration and maximum resolution. The host in both the URL and the socket address
 * comes from getServerIP.
 */
package com.renratia.mobile.symphony.ui.impl;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.server.impl.TextUtils;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class VideoUrlProviderV7 implements IVideoUrlProvider
{
    private ICamera m_device = null;
    private IServerInformation m_serverInfo = null;
    private IServerConnection m_serverConnection = null;
    private IConnectionManager m_connectionManager = null;

    public VideoUrlProviderV7(IConnectionManager connectionManager, ICamera device)
    {
        if (connectionManager == null) throw new IllegalArgumentException("serverConnection");
        if (device == null) throw new IllegalArgumentException("device");

        m_device = device;
        m_connectionManager = connectionManager;

        m_serverConnection = m_connectionManager.getCurrentConnection();
        // Both lookups are checked here so the URL builders below use these fields without null
        // checks.
        if (m_serverConnection == null) throw new NullPointerException("ServerConnection is null");

        m_serverInfo = m_connectionManager.getConnectedServerInformation();
        if (m_serverInfo == null) throw new NullPointerException("serverInfo is null");
    }

    @Override
    public InetSocketAddress getVideoServerSocketAddress()
    {
        InetAddress address;
        try
        {
            // An unresolvable host yields null instead of propagating the exception.
            address = InetAddress.getByName(getServerIP());
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            return null;
        }

        return new InetSocketAddress(address, m_serverInfo.getVideoProxyListeningPort());
    }

    @Override
    public String getLiveUrl(String serverIp, int width, int height, boolean audio, int decoration)
    {
        return buildBaseRtspUrl(width, height, audio, decoration);
    }

    @Override
    public String getHistoricalUrl(String serverIp, IHistoricalSource src, int width, int height, boolean audio, int decoration, int playbackSpeed)
    {
        long millis = src.getMillis();
        // Scales the source's millisecond position by 10000 for the seek parameter, so 1500 ms
        // becomes seek=15000000.
        millis *= 10000;
        int speed;

        // Only the direction of playbackSpeed is kept: any negative value gives -20, zero or
        // positive gives 20.
        if (playbackSpeed < 0)
        {
            speed = -20;
        }
        else
        {
            speed = 20;
        }

        // Starts with an ampersand because it is appended after the base URL's existing query.
        String template = "%s&speed=%d&seek=%d";

        String baseUri = buildBaseRtspUrl(width, height, audio, decoration);

        return String.format(template, baseUri, speed, millis);
    }

    private String buildBaseRtspUrl(int width, int height, boolean audio, int decoration)
    {
        String sPass = null;
        String sUser = null;
        try {
                 // Both values are percent-encoded so characters such as & or = cannot split the
                 // query string; an encoding failure makes the whole URL empty.
                 sPass = URLEncoder.encode(TextUtils.encodePassword(m_serverConnection.getPassword()), "UTF-8");
                 sUser = URLEncoder.encode(m_serverConnection.getUserName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        String template = "rtsp://%s:%d/live?camera=%d&user=%s&pass=%s&Decorate=%d&Transcode=MP4V&maxRes=%dx%d";

        return String.format(template, getServerIP(), m_serverInfo.getVideoProxyListeningPort(), m_device.getDeviceId(), sUser, sPass, decoration, width, height);
    }

    private String getServerIP()
    {
        // Defaults to the device's own server IP; only when a picker exists and chooses External
        // is it replaced by the address the user connected to.
        String ip = m_device.getServerIP();

        IServerIpTypePicker ipPicker = m_connectionManager.getServerIpTypePicker();
        if(ipPicker != null && ipPicker.pickServerIpType() == IServerIpTypePicker.IpType.External)
        {
            ip = m_serverConnection.getServerAddress();
        }

        return ip;
    }
}
