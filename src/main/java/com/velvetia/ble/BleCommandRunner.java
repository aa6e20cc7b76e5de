/*
 * Runs queued BLE commands one at a time on a polling loop. When idle, each pass of run takes the
 * next command from the shared BleManager queue and skips the ones that no longer apply. It then
 * calls the handler for the command's type once per pass. A handler advances its own step field
 * and returns true when finished, and the loop also ends a command once timeoutMs has passed since
 * executedTime. The step fields persist between passes, so run resets them before each new
 * command, and handleConnect and handleDisconnect share disconnectStep. Results arrive through
 * device fields written by BleScanner and the GATT callback, and leave through the listener and
 * BleManager.
 */
package com.velvetia.ble;

import android.bluetooth.BluetoothProfile;

/**
 * BleCommandRunner 為 BLE 指令執行執行緒，負責實際與裝置互動。
 * 本類別採單執行緒循序執行模式，藉由 {@link BleCommand} 佇列驅動連線、
 * 封包交換及狀態更新流程。以 {@link BleManager} 同步執行狀態，並透過
 * {@link BleListener} 回報事件。
 */
public class BleCommandRunner implements Runnable {
   private static final String TAG = BleCommandRunner.class.getSimpleName();
   private BleScanner scanner;
   /**
    * Shared singleton holding the command queue, the linked device and the log; BleScanner reads
    * the same instance.
    */
   private BleManager stateManager = BleManager.getInstance();
   /**
    * Command being stepped through, null when idle; only run sets it, and it is mirrored into
    * stateManager.currentCommand.
    */
   private BleCommand currentCommand = null;
   /**
    * Guards the dequeue block in run.
    */
   private Object commandLock = new Object();
   private BleListener listener;
   /**
    * Step of handleDeviceLink: 0, 20 or 40.
    */
   private int linkStep = 0;
   /**
    * Step of handleSendControl: 0 or 70.
    */
   private int callStep = 0;
   /**
    * Step shared by handleDisconnect (0, 40, 50) and handleConnect (0, 20, 40); each caller sets
    * it to 0 before starting either phase.
    */
   private int disconnectStep = 0;
   /**
    * Poll count for handleDisconnect step 50.
    */
   private int waitCounter = 0;
   /**
    * Step of handleDispatch: 0 to 3.
    */
   private int dispatchStep = 0;
   private boolean running = true;

   public BleCommandRunner(BleScanner scn) {
      scanner = scn;
   }
   /**
    * Counts loops inside run across all instances; together with runLock it lets only one loop run
    * at a time.
    */
   private static int runningCount = 0;
   private static Object runLock = new Object();

