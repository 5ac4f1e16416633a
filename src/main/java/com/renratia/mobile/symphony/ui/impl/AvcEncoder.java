/*
 * Turns NV21 camera frames into an H.264 byte stream. init must run first; if the codec cannot
 * start, offerEncoder returns empty arrays and close does nothing. Each offerEncoder call queues
 * one frame and drains all ready output. It keeps the codec-config buffer for later use rather
 * than returning it.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * H.264 encoder for camera preview frames (NV21). Each key frame is preceded by the SPS/PPS so
 * the receiver can start decoding at any key frame.
 */
public class AvcEncoder
{
	/**
	 * 10 ms wait for a free input buffer.
	 */
	private static final long TIMEOUT_US = 10000;

	private MediaCodec m_codec;
	private int m_fps;
	private long m_frameIndex = 0;
	private byte[] m_config = new byte[0];

	public void init(int width, int height, int fps, int bitRate)
	{
		m_fps = fps;
		try
		{
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			// Requests a key frame every second, so a receiver waits at most about a second for a
			// start point.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			m_codec = MediaCodec.createEncoderByType("video/avc");
			m_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			m_codec.start();
		}
		catch (Exception e)
		{
			Log.e("Symphony", "AvcEncoder::init() - Cannot start the encoder: " + e);
			// A null codec is the failed state that the other methods check for.
			m_codec = null;
		}
	}

	/**
	 * Queues one NV21 frame and returns the encoded output available so far (possibly empty).
	 */
	public byte[] offerEncoder(byte[] frame)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (m_codec == null)
			return out.toByteArray();

		try
		{
			// If no input buffer frees up in time, the frame is dropped, but the loop below still
			// collects output that is ready.
			int inIndex = m_codec.dequeueInputBuffer(TIMEOUT_US);
			if (inIndex >= 0)
			{
				ByteBuffer in = m_codec.getInputBuffer(inIndex);
				in.clear();
				int length = Math.min(frame.length, in.capacity());
				in.put(toNV12(frame), 0, length);
				// Presentation time in microseconds from the frame count. At 25 fps, frame 50
				// gives 50 * 1000000 / 25 = 2000000. Math.max guards against a zero fps.
				m_codec.queueInputBuffer(inIndex, 0, length, m_frameIndex++ * 1000000L / Math.max(m_fps, 1), 0);
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int outIndex;
			while ((outIndex = m_codec.dequeueOutputBuffer(info, 0)) >= 0)
			{
				ByteBuffer encoded = m_codec.getOutputBuffer(outIndex);
				byte[] data = new byte[info.size];
				encoded.position(info.offset);
				encoded.get(data);
				// The bytes are copied out before release, because released buffers go back to the
				// codec.
				m_codec.releaseOutputBuffer(outIndex, false);

				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					m_config = data;
					continue;
				}
				if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
					out.write(m_config);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			Log.e("Symphony", "AvcEncoder::offerEncoder() - Encoding failed: " + e);
		}

		return out.toByteArray();
	}

	public void close()
	{
		if (m_codec == null)
			return;
		try
		{
			m_codec.stop();
			m_codec.release();
		}
		catch (Exception e)
		{
			Log.e("Symphony", "AvcEncoder::close() - " + e);
		}
		m_codec = null;
	}

	/**
	 * NV21 has V before U in its chroma pairs; the encoder takes NV12, U before V.
	 */
	private static byte[] toNV12(byte[] nv21)
	{
		byte[] nv12 = nv21.clone();
		// YUV420 is 1.5 bytes per pixel, so the Y plane is two thirds of the array. For 640x480,
		// 460800 bytes give ySize 307200, and only the bytes after that are swapped in pairs.
		int ySize = nv21.length * 2 / 3;
		for (int i = ySize; i + 1 < nv21.length; i += 2)
		{
			nv12[i] = nv21[i + 1];
			nv12[i + 1] = nv21[i];
		}
		return nv12;
	}
}
