/*
 * Holds one identity card record and parses it from a reply payload. The byte[] constructor reads
 * the text length from bytes 3–4 and the photo length from bytes 5–6, then takes that many bytes
 * from offset 7. It decodes the text part as UTF-16 into fixed-width fields and turns the photo
 * part into a 102×126 bitmap through Wlt2bmp and Tool. The int constructor leaves every field null
 * and only records retCode.
 */
package com.cyrelio.nfc.sdk;

import android.graphics.Bitmap;

import com.kaeridcard.tools.Tool;
import com.syvotor.qlhs.Wlt2bmp;

public class IDCardItem {
    /**
     * Byte lengths of the text and photo sections. The parsing constructor sets them, and
     * decodeUnicode and getPicData depend on them.
     */
    private int info_len;   //文本长度
    private int pic_len;    //照片长度

    /**
     * The int constructor stores the caller's code; the parsing constructor sets 1.
     */
    public int retCode;

    public String partyName;    //姓名
    public String gender;   //性别
    public String nation;   //名族
    public String bornDay;  //出生日期
    public String certAddress;  //住址
    public String certNumber;   //证件号码
    public String certOrg;  //签发机关
    public String effDate;  //有效期起始日期
    public String expDate;  //有效期截止日期

    public Bitmap picBitmap;  //照片

    public IDCardItem(int retCode) {
        this.retCode = retCode;
        partyName = null;
        gender = null;
        nation = null;
        bornDay = null;
        certAddress = null;
        certNumber = null;
        certOrg = null;
        picBitmap = null;
        effDate = null;
        expDate = null;
    }

    @Override
    public String toString() {
        return "IDCardItem [retCode=" + retCode + ", partyName=" + partyName + ", gender=" + gender + ", nation="
                + nation + ", bornDay=" + bornDay + ", certAddress=" + certAddress + ", certNumber=" + certNumber
                + ", certOrg=" + certOrg + ", effDate=" + effDate + ", expDate=" + expDate + "]";
    }

    /**
     * Indexed by getSexStr's mapping, not by the code itself: code 1 maps to index 2, code 2 to
     * index 1, and code 9 to index 3.
     */
    private static final String[] GENDERS = {"未知", "女", "男", "未说明"};//0代表未知 1代表男  2代表女  9代表未说明
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "克尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};//1.汉 2.蒙古 3.回 4.藏 5.维吾尔 6.苗 7.彝 8.壮 9.布依 10.朝鲜 11.满 12.侗 13.瑶 14.白 15.土家 16.哈尼 17.哈萨克 18.傣 19.黎 20.傈僳 21.佤 22.畲 23.高山 24.拉祜 25.水 26.东乡 27.纳西 28.景颇 29.克尔克孜 30.土 31.达斡尔 32.仫佬 33.羌 34.布朗 35.撒拉 36.毛南 37.仡佬 38.锡伯 39.阿昌 40.普米 41.塔吉克 42.怒 43.乌孜别克 44.俄罗斯 45.鄂温克 46.德昂 47.保安 48.裕固 49.京 50.塔塔尔 51.独龙 52.鄂伦春 53.赫哲 54.门巴 55.珞巴 56.基诺

    /**
     * Unrecognised codes fall back to index 0; a null sex throws from equals.
     */
    public String getSexStr(String sex) {
        int index = 0;
        if (sex.equals("1")) {
            index = 2;
        } else if (sex.equals("2")) {
            index = 1;
        } else if (sex.equals("0")) {
            index = 0;
        } else if (sex.equals("9")) {
            index = 3;
        }
        return GENDERS[index];
    }

    /**
     * Returns 1 for code 2 and 0 for every other code, including code 1.
     */
    public int getSex(String sex) {
        int index = 0;
        if (sex.equals("1")) {
            index = 0;
        } else if (sex.equals("2")) {
            index = 1;
        }
        return index;
    }

    /**
     * Codes are 1-based, e.g. "01" gives index 0 and "56" gives index 55; a non-numeric code
     * throws NumberFormatException.
     */
    public String getNationStr(String nation) {
        int index = Integer.valueOf(nation) - 1;
        // 表外的代码(如97其他、98外国血统)原样返回
        if (index < 0 || index >= NATIONS.length) {
            return nation;
        }
        return NATIONS[index];
    }

