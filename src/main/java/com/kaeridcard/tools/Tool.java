/*
 * Packs R, G, B bytes, row by row, into opaque ARGB_8888 pixels; data needs at least
 * width*height*3 bytes, e.g. 38556 for 102x126.
 */
package com.kaeridcard.tools;

import android.graphics.Bitmap;

public class Tool {

    /**
     * 由每像素3字节(R, G, B)的数据生成 width x height 的位图
     */
    public static Bitmap createRgbBitmap(byte[] data, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | (data[i * 3] & 0xff) << 16 | (data[i * 3 + 1] & 0xff) << 8 | (data[i * 3 + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
