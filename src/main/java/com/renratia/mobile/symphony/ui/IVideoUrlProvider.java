package com.renratia.mobile.symphony.ui;

import com.renratia.mobile.symphony.model.IHistoricalSource;

import java.net.InetSocketAddress;

/**
 * An interface to provide video url
 */
public interface IVideoUrlProvider {
  InetSocketAddress getVideoServerSocketAddress();

  String getLiveUrl(String sessionID, int cameraID, int height, boolean audio, int quality);

  /**
   * The argument order differs from getLiveUrl: here audio comes before height.
   */
  String getHistoricalUrl(String sessionID, IHistoricalSource source, int cameraID, int timestamp,
      boolean audio, int height, int quality);
}