    public IDCardItem(byte[] result) {
        // Receives the decoded text that the fixed character offsets below read from.
        char[] pucCHMsgStr = new char[512];
        retCode = 1;

        byte[] ilen = new byte[2];
        byte[] plen = new byte[2];

        System.arraycopy(result, 3, ilen, 0, 2);
        System.arraycopy(result, 5, plen, 0, 2);

        // Each length is two bytes, high byte first, e.g. 0x01 0x00 gives 256.
        info_len = ilen[0] * 256 + ilen[1];
        pic_len = plen[0] * 256 + plen[1];

        // The text section is followed directly by the photo section.
        byte[] card_data = new byte[info_len + pic_len];

        System.arraycopy(result, 7, card_data, 0, card_data.length);

        // ---------部分解码------------
        try {
            decodeUnicode(card_data, pucCHMsgStr);
        } catch (Exception e) {
            e.printStackTrace();
            // If text decoding fails, the constructor returns early, leaving the bitmap and all
            // text fields null.
            return;
        }
        // ----------照片解码-----------
        picBitmap = picDecode(card_data);

        // ----------------------------
        partyName = String.copyValueOf(pucCHMsgStr, 0, 15);
        gender = getSexStr(String.copyValueOf(pucCHMsgStr, 15, 1));
        nation = getNationStr(String.copyValueOf(pucCHMsgStr, 16, 2));
        bornDay = String.copyValueOf(pucCHMsgStr, 18, 8);
        certAddress = String.copyValueOf(pucCHMsgStr, 26, 35);
        certNumber = String.copyValueOf(pucCHMsgStr, 61, 18);
        certOrg = String.copyValueOf(pucCHMsgStr, 79, 15);
        effDate = String.copyValueOf(pucCHMsgStr, 94, 8);
        expDate = String.copyValueOf(pucCHMsgStr, 102, 8);
    }

    /*
     * 文本数据Unicode解码
     */
    private void decodeUnicode(byte[] src, char[] dst) throws Exception {
        // The prepended FF FE byte-order mark makes the UTF-16 decoder read the section as
        // little-endian. A decoded string longer than dst throws, and the constructor catches
        // that.
        byte[] buf = new byte[info_len + 2];
        buf[0] = (byte) 0xFF;
        buf[1] = (byte) 0xFE;

        for (int i = 0; i < info_len; i++) {
            buf[i + 2] = src[i];
        }
        String str = new String(buf, "UTF-16");

        for (int i = 0; i < str.toCharArray().length; i++) {
            dst[i] = str.toCharArray()[i];
        }

    }

    /*
     * 获取照片数据
     */
    private byte[] getPicData(byte[] src) {
        byte[] dst = new byte[pic_len];

        // The photo section starts right after the info_len bytes of text.
        System.arraycopy(src, info_len, dst, 0, pic_len);

        return dst;
    }

    /*
     * 解码wlt数据
     */
    private Bitmap getPicBitmap(byte[] src) {

        int HEAD_LEN = 306;
        int BMP_LEN = 38556;
        byte[] tmp_data = new byte[40960];
        byte[] bmp_data;
        Bitmap bmp;
        int result = -1;

        // picUnpack must return 1; any other value yields a null bitmap.
        result = Wlt2bmp.picUnpack(src, tmp_data);

        if (result != 1)    //解码错误 返回空指针
            return null;

        bmp_data = new byte[BMP_LEN];

        // Only the first 38556 bytes of the 40960-byte buffer are passed on to build the 102×126
        // image.
        System.arraycopy(tmp_data, 0, bmp_data, 0, BMP_LEN);

        bmp = Tool.createRgbBitmap(bmp_data, 102, 126);

        return bmp;
    }

    /*
     * 照片解码
     */
    private Bitmap picDecode(byte[] src) {
        byte[] wltdata = getPicData(src);
        return getPicBitmap(wltdata);
    }
}
