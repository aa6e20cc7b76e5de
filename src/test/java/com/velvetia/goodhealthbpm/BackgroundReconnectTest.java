/*
 * Checks that a cuff saved as linked by an earlier run is connected again at start-up with no tap.
 * The test stores a linked BleDevice through BleManager, turns the BpCuff on, launches the app and
 * waits until the manager's linked device reports linked.
 */
package com.velvetia.goodhealthbpm;

import android.bluetooth.BluetoothAdapter;

import com.velvetia.ble.BleDevice;
import com.velvetia.ble.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bpcuff.BpCuff;

import static com.velvetia.goodhealthbpm.MeasureJobTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReconnectTest {
    @Test
    public void aSavedLinkIsLinkedAgainAfterARestartWithoutATap() {
        // What an earlier run left when it linked the cuff.
        BleManager manager = BleManager.getInstance();
        // The manager needs the application context before it can store the linked device.
        manager.init(RuntimeEnvironment.getApplication());
        BleDevice earlier = new BleDevice();
        earlier.name = BpCuff.NAME;
        earlier.mac = BpCuff.MAC;
        earlier.linked = true;
        manager.setLinkedDevice(earlier, true);

        BpCuff cuff = new BpCuff(120, 80, 70);
        cuff.turnOn();
        StartApp.launch();
        pump(() -> manager.getLinkedDevice().linked, 20000);
        // A different object shows the link was rebuilt rather than the saved record kept, and the
        // counts show only one pairing and one GATT connection were made.
        assertNotSame(earlier, manager.getLinkedDevice());
        assertEquals(1, manager.pairedCount());
        assertEquals(1, org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(BpCuff.MAC)).getBluetoothGatts().size());
    }
}
