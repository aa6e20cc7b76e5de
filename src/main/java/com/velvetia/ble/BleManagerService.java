/*
 * An Android service that keeps a BLE device linked. onCreate sets up the BleManager singleton, a
 * BleScanner, and a BleCommandRunner on its own thread. It also registers a receiver for Bluetooth
 * adapter, ACL and bond broadcasts, and starts a loop thread that runs about once a second. The
 * loop initializes BLE once Bluetooth is enabled, then starts and stops scans depending on whether
 * a device is linked or paired. Clients bind through LocalBinder and attach a BleListener. The
 * listener goes to the scanner and runner and is also called here directly. Flags such as busy,
 * linking and scanning live on the shared BleManager and are read from both the loop thread and
 * the main thread.
 */
package com.velvetia.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class BleManagerService extends Service {
	public static final String TAG = BleManagerService.class.getSimpleName();	
	private static ObjectMapper mapper = new ObjectMapper();
	private BleCommandRunner commandRunner;
	private Thread commandRunnerThread;
	private int connectionState = 1;
	Handler mainHandler;
	/**
	 * Written on the main thread in onCreate and onDestroy and read by the loop thread; volatile
	 * makes the false from onDestroy visible, so the loop ends after its current pass.
	 */
	private volatile boolean running;
	private Thread loopThread;	
	/**
	 * The loop's two states and its delays. Delays count loop passes, and each pass sleeps about
	 * one second, so idleDelay waits about 10 s between checks and scanDelay lets a scan run about
	 * 2 s.
	 */
	private static int idleState = 1;
	private static int scanState = 2;
	private static int idleDelay = 10;
	private static int scanDelay = 2;
	private StatusBarNotification notification = null;
	private StatusBarNotification previousNotification = null;
	private BleManager deviceManager;
	private BleScanner scanController;
	private BleListener listener;
	private GestureUploader gestureUploader;
	private IBinder binder = new LocalBinder(); 
	private int counter = 0;
	private boolean paused = false;
	/**
	 * Lists the running services and looks for this component with this process's pid. If the list
	 * is null it gives up; if no match is found it re-enables the component.
	 */
	private void ensureRunning() {
        ComponentName cn = new ComponentName(this, BleManagerService.class);
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        boolean found = false;
        
        if(services == null){
            return ;
        }
        
        Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
        while (iter.hasNext()) {
            ActivityManager.RunningServiceInfo element = iter.next();
            
            if (element.service.equals(cn)) {
                if (element.pid == android.os.Process.myPid()) {
                    found = true;
                }
            }
        }
        
        if(found){
            return ;
        }

        // not running in this process: toggle the component off and on again
        toggleComponentEnabled();		
	}
	/**
	 * Sets the component disabled and then enabled again; DONT_KILL_APP keeps the app's process
	 * alive during both changes.
	 */
	private void toggleComponentEnabled() {
        ComponentName cn = new ComponentName(this, BleManagerService.class);
        PackageManager pm = getPackageManager();
        int state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
        state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);		
	}
    /**
     * Returned from onBind so same-process clients can call the service instance directly.
     */
    public class LocalBinder extends Binder {
        public BleManagerService getService() {
            return BleManagerService.this;
        }
    }	
    
	/**
	 * Call after onCreate. The scanner and runner are created there, and a listener stored earlier
	 * is not handed to them. The listener is also kept for the direct onConnected and
	 * onStateChanged calls.
	 */
	public void attachListener(Activity activity, BleListener l) {
		if (this.scanController != null)
			this.scanController.setBleCallback(l);
		if (this.commandRunner != null)
			this.commandRunner.setListener(l);
		this.listener = l;
	}
	/**
	 * linking acts as a one-shot guard here: the first device found sets it and gets a link
	 * command, and while it stays true later calls enqueue nothing.
	 */
	public void onDeviceFound(BleDevice device) {
		if (!deviceManager.linking) {
			deviceManager.linking = true;
			// enqueue the link command
			BleCommand link = BleCommandFactory.createLinkCommand(device);
			deviceManager.enqueueCommand(link);
			if (this.listener != null) {
				// Fires as soon as the link command is queued, not when a connection completes.
				this.listener.onConnected();
			}
		}
	}
	public void setScanning(boolean bStart) {
		if (this.scanController != null)
			this.scanController.scanLeDevice(bStart);
	}

	/**
	 * commandRunner is created in onCreate, so this must not be called before it.
	 */
	public boolean isPolling() {
		return commandRunner.hasPendingWork();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		CommonUtils.logDebug(TAG, "++++++ Notification Service onCreate ++++++");
		// Created on the thread running onCreate, so it posts to the main looper.
		mainHandler = new Handler();
		ensureRunning();
		deviceManager = BleManager.getInstance();
		// The paired devices, profiles and trend records are loaded before the loop thread starts,
		// so the loop's first pairedCount check sees them.
		deviceManager.init(getApplicationContext());
		scanController = new BleScanner(getApplicationContext());
		scanController.setBleService(this);
		deviceManager.loadPairedDevices();
		deviceManager.loadUserProfiles();
		deviceManager.loadTrendRecords();
		// launch a background thread to handle ble connection
		// execute work items when connection is ready
		this.commandRunner = new BleCommandRunner(this.scanController);
		this.commandRunnerThread = new Thread(this.commandRunner);
		this.commandRunnerThread.start();
		IntentFilter btFilters = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		btFilters.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		btFilters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);		
		btFilters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(bleReceiver, btFilters);
		// start the background processing loop
		running = true;
		loopThread = new Thread(scanLoop);
		loopThread.start();
		gestureUploader = GestureUploader.getInstance();
		// The loop does its work only while busy is true; until this is set, its passes only count
		// down the delay.
		deviceManager.busy = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonUtils.logDebug(TAG, "------ Notification Service onDestroy ------");
		unregisterReceiver(bleReceiver);
		// Stops the loop after its current sleep; the receiver is unregistered first, so no
		// broadcast arrives during teardown.
		running = false;
		this.scanController.closeProfileProxies();
	}
	
	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The extra may be null for adapter state broadcasts, so every branch that uses the
			// device checks it.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				CommonUtils.logDebug(TAG, "+++ BT ACTION_ACL_CONNECTED");
				if (device != null) {
					String mac = device.getAddress();
					
                    deviceManager.getLinkedDevice();
                    deviceManager.getPairedDevice(mac);
					String log = String.format("+++ BT ACTION_ACL_CONNECTED:%s", mac);
					deviceManager.writeLog(log);
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				CommonUtils.logDebug(TAG, "BT ACTION_ACL_DISCONNECT_REQUESTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				CommonUtils.logDebug(TAG, "BT ACTION_ACL_DISCONNECTED");
				if (device != null) {
					// nullToEmpty keeps the mac non-null for the equals check and the log format
					// below.
					String mac = CommonUtils.nullToEmpty(device.getAddress());
					deviceManager.lastDisconnectedMac = mac;
					String log = String.format("--- BT ACTION_ACL_DISCONNECTED:%s", mac);
					deviceManager.writeLog(log);
					deviceManager.handleLinkedDisconnect(mac);
					if (listener != null) {
						// Tells the listener the state is 2 on every ACL disconnect, whichever
						// device it was.
						listener.onStateChanged(2);
					}					
					// Clears lastDevice only when a pending device exists and the disconnected
					// address matches lastDevice.
					if (lastDevice != null && pendingDevice != null) {
						if (mac.equals(lastDevice.getAddress())) {
							CommonUtils.logDebug(TAG, "Got Disconnet, Do Delay Connect:" + pendingDevice.getAddress());
							lastDevice = null;
						}
					}
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// -1 is returned when an extra is absent; only a new state of BOND_BONDED with a
				// device goes on to the lookup.
				int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				CommonUtils.logDebug(TAG, String.format("BT ACTION_BOND_STATE_CHANGED %d, %d", newState, prevState));
				if (device != null && newState == BluetoothDevice.BOND_BONDED) {
					String mac = CommonUtils.nullToEmpty(device.getAddress());
					BleDevice wbd = deviceManager.findDeviceByMac(mac);
					if (wbd != null && wbd.gattCallback != null) {
					}
				} 
			}
		}
	};

	Handler delayHandler = new Handler();
	BluetoothDevice pendingDevice = null;
	BluetoothDevice lastDevice = null;
	private Runnable scanLoop = new Runnable() {
		@Override
		public void run() {
			boolean bleInitialized = false;
			int currentState = idleState;
			int delay = 0;
			// Each pass sleeps one second. Work happens only when busy is true and the delay has
			// run out, so delay acts as a countdown in passes.
			while (running) {
				if (delay > 0) {
					delay --;
				}
				if (deviceManager.busy && delay <= 0) {
					if (!bleInitialized) {
						// Bluetooth not initialized yet
						if (scanController.isBluetoothEnabled()) {
							// init BLE and continue process
							scanController.initBle();
							bleInitialized = true;
						}
					} else {
						// keep tracking whether Bluetooth is still enabled
						bleInitialized = scanController.isBluetoothEnabled();
					}
					BleDevice linkedDevice = deviceManager.getLinkedDevice();
					int pairedCount = deviceManager.pairedCount();
					// Scanning is only managed when BLE is up and there is something to reconnect
					// to: a linked device, or at least one paired device.
					if (bleInitialized && (linkedDevice != null || pairedCount > 0)) {
						// if scanning --> stop the scan first
						if (currentState != idleState) {
							currentState = idleState;
							delay = idleDelay;
							String log = "---  Stop BLE Scan ---";
							deviceManager.writeLog(log);
							setScanning(false);
						} else 
						// if disconnected --> scan for devices
						if ((linkedDevice == null || linkedDevice.linked == false) && !deviceManager.scanning) {
							// scan for devices
							currentState = scanState;
							delay = scanDelay;
							String log = "+++ Start BLE Scan +++";
							deviceManager.writeLog(log);
							setScanning(true);
						} else {		
							// The link is up, so the loop only waits another idle period.
							delay = idleDelay;
						}
					} else {
						// Without BLE or any known device, the loop drops to idle without calling
						// setScanning.
						currentState = idleState;
						delay = idleDelay;
					}
					deviceManager.flushLog();
				}
				try
				{
					// The catch swallows every exception, including interruption, so only running
					// ends the loop.
					Thread.sleep(1000);
				}
				catch(Exception ex)
				{
					
				}
			}
		};
	};
}
