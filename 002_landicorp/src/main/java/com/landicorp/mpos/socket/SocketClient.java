/*
 * Opens a plain TCP connection to the host and port given at construction, for BaseSocket's worker
 * thread.
 */
package com.landicorp.mpos.socket;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient extends BaseSocket{

    private String host;
    private int port;
    private int timeout;

    public SocketClient(String host,int port,int timeout){
        this.host=host;
        this.port=port;
        this.timeout=timeout;
    }

    private SocketCallback listener2;
    @Override
    public Socket connect() throws Exception {
        Socket socket = new Socket();
        // timeout is in milliseconds; 0 waits without limit.
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }
}
