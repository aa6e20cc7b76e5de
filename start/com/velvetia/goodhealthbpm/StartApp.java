/*
 * Brings MainActivity up the way the phone would: launch prepares the shadowed device, ties the
 * service binding to a service built but not yet created, drives the activity through its
 * lifecycle, creates the service, then runs the looper past the logo. The other tests call launch
 * for their activity, and texts dumps what is on screen. The start test turns a cuff on before
 * launching, so scans can find it from the first one.
 */
package com.velvetia.goodhealthbpm;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvetia.ble.BleManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import bpcuff.BpCuff;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. On a phone Android starts MainActivity and BleManagerService; here Robolectric is the
 * host, and this class does the host's part: BLE present, Bluetooth on, the app's permissions
 * granted, external storage holding the Downloads folder, the service created and bound as
 * startService/bindService do, then the main looper run past the 3 s logo. It prints the page
 * that shows, with its texts. The cuff stand-in is on, so a tap on the start button measures its
 * reading.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static MainActivity launch() {
        return launch(true);
    }

    /**
     * false leaves the adapter off, which makes the app ask to enable Bluetooth.
     */
    public static MainActivity launch(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a phone, the public Downloads folder lies inside the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // As on a phone, the service that onCreate starts is created once the activity is up.
        ServiceController<BleManagerService> service = Robolectric.buildService(BleManagerService.class);
        // The binder comes from the built service before it is created, and it is registered
        // before the activity starts, so the bindService that onCreate calls is answered.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleManagerService.class),
                service.get().onBind(new Intent(app, BleManagerService.class)));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        service.create();
        activity.visible();
        // 3500 ms runs past the 3 s logo with 500 ms to spare for the page switch.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        return activity.get();
    }

    /**
     * The texts of the shown views under view, one a line.
     */
    public static String texts(View view) {
        // A hidden or gone view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Texts are collected depth-first with a parent before its children, and empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void start() {
        // The cuff is set up and advertising before launch, so the app's scan finds it and
        // measures 120/80/70.
        new BpCuff(120, 80, 70).turnOn();
        MainActivity activity = launch();
        for (int id : new int[] {R.id.historyPage, R.id.userPage, R.id.measurePage, R.id.trendPage,
                R.id.userProfilePage, R.id.riskIndexPage, R.id.agreementPage}) {
            View page = activity.findViewById(id);
            // A page missing from the layout gives null and is skipped.
            if (page != null && page.isShown()) {
                System.out.println("Page: " + activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.print(texts(activity.getWindow().getDecorView()));
    }
}
