/*
 * Finds servers on the local IPv4 network by UDP broadcast. The constructor starts a thread that
 * pauses one second and then runs broadcast(). That call binds the locator port and sends the
 * locate message to the first IPv4 interface's broadcast address on the identifier port. It then
 * collects replies, sending again whenever ten seconds pass without one. Each reply from an IP not
 * yet seen is added to _located and passed to the listener; _located is also the lock around the
 * listener reference, and stopListen ends both loops by setting the flag and closing the shared
 * socket.
 */
package com.renratia.mobile.symphony.locator;

import android.content.Context;
import android.util.Log;

import com.renratia.mobile.symphony.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.http.conn.util.InetAddressUtils;

public class LocatorClient {
	/**
	 * Locate packets are sent to this port, while replies come in on MB_LOCATORPORT because the
	 * socket is bound there.
	 */
	public final int MB_IDENTIFIERPORT = 32325;
  public final int MB_LOCATORPORT = 32324;
  public final String LOCATEMSG_MB = "MobileBridge Locate";
        
	/**
	 * Synchronized on both for list access and for reading or writing _listener, so setListener's
	 * snapshot and broadcast's add-then-read-listener step cannot interleave.
	 */
	List<LocatorInfo> _located = new Vector<LocatorInfo>();
	ILocatorClientListener _listener;
	/**
	 * Set by getInstance on first use; the public constructor can still make further instances,
	 * each with its own broadcast thread.
	 */
	static LocatorClient _instance = null;
	
	String _locateMessage = null;
	Context _context;
	static String UDP_BROADCAST = "UDPBroadcast";
	Thread UDPBroadcastThread;
	DatagramSocket socket;
	/**
	 * Volatile so a stopListen call from another thread is seen by the loops in the constructor's
	 * thread and in broadcast.
	 */
	volatile boolean _stopped = false;
	
	/**
	 * Only the context from the call that creates the instance is kept; later calls return that
	 * same instance and ignore their argument.
	 */
	public static LocatorClient getInstance(Context context) {
		if (_instance == null) {
			_instance = new LocatorClient(context);
		}
		return _instance;
	}
	
	/**
	 * Starts a background thread that never stops on its own. Every second it calls broadcast(). A
	 * SocketException keeps the loop going until stopListen is called; any other exception is
	 * logged and ends the thread for good.
	 */
	public LocatorClient(Context context) {
		_context = context;
		
		new Thread(new Runnable() {

			@Override
            public void run() {
                while(!_stopped){
                  try {
                    // The pause comes before each broadcast() call, so after a SocketException
                    // such as a failed bind the next attempt waits one second.
                    Thread.sleep(1000);
                    broadcast();
                  }
                  catch (SocketException e) {
                    // socket errors: keep retrying
                  }catch (Exception e) {
                    Log.e("Symphony", "UDP: " + e.toString());
         							break;
                  } 
                }

	        }
		}).start();
	}
	
	/**
	 * The copy is taken under the same lock that broadcast holds while adding a server and reading
	 * the listener, so each server ends up in exactly one place: in this copy, or reported to the
	 * new listener.
	 */
	public List<LocatorInfo> setListener(ILocatorClientListener listener) {
		synchronized (_located) {
			_listener = listener;
			
			return new Vector<LocatorInfo>(_located);
		}
	}
	
	public int getNumberOfLocatedServers() {
		synchronized (_located) {
			return _located.size();
		}
	}
	
	/* Vendor-specific locate message, cached after the first lookup */
	private String getLocateMessage() {
  	if (_locateMessage != null) {
  		return _locateMessage;
  	}
  	// Read once from resources: one specific vendor value yields the bare message and any other is
  	// put in front, e.g. vendor_type "X" gives "X MobileBridge Locate".
  	String vendorType = _context.getResources().getString(R.string.vendor_type);
		if (vendorType.equals("Senstar")) {
			_locateMessage = LOCATEMSG_MB;
		}
		else {
			_locateMessage = vendorType + " " + LOCATEMSG_MB;
		}
		
		return _locateMessage;
	}
	
