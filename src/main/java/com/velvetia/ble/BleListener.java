package com.velvetia.ble;

import android.bluetooth.le.ScanResult;

/**
 * Callbacks from the BLE layer. BleManagerService hands one instance to both the scanner and the
 * command runner, and calls onConnected and onStateChanged itself.
 */
public interface BleListener {
	public void onDeviceConnected(BleDevice device);
	public void onDeviceStatus(BleDevice device, boolean connected);
	public void onPressure(int pressure);
	public void onRecordReceived(PulseRecorder rr);
	public void onValueRange(int bpmMax, int bpmMin);
	public void onBindResult(int result);
	public void onStopped();
	public void onScanStarted();
	public void onScanFinished();
	public void onStateChanged(int newState);
	public void onMeasureError(int code);
	public void onConnected();
	public void onProgress(int numComplete, int numPending);
	public void onScanResult(ScanResult result);
}
