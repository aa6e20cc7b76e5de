package com.velvetia.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Public mutable fields. Defaults are not persistent, enabled and a 3000 ms timeout. The boolean
 * constructor sets only autoConnect.
 */
public class Config {
    public String text = null;
    public int textId = 0;
    public int timeoutMillis = 3000;
    public boolean persistent = false;
    public boolean enabled = true;
    public int state = BluetoothGatt.STATE_DISCONNECTED;
    public boolean scanning = false;
    public long shownMillis = 0L;
    public boolean autoConnect = false;
    public int mode = 0;
    public boolean paired = false;
    public boolean notifyEnabled = false;
    public int counter = 0;
    public boolean html = false;


    public Config() {

    }

    public Config(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }
}
