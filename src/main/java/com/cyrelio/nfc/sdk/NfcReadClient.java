/*
 * Reads an NfcB card by relaying it through a TCP server. A tag from a discovered-tech intent is
 * connected, and ConnectThread opens a socket to the configured address. connectSocket then starts
 * a ConnectedThread that posts begin, progress and result messages to a ReadHandler on a fresh
 * HandlerThread. returnData ends every read: it reports the result, cancels the connection, closes
 * the tag and releases any waiting latch. Async reads deliver through OnClientCallback, while
 * readCardWithIntent blocks on a CountDownLatch for up to ten seconds. init must run with an
 * Activity context before enableDispatch or disableDispatch is called.
 */
package com.cyrelio.nfc.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Function: 连接tcpserver进行连接服务器管理
 */
public class NfcReadClient implements ConnectThread.OnConnectSocketListener, ConnectedThread.OnThreadCallback {

    /**
     * Set by init; the dispatch methods cast it to Activity, and it is handed to each
     * ConnectedThread.
     */
    private Context context = null;
    private static NfcReadClient instance;
    /**
     * Replaced on every new socket; the handler re-sends reads through it when it retries.
     */
    private static ConnectedThread connectedThread;
    private ConnectThread connectThread;
    //连接状态
    public static final int Disconnect = 0;//未连接
    public static final int Connecting = 1;//连接中
    public static final int Connected = 2;//已连接
    //读取方式
    private final int MODE_ASYNC =  0X1000;
    private final int MODE_SYNC = 0X1001;
    private int readMode;

    /**
     * Holds Disconnect, Connecting or Connected; connect() reads it to choose between dialing anew
     * and reusing the socket.
     */
    public static int STATE;
    private String IP = "";
    private int PORT;
    private NfcB mTag;
    /**
     * True from connectResult until returnData; while it is set, the intent entry points return
     * without starting a read.
     */
    private boolean readFlag;
    /**
     * Highest progress reported so far; it is reset to 0 when each read starts.
     */
    private int progress;
    private NfcAdapter mAdapter;
    private IDCardItem retIDCard = null;
    PendingIntent mPendingIntent;
    /**
     * Foreground dispatch only delivers ACTION_TECH_DISCOVERED intents for tags that expose NfcB.
     */
    IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
    IntentFilter[] mFilters = new IntentFilter[]{tech};
    String[][] mTechLists = new String[][]{new String[]{NfcB.class
            .getName()}};

    private HandlerThread mHandlerThread;
    private ReadHandler mainHandler;
    private OnClientCallback clientCallback;
    //阅读状态
    public  static final int READ_BEGIN = 0X100001;
    public static final int READ_PROGRESS = 0X100002;
    public static final int READ_RESULT = 0X100003;
    /**
     * Reset to 0 per read, so one read gets three re-sends, or four attempts in all.
     */
    private int repeatCount;

    static {
        //头像解码的动态库
        System.loadLibrary("wlt2bmp");
        System.loadLibrary("iskaer");
    }

    private native int iskaerNativeMethod(String str);


    public int getConnect() {
        return STATE;
    }

    private void setState(int connect) {
        STATE = connect;
    }

    public void setClientCallback(OnClientCallback clientCallback){
        this.clientCallback = clientCallback;
    }
    /**
     * Runs on the looper of the HandlerThread created in connectSocket, so callbacks fire on that
     * thread.
     */
    class ReadHandler  extends Handler{

        ReadHandler(){}

