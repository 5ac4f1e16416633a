/*
 * Supplies the video server address and builds live or historical stream URLs from a server IP,
 * frame size, audio flag and decoration; historical URLs also take a source and a playback speed.
 */
package com.renratia.mobile.symphony.ui;

import com.renratia.mobile.symphony.model.IHistoricalSource;

import java.net.InetSocketAddress;

/**
 * An interface to provide video url
 */
public interface IVideoUrlProvider {
  InetSocketAddress getVideoServerSocketAddress();

  String getLiveUrl(String serverIp, int width, int height, boolean audio, int decoration);

  String getHistoricalUrl(String serverIp, IHistoricalSource source, int width, int height,
      boolean audio, int decoration, int playbackSpeed);
}
