/*
 * Checks IDCardItem's parsing of a record laid out as the decoding server answers it: a 3-byte
 * status, big-endian text and photo lengths, 256 bytes of UTF-16LE fixed-width text, then the
 * photo bytes. The tests cover full decoding, including a 102x126 photo bitmap, a record with no
 * photo bytes, and a nation code that has no table entry.
 */
package com.cyrelio.nfc.sdk;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardItemTest {

    /** A decoded card as the server returns it: status, text and photo lengths, text, photo. */
    private static byte[] record(String gender, String nation, byte[] photo) {
        // The widths 15+1+2+8+35+18+15+8+8 add up to 110 characters, and padding to 128 makes
        // exactly 256 UTF-16LE bytes.
        String text = String.format("%-15s%s%s%-8s%-35s%-18s%-15s%-8s%-8s", "张三", gender, nation, "19900101",
                "北京市东城区景山前街4号", "110101199001011234", "北京市公安局东城分局", "20200101", "20300101");
        byte[] info = String.format("%-128s", text).getBytes(UTF_16LE);
        // ByteBuffer writes big-endian, so the first test's lengths go out as 01 00 and 04 00.
        return ByteBuffer.allocate(7 + info.length + photo.length).put(new byte[]{0, 0, (byte) 0x90})
                .putShort((short) info.length).putShort((short) photo.length).put(info).put(photo).array();
    }

    @Test
    public void decodesTheFieldsAndThePhoto() {
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            // The pattern 0x10, 0x20, 0x30 repeats, and the pixel assertion below expects that
            // colour back at (0, 0).
            photo[i] = (byte) (0x10 * (i % 3 + 1));
        }

        IDCardItem item = new IDCardItem(record("1", "03", photo));

        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName.trim());
        assertEquals("男", item.gender);
        assertEquals("回", item.nation);
        assertEquals("19900101", item.bornDay);
        assertEquals("北京市东城区景山前街4号", item.certAddress.trim());
        assertEquals("110101199001011234", item.certNumber);
        assertEquals("北京市公安局东城分局", item.certOrg.trim());
        assertEquals("20200101", item.effDate);
        assertEquals("20300101", item.expDate);
        // The size comes from the decoding, not from the 1024 photo bytes themselves.
        assertEquals(102, item.picBitmap.getWidth());
        assertEquals(126, item.picBitmap.getHeight());
        assertEquals(Color.rgb(0x10, 0x20, 0x30), item.picBitmap.getPixel(0, 0));
    }

    @Test
    public void leavesThePhotoOutWhenItHasNoBytes() {
        IDCardItem item = new IDCardItem(record("2", "01", new byte[0]));

        assertEquals("女", item.gender);
        assertEquals("汉", item.nation);
        // A photo length of 0 leaves picBitmap null rather than giving an empty bitmap.
        assertNull(item.picBitmap);
    }

    @Test
    public void keepsANationCodeBeyondTheTable() {
        // "97" maps to no name and is kept as the raw code.
        assertEquals("97", new IDCardItem(record("1", "97", new byte[0])).nation);
    }
}
