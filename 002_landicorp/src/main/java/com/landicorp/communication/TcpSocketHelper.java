/*
 * Wraps blocking java.net TCP calls for client and server use, turning failures into null, false
 * or -1 returns that are logged rather than thrown. A client takes a Socket from connect,
 * exchanges data through sendBytes, receiveBytes or receiveFully, and passes it to closeSocket; a
 * server goes createServerSocket, acceptClient, closeServerSocket. No per-connection state is
 * kept, so one instance can serve many sockets.
 */
package com.landicorp.communication;

import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An helper to :
 *<p>{@code Step 1:Connect to Server}</p>
 *<p>{@code Step 2:Send and Receive Message}</p>
 *<p>{@code Step 3:Close Socket}</p>
 *<br></br>
 *<p>{@code SoTimeout} indicates how long the blocking call will wait for a response before giving up</p>
 */

public class TcpSocketHelper {

    private static final String TAG = "landi_tag_andcomlib_Tcp";

    /**
     * Connect to the tcp ,return null if failed to.
     */
    public Socket connect(String host, int port, int timeout) {
        // Any exception, including a timeout after timeout ms, yields null, so callers test the
        // result instead of catching.
        Socket socket = new Socket();
        InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
        try {
            socket.connect(remoteAddr, timeout);
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
        Logger.log(TAG, "connect ip:" + host + " port:" + port + (socket == null ? " error" : " success"));
        return socket;
    }

    public boolean closeSocket(Socket socket) {
        // A null socket counts as closed and returns true, so whatever connect returned can be
        // passed in without a check.
        if (socket == null)
            return true;
        boolean b = true;
        try {
            socket.close();
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
        }
        Logger.log(TAG, "close socket " + b);
        return b;
    }

    /**
     * Synchronized on the helper, so callers sharing one instance cannot interleave their writes;
     * any exception, including one from a null socket, yields false.
     */
    public synchronized boolean sendBytes(Socket socket, byte[] bytes) {
        boolean b = true;
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
        }
        Logger.log(TAG, "sendMsg " + b);
        return b;
    }

    public int receiveBytes(Socket socket, byte[] result) {
        int len = -1;
        try {
            // One read may deliver fewer than result.length bytes; -1 means end of stream or an
            // IOException.
            len = socket.getInputStream().read(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return len;
    }

    public int receiveFully(Socket socket, byte[] value, int offset, int timeOut) {
        int length = 0;
        int len;
        // offset is the byte count to collect: chunks land in buf and are copied into value at the
        // running total, so offset 4 with reads of 3 then 1 returns 4, and end of stream after 3
        // returns 3.
        byte[] buf = new byte[offset];
        try {
            // The timeout applies to each read; when one expires the catch returns what was
            // gathered so far, or -1 if nothing was.
            socket.setSoTimeout(timeOut);
            while (length != offset) {
                len = socket.getInputStream().read(buf, 0, offset - length);
                if (len == -1) {
                    if (length == 0)
                        length = -1;
                    break;
                }
                if (len != 0) {
                    System.arraycopy(buf, 0, value, length, len);
                    length += len;
                }
                ThreadUtil.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (length == 0)
                length = -1;
        }
        Logger.log(TAG, "receiveMsg end . length = " + length);
        return length;
    }

    /**
     * Create a server socket, return null if failed to.
     */

    public ServerSocket createServerSocket(int port) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "createServerSocket " + serverSocket);
        return serverSocket;
    }

    /**
     * Listens for a connection to be made to this socket and accepts it,
     * waiting at most timeOut ms; returns null if failed to.
     */
    public Socket acceptClient(ServerSocket serverSocket, int timeOut) {
        Socket socket = null;
        try {
            // An idle timeout throws SocketTimeoutException, which is an IOException, so the
            // method returns null rather than propagating it.
            serverSocket.setSoTimeout(timeOut);
            socket = serverSocket.accept();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "serverSocketAccept " + socket);
        return socket;
    }

    public boolean closeServerSocket(ServerSocket serverSocket) {
        boolean b = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            b = false;
            e.printStackTrace();
        }
        Logger.log(TAG, "serverSocketClose " + b);
        return b;
    }

}
