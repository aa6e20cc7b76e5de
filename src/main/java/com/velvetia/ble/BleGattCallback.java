/*
 * Runs the GATT side of one BLE peripheral link and turns its ASCII-framed notifications into
 * recorder fields and listener events. A successful connect stores the BluetoothGatt. The caller
 * then starts discoverServices, onServicesDiscovered picks the RX (notify) and TX (write)
 * characteristics, and the CCC descriptor write moves device.linkState from 1 to 2. Incoming RX
 * frames go through onRxCharacteristic to handleReceived, which parses the header and command,
 * updates the shared BleDevice, its PulseRecorder and flags on the BleManager singleton, and sends
 * acknowledgements through sendData. Disconnects record a result code in stopGatt and close the
 * connection after a 200 ms delay on the given Handler.
 */
package com.velvetia.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

/**
 * BLE callback and serial message dispatcher.
 */
public class BleGattCallback extends BluetoothGattCallback {
    private static final String TAG = BleGattCallback.class.getSimpleName();

    /**
     * The service that onServicesDiscovered looks up; without it the link is stopped with the
     * error code.
     */
    public static final ParcelUuid SERVICE_UUID =
            ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Notify characteristic: only frames whose characteristic has this UUID reach handleReceived.
     */
    public static final ParcelUuid RX_CHAR_UUID =
            ParcelUuid.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * Write characteristic that sendData fills and writes.
     */
    public static final ParcelUuid TX_CHAR_UUID =
            ParcelUuid.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * Client configuration descriptor on the RX characteristic, written with
     * ENABLE_NOTIFICATION_VALUE to turn notifications on.
     */
    public static final UUID CCC_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set only by a successful connect and cleared by closeGatt; sendData and handleReceived do
     * nothing while it is null.
     */
    private BluetoothGatt gatt = null;
    private BleManagerService bleService;
    private int counter = 0;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BleListener listener = null;
    private BleDevice device = null;
    private boolean busy = false;
    /**
     * Set when discovery starts and reset to 0 when a disconnect closes the connection.
     */
    private long discoveryStartTime = 0;
    private BleManager manager = null;
    private GestureUploader uploader;
    /**
     * The handler must be non-null, since closeGatt posts its delayed close on it.
     */
    public BleGattCallback(BleDevice device, Handler handler) {
        manager = BleManager.getInstance();
        this.device = device;
        this.uploader = GestureUploader.getInstance();
        this.handler = handler;
    }

    /**
     * Until this is set, handleReceived drops every frame after the debug log.
     */
    public void setBleService(BleManagerService bleService) {
        this.bleService = bleService;
    }

    /**
     * A null listener only skips callbacks; parsed values and manager flags are still updated.
     */
    public void setListener(BleListener listener) {
        this.listener = listener;
    }

