package stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a resident ID card on the phone's NFC reader (a device): a Tag with NfcB whose tag
 * service answers the commands that the decoding server sends through the SDK. SELECT (00 A4 ...)
 * answers 90 00; READ BINARY (00 B0 offset-hi offset-lo length) answers that part of the record and
 * 90 00, fewer bytes at its end. A card without a record answers 6A 82, and a card taken away answers
 * as a lost tag.
 *
 * The card file is UTF-8 text, a field a line: name, gender code, nation code, birth date, address,
 * ID number, issuing office, valid from, valid to, and optionally the name of a file (beside the
 * card file) whose bytes are the photo. The record is the 256 bytes of UTF-16LE text, each field in
 * its fixed width, then up to 1024 photo bytes. An empty card file gives a card without a record.
 */
public class IdCard extends INfcTag.Default {

    private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};

    private final byte[] record;
    private volatile boolean lost;

    public IdCard(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            record = null;
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WIDTHS.length; i++) {
            String field = i < lines.size() ? lines.get(i) : "";
            text.append(String.format("%-" + WIDTHS[i] + "." + WIDTHS[i] + "s", field));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE));
        if (lines.size() > WIDTHS.length && !lines.get(WIDTHS.length).isEmpty()) {
            byte[] photo = Files.readAllBytes(new File(file.getParentFile(), lines.get(WIDTHS.length)).toPath());
            out.write(photo, 0, Math.min(photo.length, 1024));
        }
        record = out.toByteArray();
    }

    /** The tag that the phone's NFC service hands to the app, already connected through NfcB. */
    public Tag tag() {
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_B}, new Bundle[]{new Bundle()}, 1, 0, this);
        tag.setConnectedTechnology(TagTechnology.NFC_B);
        return tag;
    }

    public void takeAway() {
        lost = true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (lost) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        if (record == null || data.length < 2) {
            return answer(new byte[0], 0x6a82);
        }
        if (data[1] == (byte) 0xa4) {
            return answer(new byte[0], 0x9000);
        }
        if (data[1] == (byte) 0xb0 && data.length == 5) {
            int offset = Math.min((data[2] & 0xff) << 8 | data[3] & 0xff, record.length);
            int end = Math.min(offset + (data[4] & 0xff), record.length);
            return answer(Arrays.copyOfRange(record, offset, end), 0x9000);
        }
        return answer(new byte[0], 0x6d00);
    }

    private static TransceiveResult answer(byte[] data, int status) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (status >> 8);
        response[data.length + 1] = (byte) status;
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }
}
