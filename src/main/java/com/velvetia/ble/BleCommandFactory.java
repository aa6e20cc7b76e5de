package com.velvetia.ble;

/**
 * Builds commands for BleCommandRunner. A null device yields null. Timeouts count from when the
 * runner dequeues the command, not from createdTime.
 */
public class BleCommandFactory {

    /**
     * 建立 LINK 指令物件。
     * @param device 目標 BLE 裝置。
     * @return 裝置 LINK 指令；若 device 為 null 則回傳 null。
     */
    public static BleCommand createLinkCommand(BleDevice device) {
        if (device == null) {
            return null;
        }
        BleCommand cmd = new BleCommand();
        cmd.device = device;
        cmd.timeoutMs = 25000;
        cmd.retryCount = 3;
        cmd.createdTime = System.currentTimeMillis();
        cmd.cmdType = 8; // Cmd_Device_Link

        return cmd;
    }

    /**
     * 建立送出訊息指令物件。
     * @param device 目標 BLE 裝置。
     * @param packet 欲傳送的封包內容。
     * @return 資料送出指令；若 device 為 null 則回傳 null。
     */
    public static BleCommand createSendCommand(BleDevice device, byte [] packet) {
        if (device == null) {
            return null;
        }
        BleCommand cmd = new BleCommand();
        cmd.device = device;
        // A send that has not seen its reply within 3.5 s after dequeue is dropped by the runner.
        cmd.timeoutMs = 3500;
        cmd.retryCount = 1;
        cmd.createdTime = System.currentTimeMillis();
        cmd.cmdType = 6; // Cmd_Send_Ctrl
        if (packet == null) {
            cmd.data = null;
        } else {
            // Cloned so that later edits to the caller's array do not change the queued bytes.
            cmd.data = packet.clone();
        }

        return cmd;
    }


    /**
     * 建立 DISCONNECT 指令物件。
     * @param device 目標 BLE 裝置。
     * @return 裝置中斷指令；若 device 為 null 則回傳 null。
     */
    public static BleCommand createDisconnectCommand(BleDevice device) {
        if (device == null) {
            return null;
        }
        BleCommand cmd = new BleCommand();
        cmd.device = device;
        cmd.timeoutMs = 25000;
        cmd.retryCount = 3;
        cmd.createdTime = System.currentTimeMillis();
        cmd.cmdType = 5; // Cmd_Disconnect

        return cmd;
    }

}