        ReadHandler(Looper looper){ super(looper);}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case READ_BEGIN: {
                    if (clientCallback != null) {
                        clientCallback.preExcute(System.currentTimeMillis());
                    }
                    break;
                }
                case READ_PROGRESS:
                    onReadProgress(msg.arg1);
                    break;
                case READ_RESULT:{
                    // A nonzero arg1 is an error code from the connection thread; it is reported
                    // without looking at obj.
                    int recode = msg.arg1;
                    byte[] recv = (byte[]) msg.obj;
                    if (recode != 0){
                        returnData(new IDCardItem(recode));
                        return;
                    }
                    if (recv != null) {
                        // A reply of four bytes or fewer counts as a failed read. Example: with
                        // repeatCount at 0, 1 and 2 the read is re-sent, and at 3 the error is
                        // mapped below.
                        if (recv.length <= 4) {

                            LogUtils.e(ByteUtils.formatData(recv));
                            if(repeatCount < 3){
                                repeatCount++;
                                connectedThread.beginReadCard(mTag);
                            }else {
                                // After three retries of a short reply of four bytes or less, the
                                // third byte picks the error: 0x41 and 0x81 give 5, 0x69 gives 9,
                                // 0x31 gives 10, and any other value (0 to 255) is passed on.
                                int err = recv[2] & 0xff;
                                if (err == 0x41 || err == 0x81) {
                                    err = 5;
                                } else if (err == 0x69) {
                                    err = 9;
                                } else if (err == 0x31) {
                                    err = 10;
                                }
                                returnData(new IDCardItem(err));
                            }
                        } else {
                            // A full reply is parsed into a card item; progress is pushed to 100
                            // before the result goes out.
                            IDCardItem result = new IDCardItem(recv);
                            if (progress != 100) {
                                onReadProgress(100);
                            }
                            returnData(result);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The argument is not read. Called after a new socket and by connect() when already connected,
     * so each read restarts the retry count and progress.
     */
    private void connectResult(boolean result) {
        //连接成功执行读卡指令
        repeatCount = 0;
        readFlag = true;
        if (clientCallback != null){
            clientCallback.preExcute(System.currentTimeMillis());
        }
        progress = 0;
        connectedThread.beginReadCard(mTag);
        LogUtils.v("服务器已连接");
    }

    /**
     * 返回读卡结果
     */
    private void returnData(IDCardItem result){
        // In sync mode no callback fires; the blocked caller picks up retIDCard after the latch
        // opens.
        if (clientCallback != null && readMode == MODE_ASYNC) {
            clientCallback.readResult(result);
        }
        retIDCard = result;
        // Any retCode other than 1 drops the tag reference, so the close below only runs for a
        // read that returned 1.
        if (result.retCode != 1) {
            mTag = null;
        } else {
            if (progress != 100) {
                onReadProgress(100);
            }
        }
        readFlag = false;
        // Cancels the connected thread and sets Disconnect, so the next read dials a new socket.
        disconnect(true);
        if (mTag != null && mTag.isConnected()) {
            try {
                mTag.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared after counting down, so a later async read cannot touch a latch nobody waits on.
        if (latch != null) {
            latch.countDown();
            latch = null;
        }
        return;
    }

    /**
     * Creates the single shared instance on first use; the constructor is private.
     */
    public static NfcReadClient getInstance() {

        if (instance == null) {
            instance = new NfcReadClient();
        }
        return instance;
    }

    private NfcReadClient() {

    }

    /**
     * Disconnect starts a new ConnectThread, Connected reuses the socket at once, and Connecting
     * does nothing.
     */
    private synchronized void connect() {
        if (STATE == Disconnect) {
            setState(Connecting);
            if (connectThread != null) {
                connectThread.cancel();
            }
            connectThread = new ConnectThread(this, IP, PORT);
            connectThread.start();
        } else if (STATE == Connected) {
            connectResult(true);
        }
    }

    /**
     * Cancels both threads and dials the given address whatever the current state.
     */
    private synchronized void reconnect(String IP, int PORT) {
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        setState(Connecting);
        if (connectThread != null) {
            connectThread.cancel();
        }

        connectThread = new ConnectThread(this, IP, PORT);
        connectThread.start();
    }

    private void disconnect(boolean Reconnect) {
        if (STATE != Connected) {
            return;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
        }
        setState(Disconnect);
    }


    @Override
    public void connectSocket(Socket socket) {
        // A null socket means the connection failed: code 4 goes through returnData, which also
        // releases a blocking reader.
        if (socket == null) {
            setState(Disconnect);
            returnData(new IDCardItem(4));
            return;
        }
        setState(Connected);
        // Each successful connection starts a new handler thread, so results are handled off the
        // caller's thread; the one of the connection before it ends.
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
        mHandlerThread = new HandlerThread("handler_thread");
        mHandlerThread.start();

        mainHandler = new ReadHandler(mHandlerThread.getLooper());
        connectedThread = new ConnectedThread(context,socket, mainHandler);
        connectedThread.start();
        // Starts the first read on the new connection.
        connectResult(true);
    }

    /**
     * 设置服务器地址
     */
    public void setServerAddr(String ip, int port) {
        this.IP = ip;
        this.PORT = port;
        LogUtils.v("ip=" + ip + ", port=" + port);
    }


    /**
     * Ignored while a read runs, and tags without NfcB are dropped silently. Errors from readCert
     * never reach returnData, so they are sent to the callback here.
     */
    public synchronized void onNewIntent(Intent intent) {

        if (this.readFlag) {
            return;
        }

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

            Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] mTechList = t.getTechList();
            List<String> liststr = Arrays.asList(mTechList);
            if (liststr.contains("android.nfc.tech.NfcB")) {
                readMode = MODE_ASYNC;
                mTag = NfcB.get(t);
                int ret = readCert();
                if (ret != 0) {
                    if (clientCallback != null) {
                        clientCallback.readResult(new IDCardItem(ret));
                    }
                }
            } else {
                return;
            }

        }
    }

    /**
     * Same steps as onNewIntent.
     */
    public synchronized void readCardWidhIntentAsync(Intent intent) {

        if (this.readFlag) {
            return;
        }

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

            Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] mTechList = t.getTechList();
            List<String> liststr = Arrays.asList(mTechList);
            if (liststr.contains("android.nfc.tech.NfcB")) {
                readMode = MODE_ASYNC;
                mTag = NfcB.get(t);
                int ret = readCert();
                if (ret != 0) {
                    if (clientCallback != null) {
                        clientCallback.readResult(new IDCardItem(ret));
                    }
                }
            } else {
                return;
            }

        }
    }
    /**
     * Created by readCertWithBlocking and counted down by returnData.
     */
    CountDownLatch latch;
    int ret;
    int index;
    /**
     * 在intent中实例化NfcB，并返回数据
     */
    public IDCardItem readCardWithIntent(Intent intent) {
        retIDCard = null;

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

            Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] mTechList = t.getTechList();
            List<String> liststr = Arrays.asList(mTechList);
            if (liststr.contains("android.nfc.tech.NfcB")) {
                readMode = MODE_SYNC;
                mTag = NfcB.get(t);
                index = 0;
                ret = readCertWithBlocking();
                if (ret != 0) {
                    retIDCard = new IDCardItem(ret);
                }
            } else {
                retIDCard = new IDCardItem(7);
            }
        } else {
            retIDCard = new IDCardItem(6);
        }

