/*
 * Holds one queued BLE command: its target device, timeout, retry count, creation and start times,
 * numeric type code and optional payload, plus a lookup that turns a type code into a name for
 * logs.
 */
package com.velvetia.ble;

public class BleCommand {

    public BleDevice device;
    public int timeoutMs;
    public int retryCount;
    public long createdTime;
    public long executedTime;
    public int cmdType;
    public byte [] data;

    public static String getCommandName(int cmdType) {
        String ret = "Unknown";
        switch (cmdType) {
            case 2: ret = "Cmd_Connect"; break;
            case 4: ret = "Cmd_Reconnect"; break;
            case 5: ret = "Cmd_Disconnect"; break;
            case 8: ret = "Cmd_Device_Link"; break;
            case 6: ret = "Cmd_Send_Ctrl"; break;
            case 3: ret = "Cmd_Device_Test"; break;
            default:break;
        }
        return ret;
    }

}
