/*
 * Callback contract for Bluetooth LE events: devices found and their connection status, pressure
 * readings, received pulse records, measurement start, result and error, progress, and raw scan
 * results. BleManagerService passes one implementation to its scanner and command runner.
 */
package com.velvetia.ble;

import android.bluetooth.le.ScanResult;

public interface BleListener {
	public void onDeviceFound(BleDevice device);
	public void onDeviceStatus(BleDevice device, boolean connected);
	public void onPressure(int pressure);
	public void onRecordReceived(PulseRecorder rr);
	public void onDeviceReady(int action, int origin);
	public void onBindResult(int result);
	public void onStopped();
	public void onMeasureStarted();
	public void onResultReceived();
	public void onStateChanged(int newState);
	public void onMeasureError(int code);
	public void onConnected();
	public void onProgress(int peakIndex, int beatLength);
	public void onScanResult(ScanResult result);
}
