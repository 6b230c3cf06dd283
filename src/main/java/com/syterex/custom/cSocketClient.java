/*
 * Keeps one TCP connection to a host and reports what happens on it to registered listeners.
 * Connect starts a connector thread that opens a fresh socket and, on success, starts a receive
 * thread that polls the stream for as long as State() reports 1. Send writes on the caller's
 * thread and Send_Async on a new thread, and both report through onSendComplete or onSocketError.
 * Callbacks run on these worker threads. mSocket is shared by every thread and is replaced on each
 * Connect.
 */
package com.syterex.custom;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

public class cSocketClient {

    /**
     * Listeners in the order added; a listener added twice is notified twice.
     */
    private Vector repository;

    private String iv_IP;
    private int iv_Port;

    private boolean iv_Connected;

    public cSocketClient() {
        this.repository = new Vector();
        // An unconnected socket makes State() return 0 and Disconnect do nothing before the first
        // Connect.
        this.mSocket = new Socket();
    }

    public void addListener(SocketClientListener listener) {
        this.repository.addElement(listener);
    }

    public interface SocketClientListener extends EventListener {
        void onConnectComplete();
        void onDisconnect();
        void onSendComplete(String flag);
        void onSocketError(ErrorType err);
        void onDataReceived(byte[] data);
    }

    /**
     * The five notify methods each walk the listeners in insertion order on the calling thread, so
     * a slow listener delays the others.
     */
    public void onConnectComplete() {
        Enumeration iEnum = this.repository.elements();
        while (iEnum.hasMoreElements()) {
            SocketClientListener currentListener = ((SocketClientListener) iEnum.nextElement());
            currentListener.onConnectComplete();
        }
    }

    public void onDisconnect() {
        Enumeration iEnum = this.repository.elements();
        while (iEnum.hasMoreElements()) {
            SocketClientListener currentListener = ((SocketClientListener) iEnum.nextElement());
            currentListener.onDisconnect();
        }
    }

    public void onSendComplete(String flag) {
        Enumeration iEnum = this.repository.elements();
        while (iEnum.hasMoreElements()) {
            SocketClientListener currentListener = ((SocketClientListener) iEnum.nextElement());
            currentListener.onSendComplete(flag);
        }
    }

    public void onSocketError(ErrorType err) {
        Enumeration iEnum = this.repository.elements();
        while (iEnum.hasMoreElements()) {
            SocketClientListener currentListener = ((SocketClientListener) iEnum.nextElement());
            currentListener.onSocketError(err);
        }
    }

    public void onDataReceived(byte[] data) {
        Enumeration iEnum = this.repository.elements();
        while (iEnum.hasMoreElements()) {
            SocketClientListener currentListener = ((SocketClientListener) iEnum.nextElement());
            currentListener.onDataReceived(data);
        }
    }

    /**
     * Connector thread for Connect; it reports the result through onConnectComplete or an
     * ErrorType of type 1.
     */
    private class BackConnect_Link extends Thread {
        Socket tcpClient;
        String IP;
        int Port;
        // true while a connection attempt is in progress
        volatile boolean RetVal;

        @Override
        public final void run() {
            this.RetVal = true;
            boolean IsConn = false;
            try {
                // The read timeout set here also bounds the receive thread's blocking read; with
                // the default 5000, a silent peer frees that read every 5 s.
                this.tcpClient.setSoTimeout(cSocketClient.this.Timeout);
                InetSocketAddress sockaddr = new InetSocketAddress(this.IP, this.Port);
                this.tcpClient.connect(sockaddr, cSocketClient.this.Timeout);
                IsConn = true;
            } catch (Throwable ignored) {
            }

            // Cleared before the callbacks, so a listener that calls Connect from onSocketError
            // can start a new attempt.
            this.RetVal = false;
            if (IsConn) {
                cSocketClient.this.onConnectComplete();
                Back_DataReceive dataReceive = new Back_DataReceive();
                dataReceive.start();
            } else {
                cSocketClient.this.onSocketError(new ErrorType(1,"Connect fail",""));
            }
        }
    }

    private Socket mSocket;
    private int iv_State = 0;

