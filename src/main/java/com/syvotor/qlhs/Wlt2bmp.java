/*
 * Exposes the wlt2bmp library's native unpack routine, which fills bmp_dst from wlt_src and
 * returns an int.
 */
package com.syvotor.qlhs;

public class Wlt2bmp {
    static {
        System.loadLibrary("wlt2bmp");
    }
    private static final String TAG = "Wlt2bmp";

    public static int picUnpack(byte[] wlt_src, byte[] bmp_dst) {
        return kaerunpack(wlt_src, bmp_dst);
    }

    private static native int kaerunpack(byte[] wlt_src, byte[] bmp_dst);
}
