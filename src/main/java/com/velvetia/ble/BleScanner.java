/*
 * Wraps the Android Bluetooth adapter for LE scanning and for GATT connections to BleDevice
 * objects. initBle fetches the adapter, LE scanner and advertiser. It also builds a scan callback
 * that either passes paired devices to BleManagerService or, while BleManager.searching is set,
 * collects devices whose names start with "bluetooth bp". doConnect, disconnectDevice and
 * reconnectDevice only start work through each device's BleGattCallback and return at once.
 * Results land in the device's connectState and resultCode fields, which BleCommandRunner polls
 * through getConnectState. Whether a scan is running is kept in the shared BleManager.scanning
 * flag.
 */
package com.velvetia.ble;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {

    private static final String TAG = BleScanner.class.getSimpleName();
    private BleListener bleCallback;
    private Context context;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private BluetoothAdapter adapter;
    private BluetoothA2dp a2dpProxy;
    private BluetoothHeadset headsetProxy;
    /**
     * Local adapter name set by initBle; static, so all instances share it.
     */
    public static String localName = "";
    public boolean ready = false;
    private BleManager stateManager = BleManager.getInstance();
    /**
     * Runs the delayed connect in doConnect and is handed to each new GATT callback.
     */
    private Handler handler = new Handler();
    private Runnable pendingTask = null;
    private BleManagerService bleService;
    private BluetoothLeAdvertiser leAdvertiser;
    private AdvertiseSettings advertiseSettings;
    private AdvertiseCallback advertiseCallback;

    /**
     * Scanning is set up only if Bluetooth is already on; otherwise initBle must run later before
     * scanning or connecting.
     */
    public BleScanner(Context ctx) {
        context = ctx;
        handler = new Handler();
        if (isBluetoothEnabled()) {
            initBle();
        }
    }

    /**
     * Returns null for a null result or a result without a device. The RSSI in dBm, for example
     * -67, goes into the rssi field, and the raw advertisement bytes become the payload.
     */
    public static BleDevice toBleDevice(ScanResult sResult) {
        if (sResult == null) {
            return null;
        }

        ScanRecord scanRecord = sResult.getScanRecord();

        BluetoothDevice mBluetoothDevice = sResult.getDevice();
        BleDevice bleDevice = null;
        if (mBluetoothDevice != null) {
            bleDevice = new BleDevice();
            bleDevice.setRssi(sResult.getRssi()); // RSSI，單位 dBm
            bleDevice.mac = CommonUtils.nullToEmpty(mBluetoothDevice.getAddress());
            bleDevice.name = CommonUtils.nullToEmpty(mBluetoothDevice.getName());
            bleDevice.payload = scanRecord.getBytes();
        }

        return bleDevice;
    }

    /**
     * Returns false without connecting when no GATT callback is attached, and false if connectGatt
     * throws, which sets the state back to 0. State 3 is set before the call, so pollers already
     * see "connecting" while the attempt starts.
     */
    private boolean connectDevice(final BluetoothDevice bluetoothDevice, final BleDevice bleDevice) {
        boolean ret = false;
        try {
            if (bleDevice.gattCallback == null) {
                return ret;
            } else {
                bleDevice.connectState = 3; // 連線中
                /** 建立連線 */
                bleDevice.gatt = bluetoothDevice.connectGatt(context.getApplicationContext(), false, bleDevice.gattCallback);
                if (bleDevice != null) {
                    Log.d(TAG, String.format("Trying to create a new connection. %s", bleDevice.mac));
                }
                ret = true;
            }
        } catch (Exception ex) {
            bleDevice.connectState = BluetoothProfile.STATE_DISCONNECTED;
            ret = false;
        }

        return ret;
    }

    /**
     * Low-power advertising mode at high transmit power; a timeout of 0 means advertising is not
     * limited in time.
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        settingsBuilder.setTimeout(0);

        return settingsBuilder.build();
    }

    /**
     * Only logs the outcome of starting advertising.
     */
    private class AdvertiseResultCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            CommonUtils.logDebug(TAG, "Advertising failed:" + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            CommonUtils.logDebug(TAG, "Advertising successfully started");
        }
    }

    // 連線狀態 0: 未連線, 1: 已連線, 2: 連線失敗, 3: 連線中
    public int getConnectState(BleDevice bleDev) {
        // A device without a GATT callback counts as disconnected, whatever connectState it holds.
        if (bleDev == null || bleDev.gattCallback == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }

        return bleDev.connectState;
    }

    public void setBleService(BleManagerService svc) {
        bleService = svc;
    }

    public void setBleCallback(BleListener newCallback) {
        // Setting the same callback again does nothing. A new one is broadcast through BleManager,
        // and with Bluetooth on, initBle reruns, which stops any running scan and clears the
        // scanning flag.
        if (bleCallback == newCallback) {
            return;
        }
        bleCallback = newCallback;

        stateManager.broadcastCallback(bleCallback);
        if (isBluetoothEnabled()) {
            initBle();
        }
    }

    /**
     * Needs initBle to have run; without a scanner, the call throws inside the try and is only
     * logged.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            // A start is skipped while scanning is set; the flag is set only after startScan
            // returns, so a failed start leaves it false.
            if (stateManager.scanning) {
                return;
            }

            try {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
                CommonUtils.logDebug(TAG, "BLE Scan Enable!");
                stateManager.scanning = true;
            } catch (Exception ex) {
                CommonUtils.logDebug(TAG, String.format("scanLeDevice err:%s", ex.toString()));
            }
        } else {
            if (stateManager.scanning == false) {
                return;
            }

            // Cleared before stopScan, so the flag reads false even if stopScan throws.
            stateManager.scanning = false;
            try {
                leScanner.stopScan(scanCallback);
                CommonUtils.logDebug(TAG, "BLE Scan Disable!");
            } catch (Exception ex) {
                CommonUtils.logDebug(TAG, String.format("scanLeDevice err:%s", ex.toString()));
            }
        }
    }

    /**
     * False when the device has no Bluetooth adapter at all.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            return false;
        }
        return mAdapter.isEnabled();
    }

    public void closeProfileProxies() {
        // Each proxy is nulled after closing, so a second call does nothing.
        if (a2dpProxy != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
            a2dpProxy = null;
        }
        if (headsetProxy != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
            headsetProxy = null;
        }
    }

    /**
     * Returns true once an attempt is started or scheduled, not once connected. The outcome is
     * written to bleDev.resultCode: 1 means connectGatt started, 2 means it failed. Returns false
     * if initBle has not found an adapter, the MAC is empty, or a reused device still has
     * resultCode 0.
     */
    public boolean doConnect(final BleDevice bleDev) {
        if (adapter == null || bleDev == null || CommonUtils.isEmpty(bleDev.mac)) {
            Log.d(TAG, "doConnect Not ready!");
            return false;
        }

        // getRemoteDevice builds a handle from the MAC alone; no earlier scan is needed.
        final BluetoothDevice device = adapter.getRemoteDevice(bleDev.mac);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        boolean delayConnect = false;
        // The first connect for this device creates its callback and wires in the current listener
        // and service.
        if (bleDev.gattCallback == null) {
            bleDev.gattCallback = new BleGattCallback(bleDev, handler);
            if (bleCallback != null) {
                bleDev.gattCallback.setListener(bleCallback);
            }
            if (bleService != null) {
                bleDev.gattCallback.setBleService(bleService);
            }
        } else {
            // 已經連線過，再重試就需要Delay
            Log.d(TAG, String.format("doConnect mGattCB code:%d", bleDev.resultCode));
            if (bleCallback != null) {
                bleDev.gattCallback.setListener(bleCallback);   // 重新指定
            }
            // A gattClosed device reconnects at once. An idle one is torn down first and reconnected 500
            // ms later.
            if (bleDev.gattClosed == false) {

                if (bleDev.resultCode == 0) {
                    // 狀態未定，暫不進行連線
                    return false;
                }

                // stopConnection is requested first, and the 500 ms delay below gives the old
                // connection time to go down before connectGatt runs again.
                disconnectDevice(bleDev);
                delayConnect = true;
            }
        }

        // The delayed task updates resultCode only when it runs, so for 500 ms the field still
        // holds its previous value.
        if (delayConnect) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectDevice(device, bleDev)) {
                        bleDev.resultCode = 1;
                    } else {
                        bleDev.resultCode = 2;
                    }
                }
            }, 500);
        } else {
            if (connectDevice(device, bleDev)) {
                bleDev.resultCode = 1;
            } else {
                bleDev.resultCode = 2;
            }
        }

        return true;

    }

    public void initBle() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            localName = adapter.getName();
            CommonUtils.logDebug(TAG, "My Phone Name:" + localName);
        }

        leScanner = adapter.getBluetoothLeScanner();
        leAdvertiser = adapter.getBluetoothLeAdvertiser();

        // Low-latency mode with an empty filter list reports every advertising device; filtering
        // happens by hand in onScanResult.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanFilters = new ArrayList<>();

        advertiseSettings = buildAdvertiseSettings();
        advertiseCallback = new AdvertiseResultCallback();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // stopScan only matches the exact callback object that started the scan, so the old
            // one must be stopped before it is replaced, and the shared flag cleared with it so a
            // later start request scans again.
            if (scanCallback != null) {
                leScanner.stopScan(scanCallback);
                stateManager.scanning = false;
            }
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results without a device are ignored, and nothing is processed until a
                    // listener is set.
                    BleDevice dev = toBleDevice(result);
                    if (dev == null) {
                        return;
                    }

                    if (bleCallback == null) {
                        return;
                    }

                    // Outside a search, results are only matched against paired devices and are
                    // never added to the device list.
                    if (stateManager.searching == false) {

                        BleDevice linkDevice = stateManager.getLinkedDevice();
                        if (linkDevice == null) {
                            stateManager.writeLog("Check Link is null.");
                        }

                        // 尚無已連結裝置時，才尋找已配對裝置
                        if (linkDevice == null || linkDevice.linked == false) {
                            BleDevice pairedDevice = stateManager.getPairedDevice(dev.mac);
                            if (pairedDevice != null) {
                                stateManager.writeLog(String.format("Find Paired device: Mac:%s, isLink:%b", pairedDevice.mac, pairedDevice.linked));
                                // A found paired device goes to the service only when isPolling is
                                // false.
                                if (bleService != null && !bleService.isPolling()) {
                                    bleService.onDeviceFound(pairedDevice);
                                }
                            }
                        }

                        return;
                    }

                    CommonUtils.logDebug(TAG, "Dev Name:" + dev.name);
                    // In search mode, only names starting with "bluetooth bp", ignoring case, are
                    // kept.
                    if (dev.name == null || !dev.name.toLowerCase().startsWith("bluetooth bp")) {
                        Log.d(TAG, "Skip dev.");
                        return;
                    }

                    // 檢查狀態
                    BleDevice foundDev = stateManager.findDeviceByMac(dev.mac);
                    if (foundDev == null) {
                        // The listener hears onDeviceFound only when addDeviceToList accepts the
                        // device; the raw result is reported either way.
                        if (stateManager.addDeviceToList(dev)) {
                            if (bleCallback != null) {
                                bleCallback.onDeviceFound(dev);
                            }
                        }

                        if (bleCallback != null) {
                            bleCallback.onScanResult((ScanResult) result);
                        }

                        return;
                    }

                    // 已存在此筆資料，先檢查狀態
                    long timeDiff = dev.lastSeenMillis - foundDev.lastSeenMillis;
                    if (timeDiff > 1000) {
                        foundDev.setRssi(dev.rssi);
                        if (bleCallback != null) {
                            bleCallback.onScanResult((ScanResult) result);
                        }
                    } else {
                        // duplicate data
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are only logged.
                    for (ScanResult sr : results) {
                        Log.i(TAG, String.format("Batch ScanResult: Results=%s", sr.toString()));
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    CommonUtils.logError(TAG, String.format("Scan Failed: ErrCode=%d", errorCode));
                    // Error 1 is ScanCallback.SCAN_FAILED_ALREADY_STARTED, meaning a scan is still
                    // running, so no stop is reported.
                    if (bleCallback != null && errorCode != 1) {
                        bleCallback.onStopped();
                    }
                }
            };
        }
    }

    /**
     * Disconnect errors are swallowed. State 4 is reported only if a GATT existed. A device with a
     * callback is marked disconnected with resultCode 4.
     */
    public void handleConnectionFail(BleDevice dev) {
        CommonUtils.logError(TAG, "handlerConnectionFail");

        // turn off GATT
        if (dev != null && dev.gatt != null) {
            try {
                dev.gatt.disconnect();
            } catch (Exception ex) {
            }
            if (bleCallback != null) {
                bleCallback.onStateChanged(4);
            }
        }
        if (dev != null && dev.gattCallback != null) {
            dev.connectState = BluetoothProfile.STATE_DISCONNECTED;
            dev.resultCode = 4; // fail
        }
    }

    /**
     * True means stopConnection was requested, not that the link is down; handleDisconnect waits
     * for connectState and lastDisconnectedMac to confirm it.
     */
    public boolean disconnectDevice(BleDevice bleDevice) {
        boolean ret = false;
        if (bleDevice == null || bleDevice.gattCallback == null) {
            return ret;
        } else {
            bleDevice.gattCallback.stopConnection();
            ret = true;
        }

        return ret;

    }

    /**
     * Only restarts service discovery on a ready device that has a callback; it returns false and
     * does nothing otherwise.
     */
    public boolean reconnectDevice(BleDevice dev) {
        if (dev == null || dev.gattCallback == null) {
            return false;
        } else {
            if (!dev.isReady()) {
                return false;
            }
            dev.gattCallback.discoverServices();
            return true;
        }
    }

}