	/**
	 * Sends the locate packet, then reads replies until a receive fails, then sends again. It
	 * returns once stopListen was called, else only by throwing, and the socket is always closed
	 * on the way out.
	 */
	void broadcast() throws IOException {
    // The finally block below closes the socket on every exit, so in practice each call binds a
    // new socket; a busy port throws a SocketException that the constructor's loop retries.
    if ( socket == null || socket.isClosed() ) {
      socket = new DatagramSocket(MB_LOCATORPORT);
    }
    byte[] sendData = getLocateMessage().getBytes();
    // With no non-loopback IPv4 address, getNetworkInterface returns null and getBroadcastAddress
    // throws NullPointerException, which the constructor's loop logs and then stops on.
    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), MB_IDENTIFIERPORT);          
    // With no reply for ten seconds, receive throws SocketTimeoutException, the catch below
    // absorbs it and the outer loop sends the locate packet again.
    socket.setSoTimeout(10 * 1000);
    try {
      while (!_stopped) {
        // An exception here, e.g. after stopListen closed the socket, is not caught inside this
        // method and leaves through the finally block.
        socket.send(sendPacket);
        try {
          // keep receiving answers until a receive fails, then send again
          while (true) {
            byte[] recvBuf = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(receivePacket);
            String remoteIp = receivePacket.getAddress().getHostAddress();
            // getData returns the whole 1024-byte buffer, so the unused zero bytes decode to NUL
            // characters, which trim removes along with leading and trailing spaces; a 20-byte
            // reply thus yields 20 characters, not 1024.
            String response = new String(receivePacket.getData()).trim();
            LocatorInfo serverInfo = new LocatorInfo(response, remoteIp);
            
            // Servers are keyed by sender IP only: a later reply from the same IP with a different
            // message is logged but neither stored nor reported.
            boolean found = false;
            synchronized (_located) {
	            for (LocatorInfo info : _located) {
	            	if (info.IP.compareTo(serverInfo.IP) == 0) {
	            		found = true;
	            		break;
	            	}
	            }
            }
            if (!found) {
	            ILocatorClientListener listener;
	            synchronized (_located) {
		            _located.add(serverInfo);
		            listener = _listener;
	            }
	            // The listener runs outside the lock and on this broadcast thread, not the UI
	            // thread.
	            if (listener != null) {
	            	listener.notifyNewItemAdd(serverInfo);
	            }
            }
            
            Log.i("Symphony", "UDP: " + "Got UDP broadcast from " + remoteIp + ", message: " + response);
          }
        }catch (Exception e) {
          Log.i("Symphony", "err: " + e.getMessage());
        }
      }
    }finally {
      socket.close();
    }
	}
	
  /**
   * Closing the socket makes a blocked receive fail at once, so broadcast sees the flag without
   * waiting out the ten-second timeout.
   */
  public void stopListen() {
    _stopped = true;
    if (socket != null) {
      socket.close();
    }
  }

  /**
   * Returns the first non-loopback address of the requested family in the order the platform lists
   * interfaces and their addresses, or null when none matches or the lookup throws.
   */
  public static InterfaceAddress getNetworkInterface(final boolean useIPv4) {
    try {
      final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      InetAddress inetAddr;
      for (final NetworkInterface intf : interfaces) {
        for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
	        inetAddr = interfaceAddress.getAddress();
	
	        if (!inetAddr.isLoopbackAddress()) {
	                if (inetAddr.getClass() == Inet4Address.class && useIPv4) {
	                return interfaceAddress;
	            } else if (inetAddr.getClass() == Inet6Address.class && !useIPv4) {
	                return interfaceAddress;
	            }
	        }
        }
      }
    } catch (final Exception ignored) {
    }
    return null;
  }
  
  public static InetAddress getBroadcastAddress() throws IOException {
    InterfaceAddress interfaceAddress = getNetworkInterface(true);
    // getBroadcast can return null when the interface has no broadcast address.
    return interfaceAddress.getBroadcast();
  }
  
  /**
   * Get IP address from first non-localhost interface
   * @param useIPv4  true=return ipv4, false=return ipv6
   * @return  address or empty string
   */
	public static String getIPAddress(final boolean useIPv4) {
    InterfaceAddress interfaceAddress = getNetworkInterface(useIPv4);
    try {
      // A null interface throws NullPointerException here, caught below to give an empty string.
      // Upper-casing affects only IPv6 hex, e.g. "fe80::1%wlan0" becomes "FE80::1%WLAN0" and then
      // "FE80::1".
      String sAddr = interfaceAddress.getAddress().getHostAddress().toUpperCase();
      final boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
      if (useIPv4) {
        if (isIPv4) 
          return sAddr;
      } else {
        if (!isIPv4) {
          final int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
          return delim<0 ? sAddr : sAddr.substring(0, delim);
        }
      }
    } catch (final Exception ignored) { }
    return "";
  }
}