    /**
     * It delivers bytes in the order they arrive, but a message may be split or merged across
     * onDataReceived calls.
     */
    private class Back_DataReceive extends Thread {
        @Override
        public final void run() {
            try {
                PushbackInputStream is = new PushbackInputStream(cSocketClient.this.mSocket.getInputStream());
                // poll the stream while the socket stays connected
                while (cSocketClient.this.State() == 1) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (is.available() > 0) {
                        // available() counts a byte pushed back by unread, so a byte taken by the
                        // probe read below comes first in the next chunk. For example, 1
                        // pushed-back byte plus 9 buffered gives a 10-byte array.
                        int rByte = is.available();
                        byte[] b = new byte[rByte];
                        is.read(b);
                        cSocketClient.this.onDataReceived(b);
                    } else try {
                        // available() stays 0 once the peer has closed; only a read tells, with
                        // -1. Silence ends the read after Timeout ms.
                        int first = is.read();
                        if (first < 0) {
                            // End of stream closes the socket and fires onDisconnect, and State()
                            // then falls to 0, which ends the loop.
                            cSocketClient.this.Disconnect();
                        } else {
                            is.unread(first);
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
            } catch (Exception e2) {
                // Closing the socket from another thread makes the blocked read throw, and the
                // thread ends here.
                Log.i("aaa", e2.getMessage());
                e2.printStackTrace();
            }
        }
    }

    public int Timeout = 5000;
    /**
     * A fresh task has RetVal false, so the first Connect is not blocked.
     */
    private BackConnect_Link Tasks_Link = new BackConnect_Link();

    public final void Connect(String IP, int Port) {
        // Calls made while an attempt is still running are dropped without notice.
        if (!this.Tasks_Link.RetVal) {
            this.iv_IP = IP;
            this.iv_Port = Port;

            try {
                // Closing the old socket makes its receive thread fail and stop, so only one
                // reader follows the current socket.
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = new Socket();

            Tasks_Link = new BackConnect_Link();
            Tasks_Link.tcpClient = mSocket;
            Tasks_Link.IP = IP;
            Tasks_Link.Port = Port;
            // set before start, so a second call at once finds the attempt running
            Tasks_Link.RetVal = true;
            Tasks_Link.start();
        }
    }

    // 0 = disconnected, 1 = connected, 2 = connecting
    public final int State() {
        // The state is worked out again on each call from the live socket and the connector flag;
        // iv_State only caches the last answer.
        if (mSocket.isConnected() && !mSocket.isClosed()) {
            iv_State = 1;
        } else if (Tasks_Link.RetVal) {
            iv_State = 2;
        } else {
            iv_State = 0;
        }
        return iv_State;
    }

    public final void Disconnect() {
        try {
            // The guard fires onDisconnect once per connection; later calls find the socket closed
            // and do nothing.
            if (mSocket.isConnected() && !mSocket.isClosed()) {
                mSocket.close();
                this.onDisconnect();
            }
        } catch (Throwable ignored) {
        }
    }

    public final boolean Send(String value, String Flag) {
        // Converts with the platform default charset.
        final byte[] b = value.getBytes();

        return Send(b, Flag);
    }

    public final boolean Send(byte[] value, String flag) {
        boolean functionReturnValue = false;
        try {
            Back_SendData Thread_SendData = new Back_SendData(mSocket, value, flag);
            // run() is called directly, so the write and the listener callbacks finish before this
            // returns. The true result only means no exception reached this method, because write
            // failures are reported to listeners.
            Thread_SendData.run();
            functionReturnValue = true;
        } catch (Throwable th) {
        }
        return functionReturnValue;
    }

    public final boolean Send_Async(String value, String Flag) {
        byte[] b = value.getBytes();

        return Send_Async(b, Flag);
    }

    public final boolean Send_Async(byte [] value,String flag) {
        boolean functionReturnValue = false;
        try {
            Back_SendData Thread_SendData = new Back_SendData(mSocket, value, flag);
            // Returns once the thread starts, so true says nothing about the write; concurrent
            // async sends may interleave on the stream.
            Thread_SendData.start();
            functionReturnValue = true;
        } catch (Throwable th) {
        }
        return functionReturnValue;
    }

    class Back_SendData extends Thread {
        Socket tcpClient;
        String flag;
        private byte[] Value;
        private int RetVal;

        private Back_SendData(Socket sock, byte[] v,String fg) {
            this.tcpClient = sock;
            this.flag = fg;
            this.Value = v;
        }

        @Override
        public final void run() {
            // The status goes 1 while writing, then 2 on success or 4 on failure; only 2 counts as
            // sent.
            this.RetVal = 1;
            try {
                OutputStream os = this.tcpClient.getOutputStream();
                os.write(this.Value, 0, this.Value.length);
                this.RetVal = 2;
            } catch (Exception e) {
                this.RetVal = 4;
                // Disconnect runs before the error callback, so listeners see onDisconnect first
                // when the socket was open.
                cSocketClient.this.Disconnect();
            }
            if (this.RetVal == 2) {
                cSocketClient.this.onSendComplete(this.flag);
            } else {
                cSocketClient.this.onSocketError(new ErrorType(2,"Send date fail",this.flag));
            }
        }
    }

    /**
     * Error report for listeners: type is 1 for a failed connect and 2 for a failed send, and flag
     * carries the caller's send flag, which is empty for connect errors.
     */
    public class ErrorType {
        public int type;
        public String msg;
        public String flag;

        public ErrorType(int iType, String sMsg,String sFlag) {
            this.type = iType;
            this.msg = sMsg;
            this.flag = sFlag;
        }
    }
}
