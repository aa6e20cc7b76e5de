/*
 * Builds ASCII command frames for sending over BLE. Each frame is a three-letter prefix followed
 * by digits or raw bytes, ended by the terminator byte. Every builder writes into a fresh
 * ByteArrayOutputStream and returns its bytes, or null if writing the text prefix throws.
 */
package com.velvetia.ble;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 建立血壓機藍牙傳輸封包。
 */
public class BlePacketBuilder {

    /**
     * End byte (0x0D, carriage return) appended to every frame; changing it changes all four
     * builders.
     */
    public static byte terminator = 0x0D;
    /**
     * Shared formatters; each yields six digits, so date and time frames are always "OMS0x" plus
     * six digits plus the terminator, 12 bytes.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    /**
     * 建立 OME 指令傳輸封包。
     * @param leadByte 第一個四位數值
     * @param end 第二個四位數值
     * @return 封包內容；若發生錯誤回傳 null。
     */
    public static byte [] buildOmeFrame(int leadByte, int end) {
        boolean ret = true;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Each value is zero-padded to four digits, so (12, 3) gives OME00120003 and a 12-byte
        // frame with the terminator; a negative value or one above 9999 widens its field and
        // lengthens the frame.
        String cmd = "OME" + String.format("%04d%04d", leadByte, end);

        try {
            // The try is needed because write(byte[]) is declared to throw IOException.
            stream.write(cmd.getBytes());
        } catch (Exception ex) {
            ret = false;
        }
        if (!ret) {
            return null;
        }

        stream.write(terminator);

        return stream.toByteArray();
    }

    /**
     * 建立 OMS 封包（日期）。
     * @param date 欲填入的日期時間。
     * @return OMS 傳輸封包。
     */
    public static byte [] buildDateFrame(Date date) {
        boolean ret = true;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        String cmd = "OMS01" + dateFormat.format(date);

        try {
            stream.write(cmd.getBytes());
        } catch (Exception ex) {
            ret = false;
        }
        if (!ret) {
            return null;
        }

        stream.write(terminator);

        return stream.toByteArray();
    }


    /**
     * 建立 OMM 封包。
     * @param nums 欲計算 XOR 值的陣列。
     * @return OMM 傳輸封包。
     */
    public static byte [] buildChecksumFrame(byte[] nums) {
        boolean ret = true;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        String cmd = "OMM";
        byte xor = 0;
        try {
            stream.write(cmd.getBytes());
        } catch (Exception ex) {
            ret = false;
        }
        if (!ret) {
            return null;
        }

        // nums must not be null. Each byte is copied as is and folded into the XOR, e.g. {0x01,
        // 0x02, 0x04} gives 0x07; an empty array gives XOR 0.
        for (int i = 0; i < nums.length; ++i) {
            stream.write(nums[i]);
            xor ^= nums[i];
        }
        // A zero byte sits before the checksum, so the frame reads prefix, data, 0, XOR,
        // terminator.
        stream.write(0);
        stream.write(xor);  // XOR 檢查碼

        stream.write(terminator);

        return stream.toByteArray();
    }

    /**
     * 建立 OMS 封包（時間）。
     * @param date 日期時間物件。
     * @return OMS 封包 (時間)。
     */
    public static byte [] buildTimeFrame(Date date) {
        boolean ret = true;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        String cmd = "OMS02" + timeFormat.format(date);

        try {
            stream.write(cmd.getBytes());
        } catch (Exception ex) {
            ret = false;
        }
        if (!ret) {
            return null;
        }

        stream.write(terminator);

        return stream.toByteArray();
    }
}
