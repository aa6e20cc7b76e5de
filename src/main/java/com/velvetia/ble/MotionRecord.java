/*
 * Turns a raw packet of at least 17 bytes into a record with a type, a status and six big-endian
 * 16-bit values, stamped with its local creation time, and prints it as one CSV line per value.
 */
package com.velvetia.ble;

import java.util.ArrayList;

public class MotionRecord {
    public int type;
    public int status;
    public long timestampMillis = System.currentTimeMillis();
    public ArrayList<Integer> values = new ArrayList<>();


    public static MotionRecord parse(byte[] data){
        // Bytes 0 to 2 are skipped and the six values take bytes 5 to 16, hence the 17-byte
        // minimum; e.g. bytes 5 and 6 holding 0x01, 0x00 give 256.
        if(data == null || data.length < 17){
            return null;
        }
        MotionRecord record = new MotionRecord();
        record.type = data[3] & 0xFF;
        record.status = data[4] & 0xFF;
        for(int i = 0;i < 6;i ++){
            int motion = CommonUtils.readUnsignedInt(data, 5 + i * 2, 2);
            record.values.add(motion);
        }
        return record;
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        // One line per value
        for(Integer value : values) {
            builder.append(String.format("%d,%d,%d,%d\r\n",
                    timestampMillis, type, status, value));
        }
        return builder.toString();
    }

}
