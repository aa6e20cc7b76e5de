/*
 * Holds one Bluetooth device's scan, battery and connection data. Public fields without
 * @JsonIgnore are written to and read from JSON by Jackson. Fields marked @JsonIgnore, such as the
 * GATT handle, its callback, the recorder and the link and connection state, are left out of the
 * JSON, so a device read back from JSON starts with their initial values. Two devices count as the
 * same when their mac strings match exactly.
 */
package com.velvetia.ble;

import android.bluetooth.BluetoothGatt;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class BleDevice {
    private static final String TAG = BleDevice.class.getSimpleName();
    public static int TYPE_NONE = 0;
    public static int TYPE_BP = 1;
    public static int TYPE_SCALE = 2;
    public static int TYPE_OTHER = 3;
    public String name = "";
    public String mac = "";
    public int batVoltage = 0;
    public int batLevel = 0;
    public byte[] payload = null;
    public int rssi = 0;
    public int type = TYPE_NONE;
    public boolean connected = false;
    public boolean bleConnected = false;
    public String model = "";
    public byte[] deviceInfo = new byte[8];
    public boolean bonded = false;
    public long lastSeenMillis = 0;
    /**
     * Excluded from JSON, so every device read back from saved JSON starts unlinked until
     * setLinkedDevice or a new link marks it.
     */
    @JsonIgnore
    public boolean linked = false;
    @JsonIgnore
    public int connectState = 0;
    @JsonIgnore
    public int resultCode = 0;
    @JsonIgnore
    public boolean gattClosed = false;
    @JsonIgnore
    public int linkState = 0;
    @JsonIgnore
    public BluetoothGatt gatt = null;
    @JsonIgnore
    public PulseRecorder recorder = null;
    @JsonIgnore
    public BleGattCallback gattCallback = null;
    /**
     * Filled when the object is built, including by Jackson, and getInstance creates the manager
     * if none exists yet.
     */
    @JsonIgnore
    private BleManager manager = BleManager.getInstance();

    @JsonIgnore
    public void setRssi(int rssi) {
        // Each RSSI update also stamps lastSeenMillis with the current wall-clock time.
        this.rssi = rssi;
        this.lastSeenMillis = System.currentTimeMillis();
    }

    @JsonIgnore
    public boolean isReady() {
        // True only for connectState values 1 and 6; every other value counts as not ready.
        int i = this.connectState;
        return i == 1 || i == 6;
    }

    @JsonIgnore
    public boolean isSameDevice(BleDevice bleDevice) {
        if (bleDevice == null) {
            return false;
        }
        // Exact, case-sensitive string comparison, so "aa" and "AA" count as different devices.
        return this.mac.equals(bleDevice.mac);
    }

    @JsonIgnore
    public String getDisplayName() {
        // Uses the label stored in preferences under this mac, or the device name when no label is
        // stored.
        return this.manager.getDeviceLabel(this);
    }

    @Override
    public String toString() {
        return ("Name:" + this.name) + ",Mac:" + this.mac + ",batVoltage:" + this.batVoltage + ",batLevel:" + this.batLevel + ",isBleConnected:" + this.bleConnected;
    }
}
