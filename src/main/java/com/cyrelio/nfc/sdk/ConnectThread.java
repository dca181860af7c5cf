/*
 * Opens a TCP connection on its own thread and hands the outcome to a listener. run() creates the
 * socket, sets no-delay and small send/receive buffers, and connects to IP:PORT within OUTTIME
 * milliseconds. It then passes the connected socket to connectSocket, or null if any step threw.
 * cancel() closes whatever socket run() has stored.
 */
package com.cyrelio.nfc.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

//连接socket线程
public class ConnectThread extends Thread {

    private int PORT;
    private String IP;
    private int OUTTIME;
    private Socket socket;

    private OnConnectSocketListener onConnectSocketListener;

    public interface OnConnectSocketListener {
        public void connectSocket(Socket socket);
    }

    public ConnectThread(OnConnectSocketListener onConnectSocketListener, String IP, int PORT, int OUTTIME) {
        super();
        this.onConnectSocketListener = onConnectSocketListener;

        this.IP = IP;
        this.PORT = PORT;
        this.OUTTIME = OUTTIME;
    }

    public ConnectThread(OnConnectSocketListener onConnectSocketListener, String IP, int PORT) {
        super();
        this.onConnectSocketListener = onConnectSocketListener;

        this.IP = IP;
        this.PORT = PORT;
        // Without an explicit timeout, connect waits at most 5000 ms.
        this.OUTTIME = 5000;
    }

    public void run() {
        super.run();
        socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(128);
            socket.setReceiveBufferSize(2048);
            socket.connect(new InetSocketAddress(IP, PORT), OUTTIME);
        } catch (Exception e) {
            // Failure is reported only by passing null: the listener is still called and must
            // handle a null socket.
            socket = null;
            LogUtils.e("socket.test", "连接失败:" + e.toString());
        }
        if (onConnectSocketListener != null) {
            onConnectSocketListener.connectSocket(socket);
        }
    }

    public void cancel() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
