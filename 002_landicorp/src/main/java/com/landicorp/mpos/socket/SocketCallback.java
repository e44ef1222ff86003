/*
 * BaseSocket reports connect, disconnect, send, receive and failure events through these
 * main-thread callbacks.
 */
package com.landicorp.mpos.socket;

public interface SocketCallback {

    void onConnected();

    void onDisconnected();

    void onSend(byte[] data);

    void onReceive(byte[] data);

    void onError(SocketError error);


    enum SocketError{
        CONNECTED_FIAILED,SEND_FAILED,RECEIIVE_FAILED;
    }

}
