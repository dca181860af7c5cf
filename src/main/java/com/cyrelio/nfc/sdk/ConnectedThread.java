/*
 * Relays a card-reading session between a TCP peer and an NfcB tag. run() polls the socket for
 * frames, each a six-character hex ASCII length followed by a body, and passes each body to
 * analyseData. A body with PREFIX_A answers the select or read command: after a select it triggers
 * the read, and after a read its payload is posted as READ_RESULT. A body with PREFIX_B carries a
 * command for the tag. onPostExecute wraps the tag's reply in a PREFIX_B frame with a length and
 * an XOR check byte, and sendMsg sends it back. Results, progress and errors go to the Handler, or
 * through OnThreadCallback on the main thread.
 */
package com.cyrelio.nfc.sdk;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

//连接成功线程
public class ConnectedThread extends Thread {

    private Socket socket;
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;

    /**
     * Payload of the last frame handled. analyseData drops a frame whose payload equals it, and
     * beginReadCard resets it so a new session does not discard its first reply.
     */
    private byte[] precmd;
    private final static byte[] PREFIX_A = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69};
    private final static byte[] PREFIX_B = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, 0x5a, (byte) 0xa5};

    /**
     * Error codes sent as arg1 and arg2 of READ_RESULT; an arg1 of 0 there means a successful
     * payload.
     */
    private final int TagLost = 0x02;
    private final int IOEXCEPTION = 0x03;

    SimpleDateFormat format = new SimpleDateFormat("mm:ss:SSS", Locale.CHINA);

    /**
     * Set to 2 after the select command is sent and 3 after the read command; analyseData uses it
     * to decide what a PREFIX_A reply means.
     */
    int commandFlag;
    /**
     * Prebuilt frames sent to the peer: readIDCard sends cmd, while beginReadCard and selectIDCard
     * send cmd_sel.
     */
    private byte[] cmd = new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};
    private byte[] cmd_sel = new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};

    private Handler mHandler;

    private NfcB mTag = null;

    /**
     * Running total of tag reply bytes in the current session; beginReadCard resets it, and it is
     * the basis for the progress percentage.
     */
    private int sumsize;

    private OnThreadCallback callback;

    public interface OnThreadCallback {
        void retData(byte[] data);

        void retProgress(int progress);

        void retError(int err_code);
    }

    /**
     * Messages go straight to the caller's Handler. If the socket streams cannot be opened, both
     * stay null, and the first read or write is then reported as IOEXCEPTION via the caught
     * NullPointerException.
     */
    public ConnectedThread(Context context, Socket socket, Handler mHandler) {
        running = true;
        this.socket = socket;
        this.mHandler = mHandler;

        try {
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            dataOutputStream = new DataOutputStream(socket.getOutputStream());

        } catch (IOException e) {
            dataInputStream = null;
            dataOutputStream = null;
            e.printStackTrace();
        }
    }

    public ConnectedThread(Context context, Socket socket, OnThreadCallback callback) {
        running = true;
        this.socket = socket;
        this.callback = callback;
        // 回调方式: 数据、进度和错误在主线程转给回调
        this.mHandler = new Handler(Looper.getMainLooper(), msg -> {
            // READ_PROGRESS carries the percentage in arg1. Any other message with a nonzero arg1
            // is an error code (TagLost or IOEXCEPTION), and an arg1 of 0 marks a result whose obj
            // is the payload.
            if (msg.what == NfcReadClient.READ_PROGRESS) {
                callback.retProgress(msg.arg1);
            } else if (msg.arg1 != 0) {
                callback.retError(msg.arg1);
            } else {
                callback.retData((byte[]) msg.obj);
            }
            return true;
        });

        try {
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            dataOutputStream = new DataOutputStream(socket.getOutputStream());

        } catch (IOException e) {
            dataInputStream = null;
            dataOutputStream = null;
            e.printStackTrace();
        }
    }

    /**
     * Volatile because cancel() clears it from another thread; once it is false, run() stops
     * looping and suppresses the error report.
     */
    private volatile boolean running;

    public void run() {
        super.run();
        try {
            while (running) {
                // A frame is started only once bytes are buffered; readFully then blocks until the
                // whole header and body have arrived.
                if (dataInputStream.available() > 0) {
                    byte[] length = new byte[6];
                    read(length, 0, length.length);
                    String length_string = new String(length, "UTF-8");
                    int length_int;
                    try {
                        // The header is the body length in hex, e.g. "00000a" gives 10 bytes. A
                        // non-hex header ends the loop through the IOException path.
                        length_int = Integer.valueOf(length_string, 16);
                    } catch (NumberFormatException e) {
                        throw new IOException("invalid length: " + length_string);
                    }
                    // A leading minus sign still parses, e.g. "-00001" gives -1, so negative
                    // lengths are rejected before the array is allocated.
                    if (length_int < 0) {
                        throw new IOException("invalid length: " + length_string);
                    }

                    byte[] data = new byte[length_int];
                    read(data, 0, data.length);
                    analyseData(data);
                }
            }
        } catch (IOException | NullPointerException e) {
            // cancel() closes the streams too; only a connection broken while reading is reported.
            if (running) {
                mHandler.obtainMessage(NfcReadClient.READ_RESULT, IOEXCEPTION, IOEXCEPTION, null).sendToTarget();
            }
        }

    }

    /**
     * readFully either fills exactly len bytes or throws EOFException, an IOException, when the
     * peer closes partway through.
     */
    private void read(byte[] temp, int off, int len) throws IOException {
        dataInputStream.readFully(temp, off, len);
    }

    /**
     * Synchronized so that frames written from the reader thread and from other callers do not
     * interleave on the stream. A failed write is reported to the Handler as IOEXCEPTION rather
     * than thrown.
     */
    private synchronized void write(byte[] data) {
        try {
            dataOutputStream.write(data);
            dataOutputStream.flush();
            LogUtils.i("发送完成" + format.format(new Date()));
        } catch (IOException | NullPointerException e) {
            LogUtils.e("socket 数据写入错误:" + e.toString());
            mHandler.obtainMessage(NfcReadClient.READ_RESULT, IOEXCEPTION, IOEXCEPTION, null).sendToTarget();
        }
    }

    public void clearPrecmd() {
        precmd = null;
    }


    /**
     * Starts a session: it stores the tag used for later PREFIX_B commands and resets duplicate
     * detection and progress. The select it sends sets up the next PREFIX_A reply to trigger
     * readIDCard.
     */
    public void beginReadCard(NfcB tag) {
        LogUtils.e("开始读取");
        commandFlag = 2;
        mTag = tag;
        clearPrecmd();  // 清除上次接收数据
        sumsize = 0;
        sendMsg(cmd_sel); //开始读取
    }

    public void selectIDCard() {
        commandFlag = 2;
        sendMsg(cmd_sel);
    }

    public void readIDCard() {
        commandFlag = 3;
        sendMsg(cmd);
    }

    /**
     * running is cleared before the streams close, so the IOException that the blocked read in
     * run() then throws is not reported as an error.
     */
    public void cancel() {
        try {
            running = false;
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (socket != null) {
                socket.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames shorter than 7 bytes are ignored. Bytes 0–4 are the prefix, bytes 5 and 6 are
     * skipped, and everything from index 7 on is the payload.
     */
    public synchronized void analyseData(byte[] result) {

        if (result == null || result.length < 7) {
            return;
        }
        byte[] data = Arrays.copyOfRange(result, 7, result.length);
        // A payload identical to the previous one is dropped. The check runs before the prefix
        // test, so it also applies to frames with an unknown prefix.
        if (!Arrays.equals(precmd, data)) {//防止重复收
            precmd = data;
        } else {
            return;
        }

        byte[] preamble = Arrays.copyOfRange(result, 0, 5);
        if (Arrays.equals(preamble, PREFIX_A)) {
            LogUtils.i("收到A类指令" + format.format(new Date()) + " " + ByteUtils.formatData(data));
            // After a select (flag 2) the reply only triggers the read command; after a read (flag
            // 3) the payload is the result and is posted with arg1 0.
            if (commandFlag == 2) {
                LogUtils.e(ByteUtils.formatData(data));
                readIDCard();//发送指令 读取
            } else {
                mHandler.obtainMessage(NfcReadClient.READ_RESULT, 0, 0, data).sendToTarget();
            }
        } else if (Arrays.equals(preamble, PREFIX_B)) {
            LogUtils.i("收到B类指令" + format.format(new Date()) + " " + ByteUtils.formatData(data));
            //转发到终端
            byte[] cmd;

            if (data.length < 1) {
                return;
            }
            // The last payload byte is dropped before the rest goes to the tag, e.g. a 6-byte
            // payload sends 5 bytes.
            cmd = new byte[data.length - 1];  //去掉校验字符
            System.arraycopy(data, 0, cmd, 0, cmd.length);

            /**
             * nfc 交互
             */
            long interval = System.currentTimeMillis();

            // transceive runs on the reader thread, so no further frame is read until the tag
            // answers. On failure it returns null and onPostExecute sends nothing.
            byte[] ret = doInBackground(cmd);

            if (result != null) {
                LogUtils.w("NFC耗时=" + (System.currentTimeMillis() - interval));
            }
            onPostExecute(ret);
        }
    }

    /**
     * Errors are reported to the Handler here and null is returned. A null mTag, for example
     * before beginReadCard, raises a NullPointerException that is reported as TagLost.
     */
    private byte[] doInBackground(byte[] cmd) {
        byte[] result = null;
        try {
            result = mTag.transceive(cmd);
        } catch (TagLostException e1) {
            e1.printStackTrace();
            mHandler.obtainMessage(NfcReadClient.READ_RESULT, TagLost, TagLost, null).sendToTarget();
        } catch (IOException e1) {
            e1.printStackTrace();
            mHandler.obtainMessage(NfcReadClient.READ_RESULT, IOEXCEPTION, IOEXCEPTION, null).sendToTarget();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            mHandler.obtainMessage(NfcReadClient.READ_RESULT, TagLost, TagLost, null).sendToTarget();
        }
        return result;
    }

    public synchronized void onPostExecute(byte[] result) {
        if (result == null) {
            LogUtils.w("nfc读写result为空");
            return;
        }

        int progress;
        sumsize += result.length;
        // Progress is measured against 2800 bytes, e.g. after 1400 reply bytes it is 50. It can
        // exceed 100 if more bytes arrive.
        progress = sumsize * 100 / (1400 * 2);
        mHandler.obtainMessage(NfcReadClient.READ_PROGRESS, progress, progress, null).sendToTarget();//设置进度

        ByteArrayBuffer bab = new ByteArrayBuffer(10);
        bab.append(PREFIX_B, 0, PREFIX_B.length);

        // The length field counts the reply plus the trailing check byte, e.g. a 20-byte reply
        // gives 21, written as 0x00 0x15.
        int len = result.length + 1;
        byte[] len_bytes = getBytes(len);

        bab.append(len_bytes, 0, len_bytes.length);
        bab.append(result, 0, result.length);
        byte[] tmp = bab.toByteArray();


        //异或校验-------------------------------------------
        byte crc = 0;
        // The check byte is the XOR of everything after the 5-byte prefix, that is, the two length
        // bytes and the reply.
        for (int i = 5; i < tmp.length; i++) {
            crc ^= tmp[i];
        }
        bab = new ByteArrayBuffer(tmp.length + 1);
        bab.append(tmp, 0, tmp.length);
        bab.append(crc);

        result = bab.toByteArray();

        // 转发
        sendMsg(result);

    }

    /**
     * Writes the low 16 bits of i, high byte first; higher bits are dropped, so 65536 becomes 0x00
     * 0x00.
     */
    public byte[] getBytes(int i) {
        byte[] ib = new byte[2];
        ib[0] = (byte) ((i >> 8) & 0xff);
        ib[1] = (byte) (i & 0xff);
        return ib;
    }

    /**
     * Nothing is sent unless NfcReadClient.STATE equals Connected. The header is the lowercase hex
     * length padded to six digits, e.g. a 10-byte cmd gets "00000a"; only the last six digits are
     * kept.
     */
    public synchronized void sendMsg(byte[] cmd) {
        if (NfcReadClient.STATE != NfcReadClient.Connected) {
            LogUtils.e("NfcReadClient.STATE != NfcReadClient.Connected");
            return;
        }
        String len = Integer.toHexString(cmd.length);
        StringBuilder lenb = new StringBuilder("000000");
        lenb.append(len);
        String length = lenb.substring(lenb.length() - 6, lenb.length());
        ByteArrayBuffer bab = new ByteArrayBuffer(40);
        bab.append(length.getBytes(), 0, length.getBytes().length);
        bab.append(cmd, 0, cmd.length);

        byte[] buffer = bab.toByteArray();
        write(buffer);
    }
}
