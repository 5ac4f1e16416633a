/*
 * Encodes camera frames and streams them over a TCP socket to the connected server's address and
 * the transmit camera's port. startStream sets the streaming flag, builds the encoder from the
 * width, height and fps set beforehand, and starts a sender thread. addData encodes each frame
 * into a shared queue that this thread drains. The sender first authenticates with a hashed
 * "username:password", then writes each encoded chunk behind a 12-byte little-endian header until
 * isStreaming goes false or a write fails. The preview border turns green on start, red on any
 * connect or send failure, and is cleared by stopStream.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.activities.VideoTransmitActivity;
import com.renratia.mobile.symphony.ui.impl.AvcEncoder;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

public class VideoTransmitController extends SymphonyControllerBase<VideoTransmitActivity>
{
	private static final String TAG = VideoTransmitController.class.getSimpleName();
	
    /**
     * Written as the first and third little-endian ints of the authentication request.
     */
    private static final int PROTOCOL_VERSION = 1;
    private static final int PROTOCOL_TYPE = 0;
    private static final int DEFAULT_BIT_RATE = 500000;
    
    /**
     * Volatile because startStream and stopStream write it on the UI side while the sender thread
     * reads it; the send loop exits on its next pass after it turns false.
     */
    public volatile boolean isStreaming = false;
    
    private String m_ip;
    private int m_port;
    private int m_fps;
    private int m_width;
    private int m_height;
    private String m_username;
    private String m_password;    
    
    private ICamera m_camera;
    
    /**
     * Queue of encoded chunks: addData appends and the sender thread removes from the front, both
     * under a lock on this list.
     */
    ArrayList<byte []> encDataList = new ArrayList<byte []> ();
    ArrayList<Integer > encDataLengthList = new ArrayList<Integer> ();
    
    
    /** Socket to connect to and send data through. */
    Socket socket;
    AvcEncoder encoder;
    SurfaceView cameraPreview;
    
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    
    /**
     * Constructor
     *
     * @param activity
     */
    public VideoTransmitController(VideoTransmitActivity activity)
    {
      super(activity);
      Log.d(TAG, "VideoTransmitController::VideoTransmitController() - Initialization complete.");
      // The camera, address, port and credentials are read once here, so later changes to them are
      // not seen by this controller.
      m_camera = getApplication().getTransmitCamera();
      m_ip = getApplication().getConnectionManager().getServer().getAddress();
       m_port = m_camera.getPort();
      
       m_username = getCurrentConnection().getUserName();
       m_password = getCurrentConnection().getPassword();
    }
    
    /**
     * Width, height and fps are only read by encoder.init in startStream, so they must be set
     * before it is called.
     */
    public void setWidth(int width) {
    	m_width = width;
    }
    
    public void setHeight(int height) {
    	m_height = height;
    }
    
    public void setFps(int fps) {
    	m_fps = fps;
    }
    
    @Override public void loadState()
    {
		super.loadState();
    }
    
	/**
	 * Encodes the given frame and queues the result for the sender thread
	 * @param data
	 */
    public void addData (byte[] data) {
    	// Frames are dropped while not streaming, and also, without encoding, once more than 100
    	// chunks wait, which bounds memory when the network is slower than the camera.
    	if (isStreaming) {
    		if (encDataList.size() > 100) {
    			Log.e (TAG, "OUT OF BUFFER");
    			return;
    		}
    		byte[] result = encoder.offerEncoder  (data);
    		
    		// Empty encoder output is not queued, so the sender never writes a zero-length
    		// payload.
    		if (result.length > 0) {
    			synchronized (encDataList) {
        			encDataList.add(result);
        		}
    		}
    	}
    }
    
    
    /**
     * Thread for sending data.
     */
    Runnable senderRun = new Runnable() {
		@Override
		public void run() {

			byte[] encData = null;
			
			try {				
				// Connecting and authenticating run on the sender thread because Android does not
				// allow network I/O on the main thread.
				socket = new Socket (m_ip, m_port);
				mInputStream = new BufferedInputStream (socket.getInputStream());
				mOutputStream = new BufferedOutputStream(socket.getOutputStream());
				//request authentication
				boolean ret = requestAuthenticate();
				if (!ret) {
					// View changes must run on the main looper, so the red border is posted there
					// rather than set directly.
					Handler handler = new Handler (Looper.getMainLooper());
					handler.post(() -> cameraPreview
							.setBackgroundResource(R.drawable.border_red));
					socket.close();
					return;
				}
			} catch (Exception e) {

				Handler handler = new Handler (Looper.getMainLooper());
				handler.post(() -> cameraPreview
						.setBackgroundResource(R.drawable.border_red));

				e.printStackTrace();
				if (socket != null) {
					try { socket.close(); } catch (IOException e2) { e2.printStackTrace(); }
				}
				return;
			}
			
			while (isStreaming) {
				
				boolean isEmpty = true;
				synchronized (encDataList) {
					// The oldest chunk is taken first, and the write happens outside the lock so
					// addData is not held up by the network.
					if (encDataList.size() > 0) {
						encData = encDataList.remove(0);
						isEmpty = false;
					} 
				}
				
				if (isEmpty) {
					try {
						// When nothing is queued, the thread sleeps 10 ms before polling again
						// instead of spinning.
						Thread.sleep (10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				try {
					// The header is three little-endian ints: 1, the payload length, and 0. A
					// 1500-byte chunk gives 01 00 00 00 DC 05 00 00 00 00 00 00, followed by the
					// 1500 bytes.
					ByteBuffer headerBufferWrapper = ByteBuffer.allocate (12).order(ByteOrder.LITTLE_ENDIAN);
					headerBufferWrapper.putInt(1).putInt(encData.length).putInt(0);
					byte[] headerBuffer = headerBufferWrapper.array ();
				
					mOutputStream.write(headerBuffer);
					mOutputStream.write (encData, 0, encData.length);
					mOutputStream.flush();
				   } catch (IOException e) {
					   
					   Handler handler = new Handler(Looper.getMainLooper());
					   handler.post(() -> cameraPreview
							   .setBackgroundResource(R.drawable.border_red));
					   e.printStackTrace();
					   // A failed write ends the loop, and the socket is closed just after it.
					   break;
				   }
				}
			try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
			}	
    };

    
    /**
     * Start to sending data
     */
    public void startStream() {
    	
    	isStreaming = true;
    	
    	cameraPreview = (SurfaceView) this.getActivity().findViewById (R.id.svCameraPreview);
		cameraPreview.setBackgroundResource(R.drawable.border_green);
		
    	encoder = new AvcEncoder ();
		encoder.init (m_width, m_height, m_fps, DEFAULT_BIT_RATE);
		
		new Thread ( senderRun ).start();
    }
    
    
    /**
     * Stop sending data
     */
    public void stopStream(){
    	
    	isStreaming = false;
    	cameraPreview = (SurfaceView) this.getActivity().findViewById (R.id.svCameraPreview);
		// Resource id 0 removes the background, clearing the green or red border.
		cameraPreview.setBackgroundResource(0);
    	if (encoder != null) {
			encoder.close ();
		}
    	// addData checks isStreaming, which was cleared above, before it touches the encoder.
    	encoder = null;
    }	
    
    
    /**
     * Sends the hashed credentials to the server
     * @throws IllegalStateException
     * @throws IOException
     */
    private boolean requestAuthenticate () throws IllegalStateException, IOException {
        // The request is version, hash length, type, then the hash bytes; a SHA-1 hex string is 40
        // ASCII characters, so the length field is 40.
        byte[] AppProtocolVersion = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PROTOCOL_VERSION).array();
        byte[] AppProtocolType = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PROTOCOL_TYPE).array();
        byte[] password = sha1 (String.format ("%s:%s", m_username, m_password)).getBytes(StandardCharsets.US_ASCII);
        byte[] passLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(password.length).array();
        mOutputStream.write(AppProtocolVersion);
        mOutputStream.write(passLength);
        mOutputStream.write(AppProtocolType);
        mOutputStream.write(password);
        mOutputStream.flush();

        /**
         * Read response from server
         */
        Response response = Response.parseResponse(mInputStream);
        // Only status 1 counts as success; a stream that ends before the header yields -1.
        return ( response.status == 1 );
    }
	
	/**
	 * Convert given string to SHA1 string.
	 * @param text  input string.
	 * @return SHA1 encoded string.
	 */
	private String sha1 (String text) {
		 try {
		        MessageDigest md = MessageDigest.getInstance("SHA-1");
		        md.update(text.getBytes("UTF-8"));
		        byte[] digest = md.digest();
		 
		        StringBuilder sb = new StringBuilder();
		        for (byte b : digest) {
		            // Adding 0x100 and dropping the first digit zero-pads each byte to two
		            // lowercase hex digits: 0x0A becomes 0x10A, "10a", then "0a".
		            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		        }
		        
		        return sb.toString();
		    } catch (Exception e1) {
		        e1.printStackTrace();
		    }
		 
		    return null;
	}
	
	/**
	 * Response of the server to the authentication request
	 */
	static class Response 
	{
		public int status;
		final static int HEADER_LENGTH = 12;
		public static Response parseResponse(InputStream inputStream)
				throws IOException, IllegalStateException, SocketException {
			Response response = new Response();

			// Read response header from socket; a reply may come in several pieces
			byte[] data = new byte[16];
			DataInputStream dataStream = new DataInputStream(inputStream);
			int numBytesRead = HEADER_LENGTH;
			try {
				// readFully blocks until all 12 header bytes arrive, joining partial reads; an end
				// of stream before that sets status to -1.
				dataStream.readFully(data, 0, HEADER_LENGTH);
			} catch (EOFException e) {
				numBytesRead = -1;
			}
			if (numBytesRead == HEADER_LENGTH) {
				// The header's second int selects the format: type 4 means the status follows in a
				// separate 4-byte int, otherwise it is the header's third int.
				int appProtocolType = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if ( appProtocolType == 4 ) {
					dataStream.readFully(data, 0, 4);
					response.status = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				} else {
					response.status = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				}
			} else {
				response.status = -1;
			}
			Log.d(TAG, "Response from server: " + response.status);
			return response;
		}
	}
}
