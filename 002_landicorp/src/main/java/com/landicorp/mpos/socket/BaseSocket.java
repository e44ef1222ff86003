/*
 * Runs one client socket connection on a background HandlerThread. A subclass supplies connect(),
 * and start(), send(), stop() and disconnect() only queue messages for the inner SocketHandler,
 * which does the blocking I/O in arrival order. Every outcome is posted to the main looper for the
 * current listener. start() must run first, since handler is created only there; stop() reads one
 * length-prefixed packet per call.
 */
package com.landicorp.mpos.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class BaseSocket {

    private static final String TAG="AbstracSocket";

    /**
     * Read when each posted callback runs on the main thread, not when the event happens, so a
     * listener set in between receives earlier events.
     */
    private SocketCallback listener;
    public void setListener(SocketCallback listener){
        this.listener=listener;
    }

    /**
     * Set true only after connect() and both streams succeed; start() and disconnect() use it to
     * decide whether a close is queued.
     */
    private boolean connected=false;

    private SocketHandler handler;
    private HandlerThread workerThread;
    private Handler mainHandler=new Handler(Looper.getMainLooper());

    public synchronized void start(){
        // Restarting a live connection queues a close on the old handler and quits its looper
        // safely, so that queued close still runs; nulling the fields makes the old close see it
        // is no longer current.
        if(connected){
            handler.requestClose();
            workerThread.getLooper().quitSafely();
            handler=null;
            workerThread=null;
        }
        // When not connected but a worker thread remains, such as after a failed connect, its
        // looper is quit without a close message.
        if(workerThread!=null){
            workerThread.getLooper().quitSafely();
        }
        //开启工作线程
        workerThread=new HandlerThread("SocketOperator");
        workerThread.start();
        //创建连接Handler
        handler=new SocketHandler(workerThread.getLooper());
        //开启连接
        handler.requestConnect();
    }

    /**创建并返回已连接的Socket
     */
    public abstract Socket connect() throws Exception;


    /**
     * Throws NullPointerException while handler is null, before start() or after the current
     * connection closed.
     */
    public synchronized void send(byte[] data){
        handler.requestSend(data);
    }

    //请求接收一个数据包（2字节长度头+包体）
    public synchronized  void stop(){
        // Queues one receive; each call yields at most one onReceive or one RECEIIVE_FAILED, so
        // each further packet needs another call.
        handler.requestReceive();
    }

    public synchronized   void disconnect(){
        if(connected){
            handler.requestClose();
        }
    }

    /**
     * All four messages run on one looper thread, so a receive blocked in readFully holds back
     * later sends or closes until data arrives or the stream fails.
     */
    private class SocketHandler extends Handler {
        private final int MSG_CONNECT=1;
        private final int MSG_SEND=2;
        private final int MSG_RECEIVE=3;
        private final int MSG_CLOSE=4;

        private Socket socket;
        private InputStream input;
        private OutputStream output;

        public SocketHandler(Looper looper) {
            super(looper);
        }

        public void requestConnect(){
            Message msg=Message.obtain();
            msg.what=MSG_CONNECT;
            sendMessage(msg);
        }

        public void requestSend(byte[] data){
            Message msg=Message.obtain();
            msg.what=MSG_SEND;
            msg.obj=data;
            sendMessage(msg);
        }

        public void requestReceive(){
            Message msg=Message.obtain();
            msg.what=MSG_RECEIVE;
            sendMessage(msg);
        }

        public void requestClose(){
            Message msg=Message.obtain();
            msg.what=MSG_CLOSE;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CONNECT:
                    try {
                        // Any failure here, IOException or otherwise, ends in connected false and
                        // one CONNECTED_FIAILED callback.
                        socket=connect();
                        input=socket.getInputStream();
                        output=socket.getOutputStream();
                        connected=true;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onConnected();
                                }
                            }
                        });

                    } catch(IOException e){
                        connected=false;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onError(SocketCallback.SocketError.CONNECTED_FIAILED);
                                }
                            }
                        });
                    } catch (Exception e){
                        connected=false;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onError(SocketCallback.SocketError.CONNECTED_FIAILED);
                                }
                            }
                        });
                    }
                    break;
                case MSG_SEND:

                    try {
                        // data is final so the posted callback can hand the same array to onSend;
                        // if connect failed, output is null and the exception reports SEND_FAILED.
                        final byte[] data= (byte[]) msg.obj;
                        output.write(data);
                        output.flush();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onSend(data);
                                }
                            }
                        });
                    } catch (Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onError(SocketCallback.SocketError.SEND_FAILED);
                                }
                            }
                        });
                    }

                    break;
                case MSG_RECEIVE:
                    try{
                        //接收长度
                        final byte[] packet;
                        byte[] headData=new byte[2];
                        new DataInputStream(input).readFully(headData,0,2);
                        // The header is an unsigned big-endian length: 0x01 0x2C gives 1*256+44 =
                        // 300 body bytes, at most 65535.
                        int length=(headData[0]&0xFF)*256+(headData[1]&0xFF);
                        byte[] bodyData=new byte[length];
                        // readFully blocks until exactly length bytes arrive and throws
                        // EOFException if the stream ends first; zero length skips the body.
                        if(length!=0) new DataInputStream(input).readFully(bodyData,0,length);

                        // The packet keeps its header: a 300-byte body yields 302 bytes, and an
                        // empty body just the two header bytes.
                        packet=new byte[length+2];
                        //组包返回
                        System.arraycopy(headData,0,packet,0,headData.length);
                        System.arraycopy(bodyData,0,packet,2,bodyData.length);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onReceive(packet);
                                }
                            }
                        });

                    }catch (Exception e){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener!=null){
                                    listener.onError(SocketCallback.SocketError.RECEIIVE_FAILED);
                                }
                            }
                        });
                    }
                    break;
                case MSG_CLOSE:
                    try {
                        // If any close throws, the rest of this block is skipped and the catch
                        // below only clears connected.
                        input.close();
                        output.close();
                        socket.close();

                        synchronized (BaseSocket.this) {
                        // handler==this is false for a connection already replaced by start(), so
                        // an old close cannot clear the new connection's flag or fields.
                        if(handler==this) connected=false;
                        getLooper().quit();

                        // The listener is captured before it is cleared, so onDisconnected still
                        // reaches it; an old connection closed by start() reports nothing. After a
                        // reconnect, setListener must be called again.
                        final SocketCallback closedListener=handler==this?listener:null;
                        if(handler==this){
                            handler=null;
                            listener=null;
                            workerThread=null;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(closedListener!=null){
                                    closedListener.onDisconnected();
                                }
                            }
                        });
                        }
                    }catch (Exception e){
                        if(handler==this) connected=false;
                    }
            }

        }
    }
}