    /**
     * Send command to connected BLE peripheral.
     *
     * @param bytes Request Commands byte[]
     */
    public void sendData(final byte[] bytes) {
        if (gatt != null && writeCharacteristic != null) {
            if (BleManager.debugMode) {
                CommonUtils.logError(TAG, "Send: " + new String(bytes));
            }
            writeCharacteristic.setValue(bytes);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }
    /**
     * Consumed only by disconnectTask, which stops it with code 1 and then clears it.
     */
    private BluetoothGatt pendingGatt = null;
    /**
     * These codes are stored both in device.resultCode and device.connectState.
     */
    private static final int GATT_STATUS_NONE = 0;
    private static final int GATT_STATUS_CONNECTED = 1;
    private static final int GATT_STATUS_DISCONNECTED = 2;
    private static final int GATT_STATUS_ERROR = 3;

    /**
     * A connectState of 1 or 6 counts as connected; discoverServices refuses to start otherwise.
     */
    private boolean isConnected() {
        return (device.connectState == GATT_STATUS_CONNECTED
                || device.connectState == 6);
    }
    /**
     * Only requests a disconnect. Cleanup runs later, when onConnectionStateChange reports the
     * disconnected state. A closed connection (gattClosed) is skipped.
     */
    public void stopConnection() {
        CommonUtils.logDebug(TAG, "=== call BT stopConnection");
        if (gatt != null && !device.gattClosed) {
            try {
                gatt.disconnect();
            } catch (Exception ex) {
                CommonUtils.logError(TAG, String.format("stopConnection Err:%s", ex.toString()));
            }
        }
    }

    private Handler handler;
    /**
     * When run, stops the pending connection with code 1 and drops the reference, so a second run
     * does nothing.
     */
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            if (pendingGatt != null) {
                stopGatt(pendingGatt, 1);
                pendingGatt = null;
            }
        }
    };

    /**
     * resultCode records the stop code. The device is unlinked, and listeners told, only when the
     * linked device is this one.
     */
    private void stopGatt(BluetoothGatt gatt, int code) {
        device.resultCode = code;
        CommonUtils.logDebug(TAG, String.format("=== call BT Stop code:%d", code));
        if (gatt != null) {
            if (!device.gattClosed) {
                try {
                    CommonUtils.logDebug(TAG, String.format("BT Stop code:%d", code));
                    gatt.disconnect();
                } catch (Exception ex) {
                    CommonUtils.logError(TAG, String.format("stop Err:%s", ex.toString()));
                }
            }
            BleDevice bleConnected = manager.getLinkedDevice();
            if (bleConnected != null && bleConnected.isSameDevice(device)) {
                CommonUtils.logDebug(TAG, "set un-link");
                bleConnected.linked = false;
                device.linked = false;
                if (listener != null) {
                    listener.onStateChanged(1);
                }
            }
            // connectState and gattCallback are reset only when a gatt was passed, but busy is
            // cleared in every case.
            device.connectState = GATT_STATUS_DISCONNECTED;
            device.gattCallback = null;
        }
        busy = false;
    }
    /**
     * Returns true only when connected and a gatt is stored. linkState 1 marks discovery in
     * progress; the outcome arrives later in onServicesDiscovered, which sets linkState to 2
     * (through the descriptor write) or 3.
     */
    public boolean discoverServices() {
        boolean result = false;

        if (isConnected()) {
            if (gatt != null) {
                device.linkState = 1;
                gatt.discoverServices();
                result = true;
                discoveryStartTime = System.currentTimeMillis();
            }
        }
        return result;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        CommonUtils.logDebug(TAG, String.format("onConnectionStateChange s:%d, newS:%d", status, newState));
        // Only this exact pair counts as a connect. The stored gatt is what sendData and
        // handleReceived need.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
            this.gatt = gatt;
            CommonUtils.logDebug(TAG, "Connected to GATT Server");
            device.connectState = GATT_STATUS_CONNECTED;
            device.gattClosed = false;
        } else {
            // Any other callback falls through here, including a failed status with a
            // non-disconnected state. That case is not closed, but stopGatt below still runs.
            boolean bClose = false;
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                bClose = true;
            }
            if (bClose) {
                if (status != BluetoothGatt.GATT_SUCCESS)
                    Log.w(TAG, "Error: (0x" + Integer.toHexString(status) + ")");
                closeGatt(gatt, device);
                discoveryStartTime = 0;
            } else {
                CommonUtils.logDebug(TAG, "onConnectionStateChange but not Close.");
            }
            CommonUtils.logDebug(TAG, String.format("Disconnected from GATT Server, mCmdResultCode:%d", device.resultCode));
            // resultCode holds the code of the previous stopGatt. Only a disconnect with no
            // earlier stop passes 2, and any later one passes 3.
            if (device.resultCode == GATT_STATUS_NONE)
                stopGatt(gatt, GATT_STATUS_DISCONNECTED);
            else
                stopGatt(gatt, GATT_STATUS_ERROR);
            // A disconnect while discovery is running (linkState 1) marks it failed (3).
            if (device.linkState == 1)
                device.linkState = 3;
        }
    }
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        CommonUtils.logDebug(TAG, "Discover & Config GATT Services");
        // Returns null when the peripheral lacks the service, which leaves state false and stops
        // the link.
        BluetoothGattService service =  gatt.getService(SERVICE_UUID.getUuid());
        boolean state = false;
        if (service != null) {
            notifyCharacteristic = service.getCharacteristic(RX_CHAR_UUID.getUuid());
            writeCharacteristic = service.getCharacteristic((TX_CHAR_UUID.getUuid()));
            // Both characteristics are required. If either is missing, the connection is stopped
            // with the error code and linkState is set to 3.
            state = (notifyCharacteristic != null && writeCharacteristic != null);
            if (state) {
                // Notifications need both the local flag and the CCC descriptor write.
                // onDescriptorWrite then moves linkState from 1 to 2.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                CommonUtils.logDebug(TAG, "Do Enable Notification!");
            }
        }
        if (!state) {
            stopGatt(gatt, GATT_STATUS_ERROR);
            device.linkState = 3;
        }
    }
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        CommonUtils.logDebug(TAG, "onDescriptorWrite");
        // Any descriptor write callback while discovery is in progress advances linkState to 2;
        // the status is not consulted.
        if(device.linkState == 1)
            device.linkState = 2;
    }
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        CommonUtils.logDebug(TAG, "onCharacteristicWrite");
        onRxCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onRxCharacteristic(characteristic);
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reads are only logged as hex; nothing else uses the value.
        CommonUtils.logDebug(TAG, String.format("Read Value is:%s", CommonUtils.bytesToHex(characteristic.getValue())));
    }
    /**
     * Entry point for received data from both the changed and write callbacks. It keeps only the
     * RX characteristic's value.
     */
    private void onRxCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(RX_CHAR_UUID.getUuid())) {
            handleReceived(characteristic.getValue());
        }
    }
    private void closeGatt(final BluetoothGatt closing, final BleDevice device) {
        // Closing waits 200 ms. It closes the connection that reported the disconnect, also one
        // that never connected, and clears the gatt field when it holds that connection.
        // Afterwards sendData and handleReceived do nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.logDebug(TAG, "GATT Close");
                if (closing != null) {
                    closing.close();
                    if (gatt == closing)
                        gatt = null;
                    // gattClosed = true makes stopConnection and stopGatt skip disconnect() on a closed
                    // connection.
                    device.gattClosed = true;
                }
            }
        }, 200);
    }
    /**
     * Parses one frame and dispatches on header "OS" (device messages) or "AK" (bind replies). For
     * example, a frame spelling OSB00010002 gives head "OS", cmd 'B', action "0001" and origin
     * "0002", so onDeviceReady(1, 2) is called. Fields missing in shorter frames stay empty
     * strings and match no case.
     */
    private void handleReceived(byte[] bytes) {
        if (BleManager.debugMode)
            manager.writeLog(String.format("Rx: %s", CommonUtils.bytesToHex(bytes)));
        if (bytes==null || bleService == null || device == null || gatt == null)
            return;
        if (BleManager.debugMode) {
            CommonUtils.logError(TAG, String.format("Len:%d,Receive: %s", bytes.length, new String(bytes)));
        }
        char cmd = '\0';
        String head = "";
        String action = "";
        String origin = "";
        // May be null. Commands 'D', 'G' and 'H' then drop the frame, and 'W' skips only the
        // record marking.
        PulseRecorder recorder = device.recorder;
        // Frame: 2-char header, command char, then two optional 4-char fields.
        if (bytes.length >= 3) {
            // Decoded with the platform default charset; the header must be the two ASCII letters
            // to match.
            head = new String(bytes, 0, 2);
            cmd = (char) bytes[2];
        }
        if (bytes.length >= 7) {
            action = new String(bytes, 3, 4);
        }
        if (bytes.length >= 11) {
            origin = new String(bytes, 7, 4);
        }

        // Commands 'D', 'G', 'H' and 'W' also require manager.bound, which only an "AK" 'M' frame
        // with action 0001 sets.
        if ("OS".equals(head)) {
            if (cmd == 'B') {
                // The ack is sent before the listener is told. Frames under 11 bytes send no ack
                // but still reach onDeviceReady.
                sendAck(bytes);
                // value1 is 1 or 2 for actions 0001 or 0002 and otherwise 3. value2 is 2 only for
                // origin 0002 and otherwise 1.
                int value1 = 3;
                int value2= 1;

                if ("0001".equals(action)) {
                    value1 = 1;
                } else if ("0002".equals(action)) {
                    value1 = 2;
                }
                if ("0002".equals(origin)) {
                    value2 = 2;
                }
                if (listener != null) {
                    listener.onDeviceReady(value1, value2);
                }
            } else if (cmd == 'D') {
                if (!manager.bound) {
                    CommonUtils.logError(TAG, String.format("Invalid Access! D"));
                    return;
                }
                if(BleManager.debugMode) {
                    CommonUtils.logError(TAG, String.format("用戶記憶數據"));
                    CommonUtils.logDebug(TAG, CommonUtils.bytesToHex(bytes));
                }
                // Indices up to 17 are read below, so shorter frames are dropped before anything
                // is changed.
                if (bytes.length < 18)
                    return;
                if (recorder == null) {
                    CommonUtils.logDebug(TAG, "Device CardiogramObj is null. drop it.");
                    return;
                }
                // Each & 0xFF reads the byte as unsigned 0..255. Byte 4 is not read in this
                // command.
                recorder.sampleFlag = bytes[3] & 0xFF;
                recorder.counter = bytes[5] & 0xFF;
                recorder.setSystolic(bytes[6] & 0xFF);
                recorder.setDiastolic(bytes[7] & 0xFF);
                recorder.setPulseRate(bytes[8] & 0xFF);
                recorder.measurement.minCount = bytes[9] & 0xFF;
                recorder.measurement.maxCount = bytes[10] & 0xFF;
                recorder.measurement.risingCount = bytes[11] & 0xFF;
                recorder.measurement.fallingCount = bytes[12] & 0xFF;
                // Bytes 13 and 14 are combined into one value by readUnsignedInt.
                recorder.measurement.firstIndex = CommonUtils.readUnsignedInt(bytes, 13, 2);
                recorder.measurement.lastIndex = bytes[15] & 0xFF;
                recorder.measurement.sumValue = bytes[16] & 0xFF;
                recorder.measurement.averageValue = bytes[17] & 0xFF;
                // The reply echoes the received byte 12. The fallingCount derived below is not sent
                // back.
                sendReplyFrame(bytes);
                // Example: lastIndex=2, sumValue=2, averageValue=1 gives sum 5, so fallingCount is 1.
                // lastIndex=1, sumValue=3, averageValue=3 gives sum 7, but lastIndex < 2, so fallingCount
                // is 0.
                int sumInt = recorder.measurement.lastIndex + recorder.measurement.sumValue + recorder.measurement.averageValue;
                if (sumInt >= 5 && recorder.measurement.lastIndex >= 2)
                    recorder.measurement.fallingCount = 1;
                else
                    recorder.measurement.fallingCount = 0;
                // enabled marks that a stored record has filled the recorder before the listener
                // is told.
                recorder.enabled = true;
                if (listener == null)
                    return;
                listener.onResultReceived();
            } else if (cmd == 'G') {
                if (!manager.bound) {
                    CommonUtils.logError(TAG, String.format("Invalid Access! G"));
                    return;
                }
                if(BleManager.debugMode) {
                    CommonUtils.logError(TAG, String.format("量測結果"));
                    CommonUtils.logDebug(TAG, CommonUtils.bytesToHex(bytes));
                }
                // Sixteen bytes are required although only indices 3..9 are read.
                if (bytes.length < 16)
                    return;
                if (recorder == null) {
                    CommonUtils.logDebug(TAG, "Device CardiogramObj is null. drop it.");
                    return;
                }
                // Unlike 'D', the values start at byte 4 with no counter byte, and only the first
                // seven measurement bytes are used.
                recorder.sampleFlag = bytes[3] & 0xFF;
                recorder.setSystolic(bytes[4] & 0xFF);
                recorder.setDiastolic(bytes[5] & 0xFF);
                recorder.setPulseRate(bytes[6] & 0xFF);
                recorder.measurement.minCount = bytes[7] & 0xFF;
                recorder.measurement.maxCount = bytes[8] & 0xFF;
                recorder.measurement.risingCount = bytes[9] & 0xFF;
                // completed flags a finished measurement; 'D' sets enabled instead.
                recorder.completed = true;
                if (listener == null)
                    return;
                listener.onResultReceived();
            } else if (cmd == 'H') {
                if (!manager.bound) {
                    CommonUtils.logError(TAG, String.format("Invalid Access! H"));
                    return;
                }
                if (recorder == null) {
                    CommonUtils.logDebug(TAG, "Device CardiogramObj is null. drop it.");
                    return;
                }
                // onMeasureStarted fires only when this call leaves exactly one packet stored, which
                // is the first packet after a reset.
                int current = recorder.processPacket(bytes);
                // Checked after processPacket has stored this frame.
                if (recorder.packets.size() == 1){
                    if(listener!=null){
                        listener.onMeasureStarted();
                    }
                }
                // A negative result means no progress to report, so onProgress is skipped.
                // onPressure below is called either way.
                if (current >= 0 && listener != null) {
                    // Always true here, since a null recorder returned earlier.
                    if (recorder != null) {
                        recorder.measurement.extras.add(current);
                    }
                    // Reports the value processPacket returned against recorder.peakLength, after
                    // adding it to the measurement extras.
                    listener.onProgress(current, recorder.peakLength);
                }
                if (listener != null) {
                    listener.onPressure(recorder.pressure);
                }
            } else if (cmd == 'J') {
                // Copies bytes 3 to 10 into deviceInfo. The frame must be at least 12 bytes;
                // shorter 'J' frames are ignored.
                if (device != null && bytes.length >= 12) {
                    for (int i = 0; i < 8; i++) {
                        device.deviceInfo[i] = bytes[i+3];
                    }
                }
            } else if (cmd == 'I') {
                // Any 'I' frame sets measureFailed. Origins 0001..0007 map to 1..7, and anything else,
                // including the empty origin of a frame under 11 bytes, maps to 0.
                manager.measureFailed = true;
                if (listener == null)
                    return;
                if ("0001".equals(origin)) {
                    listener.onMeasureError(1);
                } else if ("0002".equals(origin)) {
                    listener.onMeasureError(2);
                } else if ("0003".equals(origin)) {
                    listener.onMeasureError(3);
                } else if ("0004".equals(origin)) {
                    listener.onMeasureError(4);
                } else if ("0005".equals(origin)) {
                    listener.onMeasureError(5);
                } else if ("0006".equals(origin)) {
                    listener.onMeasureError(6);
                } else if ("0007".equals(origin)) {
                    listener.onMeasureError(7);
                } else {
                    listener.onMeasureError(0);
                }
            } else if (cmd == 'W') {
                if (!manager.bound) {
                    CommonUtils.logError(TAG, String.format("Invalid Access! W"));
                    return;
                }
                if (BleManager.debugMode)
                    CommonUtils.logError(TAG, String.format("充氣完成"));
                // Marks inflation done on the manager. The recorder, when present, marks its last
                // record.
                manager.inflated = true;
                if(recorder != null) {
                    recorder.markLastRecord();
                }
            }
        } else if ("AK".equals(head)) {
            // Any "AK" frame marks the device bonded, whatever its command.
            if (device != null)
                device.bonded = true;
            if (cmd == 'M') {
                if ("0001".equals(action)) {
                    // bound gates the 'D', 'G', 'H' and 'W' frames. Actions other than 0001,
                    // 0000 and 000F leave it unchanged.
                    manager.bound = true;
                    if (listener != null)
                        listener.onBindResult(1);
                } else if ("0000".equals(action)) {
                    manager.bound = false;
                    if (listener != null)
                        listener.onBindResult(0);
                } else if ("000F".equals(action)) {
                    manager.bound = false;
                    if (listener != null)
                        listener.onBindResult(15);
                }
            }
        }
    }
    /**
     * Builds a 12-byte reply. It starts with "AK" and the received command byte, then the bytes of
     * the action field (3..6) in reverse order, then the bytes of the origin field (7..10) in
     * reverse order, then the terminator. For example, action "0001" is echoed as "1000". Frames
     * under 11 bytes are not acknowledged.
     */
    private void sendAck(byte[] bytes) {
        if (bytes == null || bytes.length < 11) {
            return;
        }
        byte[] data = new byte[]{'A', 'K', 0, bytes[6], bytes[5], bytes[4], bytes[3], bytes[10], bytes[9], bytes[8], bytes[7], BlePacketBuilder.terminator};

        // The zero placeholder is replaced with the received command character.
        data[2] = bytes[2];
        sendData(data);
    }

    /**
     * Echoes the whole frame with the same length and bytes, changing only the first two bytes to
     * "AK". The caller's array is left untouched.
     */
    private void sendReplyFrame(byte[] bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = bytes[i];
        }
        data[0] = (byte) 'A';
        data[1] = (byte) 'K';
        sendData(data);
    }
}