   /**
    * Step 0 requests a teardown and ends at once if the device has no callback. Step 40 waits for
    * state 0 or 2. Step 50 ends after 500 polls, or when BleManager.lastDisconnectedMac equals the device
    * MAC. At 50 ms per poll, 500 polls are about 25 s. With resultCode 2 or 3 the counter starts
    * at 500, so the first poll finishes.
    */
   private boolean handleDisconnect(BleCommand cmd) {

      if (disconnectStep == 0) {
         // Cleared first so a MAC left over from an earlier disconnect cannot end step 50 early.
         stateManager.lastDisconnectedMac = null;    // ensure no check state

         CommonUtils.logDebug(TAG, "Disconnect doShutdownGatt Run!");

         if (scanner.disconnectDevice(cmd.device)) {
            disconnectStep = 40;
         } else {
            // 失敗直接離開
            CommonUtils.logDebug(TAG, "Disconnect doShutdownGatt false, exit!");
            return true;
         }

      } else if (disconnectStep == 40) {
         int gconnState = scanner.getConnectState(cmd.device);
         CommonUtils.logDebug(TAG, String.format("Disconnect state:%d", gconnState));
         // Per the codes listed at BleScanner.getConnectState, 0 and 2 both mean there is no live
         // connection left.
         if (gconnState == 2 || gconnState == 0) {
            CommonUtils.logDebug(TAG, "Disconnect Wait Delay!");
            disconnectStep = 50;

            if (cmd.device.resultCode == 2 || cmd.device.resultCode == 3) {
               waitCounter = 500;
            } else {
               waitCounter = 0;
            }
         }

      } else if (disconnectStep == 50) {

         waitCounter++;
         if (waitCounter >= 500 || cmd.device.mac.equals(stateManager.lastDisconnectedMac)) {
            CommonUtils.logDebug(TAG, "Disconnect OK");
            // Clearing linked makes run skip later send commands for this device.
            cmd.device.linked = false;
            if (listener != null) {
               listener.onStateChanged(3);
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Returns true when the connect phase is over, whether it succeeded or failed. Step 20 waits
    * for doConnect's result in resultCode. Step 40 polls the state: 1 succeeds, 2 counts a
    * failure, and 0 or a timeout fails.
    */
   private boolean handleConnect(BleCommand cmd, boolean timeout) {

      // The step lives in disconnectStep, so a connect phase and a disconnect phase cannot overlap
      // on one command.
      if (disconnectStep == 0) {

         CommonUtils.logDebug(TAG, String.format("BCH, doConnect Run. Auth:%d", cmd.device.type));
         if (scanner.doConnect(cmd.device)) {
            disconnectStep = 20;
         } else {
            CommonUtils.logDebug(TAG, "BCH, doConnect false exist!");
            cmd.device.connectState = BluetoothProfile.STATE_DISCONNECTED;
            return true;
         }

      } else if (disconnectStep == 20) {

         // resultCode 1 is written by doConnect, or by its delayed task 500 ms later, once
         // connectGatt has started; until then the step keeps polling.
         if (cmd.device.resultCode == 1) {
            // wait connect
            disconnectStep = 40;
         } else if (cmd.device.resultCode == 2 || cmd.device.resultCode == 3) {
            CommonUtils.logDebug(TAG, "BCH, doConnect Wait Result fail exist!");
            return true;
         } else {
            // wait
         }

      } else if (disconnectStep == 40) {

         int connState = scanner.getConnectState(cmd.device);
         if (connState != 3) {
            CommonUtils.logDebug(TAG, "processDeviceConnect wait conn sate:" + connState);
         }
         if (connState == 1) {
            CommonUtils.logDebug(TAG, "BCH, CONN_CONNECTED ");
            cmd.device.bleConnected = true;
            return true;
         } else if (connState == 2) {
            CommonUtils.logDebug(TAG, "BCH, CONNECT Fail!");
            cmd.device.bleConnected = false;
            // A command with retryCount 3, as createLinkCommand builds it, reaches 4 on the first
            // failure and ends at once; only a count of 0 becomes 1 and gets one more attempt.
            cmd.retryCount++;
            if (cmd.retryCount >= 2) {
               scanner.handleConnectionFail(cmd.device);
               return true;
            } else {
               CommonUtils.logDebug(TAG, "BCH, CONNECT retry again!");
            }

            // Back to step 0, so the next pass calls doConnect again.
            disconnectStep = 0;

         } else if (timeout || (connState == 0)) {
            CommonUtils.logDebug(TAG, "BCH, CONNECT Timeout!");
            cmd.device.bleConnected = false;
            scanner.handleConnectionFail(cmd.device);
            disconnectStep = 0;
            return true;
         } else {
            // waiting
         }
      }
      return false;

   }

   // 先中斷連線，再重新連線
   private boolean handleDispatch(BleCommand cmd, boolean timeout) {
      // Step 0 starts a disconnect. If that finishes on the first pass, control falls through to
      // the step 2 assignment below; otherwise step 1 keeps polling it.
      if (dispatchStep == 0) {
         disconnectStep = 0;
         if (!handleDisconnect(cmd)) {
            dispatchStep = 1;
            return false;
         }
      } else if (dispatchStep == 1) {
         if (!handleDisconnect(cmd)) {
            return false;
         }
      } else if (dispatchStep == 2) {
         // Resets the shared step so that handleConnect begins with doConnect.
         disconnectStep = 0;
         if (handleConnect(cmd, timeout)) {
            return true;
         } else {
            dispatchStep = 3;
            return false;
         }
      } else if (dispatchStep == 3) {
         if (handleConnect(cmd, timeout)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }

      // Reached only on the pass where the disconnect phase completes.
      dispatchStep = 2;
      return false;
   }

   /**
    * Sends cmd.data once through the GATT callback, then waits for bonded to turn true. bonded is
    * cleared just before the send, so a stale true cannot end the wait. Otherwise the run loop's
    * timeout ends the command, which is 3500 ms for one from createSendCommand. With no device or
    * callback it ends at once without sending.
    */
   private boolean handleSendControl(BleCommand cmd, boolean timeout) {
      if (callStep == 0) {
         if (cmd.device == null || cmd.device.gattCallback == null) {
            return true;
         }
         cmd.device.bonded = false;
         cmd.device.gattCallback.sendData(cmd.data);
         callStep = 70;
      } else if (callStep == 70) {
         if (cmd.device.bonded == true) {
            return true;
         }
      } else {
         // wait..
      }
      return false;
   }


   /**
    * Step 0 skips connecting for a device that is already ready. Step 20 restarts discovery once
    * connected. Step 40 waits for linkState 2 (linked) or 3 (failed).
    */
   private boolean handleDeviceLink(BleCommand cmd, boolean timeout) {

      if (linkStep == 0) {
         CommonUtils.logDebug(TAG, "Do Device Link.");
         stateManager.writeLog(String.format("Do Device Link. Mac:%s, isLinked:%b", cmd.device.mac, cmd.device.isReady()));

         // A ready device that already has a callback only restarts service discovery and goes
         // straight to waiting for the link result.
         if (cmd.device.gattCallback != null && cmd.device.isReady()) {
            scanner.reconnectDevice(cmd.device);
            linkStep = 40;
            return false;
         }

         stateManager.writeLog(String.format("Do Device Link (start). Mac:%s, ", cmd.device.mac));

         disconnectStep = 0;
         // A connect phase that ends on its first pass means doConnect refused, so the link is
         // marked failed.
         if (handleConnect(cmd, timeout)) {
            CommonUtils.logDebug(TAG, "Do Link, but connection failed.");
            scanner.handleConnectionFail(cmd.device);
            cmd.device.linkState = 3;
            return true;
         } else {
            linkStep = 20;
            return false;
         }

      } else if (linkStep == 20) {    // connectDevice

         // Keeps polling until the connect phase is over, then checks below whether it actually
         // ended connected.
         if (handleConnect(cmd, timeout)) {

         } else {
            return false;
         }

         int state = scanner.getConnectState(cmd.device);

         // Do Notify the Link gatt if it is now connected
         if (state == 1) {
            CommonUtils.logDebug(TAG, "Device Connected");
            scanner.reconnectDevice(cmd.device);
            linkStep = 40;
            return false;
         } else {
            CommonUtils.logDebug(TAG, "Device Connect Timeout or Fail");
            cmd.device.bleConnected = false;
            scanner.handleConnectionFail(cmd.device);
            cmd.device.linkState = 3;
            return true;
         }

      } else if (linkStep == 40) {    // wait for device reply

         boolean completed = false;
         // 如果尚無結果，繼續等候（會有timeout)
         if (cmd.device.linkState == 2 || cmd.device.linkState == 3) {
            completed = true;
            cmd.device.linked = (cmd.device.linkState == 2);
            CommonUtils.logDebug(TAG, String.format("Link result:%b", cmd.device.linked));
            if (cmd.device.linked == true) {
               stateManager.scanCount = 0; // 清除次數

               // Keeps a single linked device: if another device is still linked, a disconnect
               // command for it is queued behind the current work.
               BleDevice currLink = stateManager.getLinkedDevice();
               if (currLink != null) {
                  // add new command : disconnect old link device
                  if (currLink.linked && !currLink.isSameDevice(cmd.device)) {
                     BleCommand xcmd = BleCommandFactory.createDisconnectCommand(currLink);
                     stateManager.enqueueCommand(xcmd);
                  }
               }
               stateManager.setLinkedDevice(cmd.device, true);
            }

            if (listener != null) {
               listener.onDeviceStatus(cmd.device, cmd.device.linked);
            }

         }

         // A timeout always ends the command; without a result the device is marked failed with
         // linkState 3.
         if (timeout) {
            if (completed == false) {
               CommonUtils.logDebug(TAG, "Device Link Timeout");
               cmd.device.bleConnected = false;
               scanner.handleConnectionFail(cmd.device);
               cmd.device.linkState = 3;
            }
            return true;
         } else {
            if (completed) {
               return true;
            }
         }

      }

      return false;
   }


   public void setListener(BleListener listener) {
      this.listener = listener;
   }

   /**
    * True while a command is active or any remain queued.
    */
   public boolean hasPendingWork() {
      return currentCommand != null
              || stateManager.hasCommands();
   }

   @Override
   public void run() {
      CommonUtils.logDebug(TAG, "Thread Running!");

      // Only the first caller proceeds; a concurrent run returns without touching the queue.
      synchronized (runLock) {
         if (runningCount > 0) {
            return; // 同時只允許一個執行中的執行緒
         }
         runningCount++;
      }

      while (running) {

         if (currentCommand == null) {
            synchronized (commandLock) {
               // Dequeues until one command passes the checks below; a dropped one sets
               // currentCommand back to null and the loop takes the next.
               while (stateManager.hasCommands()) {
                  BleCommand cmd = stateManager.pollCommand();
                  currentCommand = cmd;
                  // The shared connect/disconnect step is reset for every command type.
                  disconnectStep = 0;
                  if (cmd.cmdType == 4) {
                     dispatchStep = 0;
                  } else if (cmd.cmdType == 8) {

                     if (cmd.device.linked) {
                        CommonUtils.logDebug(TAG, "Drop Link Command!!");
                        currentCommand = null;
                        continue;
                     }

                     linkStep = 0;
                  } else if (cmd.cmdType == 6) {

                     if (!cmd.device.linked) {
                        CommonUtils.logDebug(TAG, "Device not Linked, skip send cmd!");
                        currentCommand = null;
                        continue;
                     }
                     callStep = 0;
                  }

                  // Timeouts are measured from here, not from createdTime, so time spent in the
                  // queue does not count.
                  cmd.executedTime = System.currentTimeMillis();

                  // Check command skip
                  if (currentCommand.cmdType == 2) {
                     if (scanner.getConnectState(currentCommand.device) == 1) {
                        BleDevice linkedDevice = stateManager.getLinkedDevice();
                        if (linkedDevice != null && cmd.device.mac.equals(linkedDevice.mac)) {
                           CommonUtils.logDebug(TAG, "Drop BLE command CONNECT");
                           currentCommand = null;
                        }
                     }
                  }

                  stateManager.currentCommand = currentCommand;

                  if (currentCommand != null) {
                     String msg = String.format("+++ BLE command add %s +++", BleCommand.getCommandName(cmd.cmdType));
                     stateManager.writeLog(msg);
                     break;
                  }

               }
            }
         }

         if (currentCommand != null) {

            boolean timeout = false;
            // For example, a link command with timeoutMs 25000 that started at time T times out on
            // the first pass at or after T+25000.
            long passMilli = System.currentTimeMillis() - currentCommand.executedTime;
            if (passMilli >= currentCommand.timeoutMs) {
               timeout = true;
            }

            boolean completed = false;
            if (currentCommand.cmdType == 2) {
               completed = handleConnect(currentCommand, timeout);
            } else if (currentCommand.cmdType == 5) {
               completed = handleDisconnect(currentCommand);
            } else if (currentCommand.cmdType == 4) {
               completed = handleDispatch(currentCommand, timeout);
            } else if (currentCommand.cmdType == 8) {
               completed = handleDeviceLink(currentCommand, timeout);
            } else if (currentCommand.cmdType == 6) {
               completed = handleSendControl(currentCommand, timeout);
            }

            // A timeout ends the command even if the handler returned false. The handler has
            // already run once with timeout set, so it could record the failure first.
            if (completed || timeout) {

               String msg = String.format("--- BLE command delete %s ---", BleCommand.getCommandName(currentCommand.cmdType));
               stateManager.writeLog(msg);
               // Link commands also clear the manager's linking flag when they end.
               if (currentCommand.cmdType == 8) {
                  stateManager.linking = false;
               }

               currentCommand = null;
               stateManager.currentCommand = null;
            }
         }

         // Polls every 50 ms while a command is active and every 100 ms when idle; the disconnect
         // wait counts in these 50 ms passes.
         try {
            if (currentCommand != null) {
               Thread.sleep(50);
            } else {
               Thread.sleep(100);
            }
         } catch (InterruptedException e) {
         }

      }

      // Frees the slot so that a later run can start its loop.
      synchronized (runLock) {
         runningCount--;
      }
   }
}