        return retIDCard;
    }


    /**
     * The PendingIntent relaunches the same activity class with SINGLE_TOP, so a tag intent
     * reaches the running activity instead of a new one.
     */
    public boolean init(Context mContext) {
        boolean ret = checkNfcEnable(mContext);
        this.context = mContext;
        if (ret) {
            mPendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, context.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        }
        return ret;
    }

    /**
     * context must be an Activity, or the cast fails.
     */
    public boolean enableDispatch() {
        boolean ret = checkNfcEnable(context);
        if (ret) {
            mAdapter.enableForegroundDispatch((Activity) context, mPendingIntent, mFilters, mTechLists);
        }
        return ret;
    }

    public boolean disableDispatch() {
        boolean ret = checkNfcEnable(context);
        if (ret) {
            mAdapter.disableForegroundDispatch((Activity) context);
        }
        // Clears readFlag, so the next tag can start a read even if the last one never finished.
        this.readFlag = false;
        return ret;
    }

    /**
     * 检查nfc是否打开
     */
    public boolean checkNfcEnable(Context mContext) {
        // Also refreshes mAdapter, which the dispatch methods use right after this call.
        mAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mAdapter == null || !mAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 读取证书
     */
    private int readCert() {

        int error = 0;

        if (this.readFlag) {
            error = -3;
        }

        if (mTag == null) {
            error = -1;
        }

        try {
            mTag.connect();
            if (!mTag.isConnected()) {
                error = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = -1;
        }
        if (error != 0) {
            mTag = null;
            return error;
        }

        connect();
        return error;
    }


    /**
     * Like readCert, but an empty IP or port 0 gives -2 first, and later checks override it.
     * Example: an empty IP and a failed tag connect return -1.
     */
    private int readCertWithBlocking() {
        int ret = 0;
        if (TextUtils.isEmpty(IP) || PORT == 0) {
            ret = -2;
        }

        if (this.readFlag) {
            ret = -3;
        }

        if (mTag == null) {
            ret = -1;
        }

        try {
            mTag.connect();
            if (!mTag.isConnected()) {
                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        if (ret != 0) {
            mTag = null;
            return ret;
        }

        // 超时前未收到结果时返回的默认值
        retIDCard = new IDCardItem(8);
        latch = new CountDownLatch(1);
        // The latch is set before connect(), which may return the result at once and clear the field.
        CountDownLatch done = latch;
        connect();
        try {
            // On timeout the wait just ends and retIDCard keeps code 8; 0 is returned so the
            // caller takes retIDCard.
            done.await(10 ,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Lower values are dropped and equal ones re-sent. Example: 40 then 30 reports only 40, and 40
     * twice reports 40 twice.
     */
    public synchronized void onReadProgress(int progress) {
        if (this.progress <= progress) {
            if (clientCallback != null) {
                clientCallback.updateProgress(progress);
            }
            this.progress = progress;
        }
    }

    /**
     * Does nothing; read results arrive through READ_RESULT messages on the handler.
     */
    @Override
    public void retData(byte[] msg) {

    }

    @Override
    public void retProgress(int progress) {
        LogUtils.e("retProgress" + progress);
    }

    @Override
    public void retError(int error) {
        LogUtils.e("errCode" + error);
    }

}
