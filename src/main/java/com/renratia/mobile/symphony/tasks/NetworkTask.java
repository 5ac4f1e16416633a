/*
 * Runs one named network check in the background and hands its result as a string to a handler on
 * the UI thread. The only command recognized is IsReachable, which takes host, port and timeout as
 * the next three params and yields "true" or "false"; any other command yields "false".
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;

import com.renratia.mobile.symphony.tasks.handlers.INetworkTaskHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class NetworkTask extends AsyncTask<String, Void, String> {
    public static String IsReachable = "isReachable";
    private INetworkTaskHandler _taskHandler;

    /**
     * @param taskHandler the task completion handler
     */
    public NetworkTask(INetworkTaskHandler taskHandler) {
        _taskHandler = taskHandler;
    }

    @Override
    protected void onPostExecute(String result) {
        if (_taskHandler != null) {
            _taskHandler.onNetworkTaskComplete(result);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // equals is called on params[0], so the first param must not be null.
        if (params[0].equals(IsReachable)) {
            // params[1]: url
            // params[2]: port
            // params[3]: socket timeout in milliseconds
            return isReachable(params[1], params[2], params[3]);
        }

        return Boolean.toString(false);
    }

    private String isReachable(String url, String port, String timeout) {
        try (Socket sock = new Socket()) {
            InetAddress address = InetAddress.getByName(url);
            // Port and timeout must be decimal integer strings, since Integer.parseInt throws
            // NumberFormatException otherwise and neither catch clause handles that.
            SocketAddress sockaddr = new InetSocketAddress(address, Integer.parseInt(port));

            sock.connect(sockaddr, Integer.parseInt(timeout));
            boolean result = sock.isConnected();
            return Boolean.toString(result);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unknown host, a refused connection or a timeout all end here as "false", and
        // try-with-resources has already closed the socket.
        return Boolean.toString(false);
    }
}
