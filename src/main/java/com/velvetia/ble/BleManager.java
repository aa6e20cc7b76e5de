/*
 * Keeps the app's Bluetooth state in one process-wide instance: paired, scanned and other device
 * lists, the linked device, a command queue, an event queue, user profiles, two per-user trend
 * lists and a text log. Device lists, profiles, trend records and the linked mac are stored in
 * SharedPreferences as Jackson JSON, so init must run before any method that uses prefs. Commands
 * pass canSendCommand, which drops duplicates, before sendCommand offers them under commandLock,
 * and a consumer drains them with pollCommand. Events go through enqueueEvent and pollEvent under
 * eventLock. Lookups by mac search paired, then scanned, then other devices.
 */
package com.velvetia.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvetia.goodhealthbpm.CustomViewPager;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class BleManager {
    public static final int COLOR_GREEN = Color.parseColor("#C026D701");
    public static final int COLOR_BLUE = Color.parseColor("#C05C89F3");
    public static boolean debugMode = false;
    private static BleManager instance = null;
    private static ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final String TAG = BleManager.class.getSimpleName();
    /**
     * writeLog and flushLog do nothing while this stream is null.
     */
    private FileOutputStream logStream;

    public String lastDisconnectedMac;

    public PulseRecorder shownReport;

    public CustomViewPager viewPager;

    public final int weakRssi = -70;
    public final int strongRssi = -50;
    public int state = 0;
    private float offset = 0.0f;
    private Context context = null;
    public View view = null;
    public boolean scanning = false;
    private boolean handFreeEnabled = false;
    private boolean isBusy = false;
    private boolean isRunning = false;
    private boolean isPaused = false;
    public boolean searching = false;
    public boolean sending = false;
    public boolean inflated = false;
    public boolean bound = false;
    public boolean busy = false;
    public String lastMessage = "";
    public int scanCount = 0;
    public int retryCount = 0;
    public boolean measureFailed = false;
    /**
     * Set by each successful writeLog and cleared by flushLog, so flushLog calls flush only when
     * something was written since the last flush.
     */
    private boolean logDirty = false;
    public boolean linking = false;
    public float minRssiLevel = -70.0f;
    public float maxRssiLevel = -50.0f;
    public BleCommand currentCommand = null;
    private Marker listener = null;
    /**
     * Six bytes filled by parseMacAddress; getMacBytes returns this same array, so every caller
     * sees later parses.
     */
    private byte[] macBytes = new byte[6];
    /**
     * Restored by loadPairedDevices from the saved LinkDevice mac or set by setLinkedDevice;
     * handleLinkedDisconnect clears only the device's linked flag and keeps this reference.
     */
    private BleDevice linkedDevice = null;
    private ArrayList<BleDevice> pairedDevices = new ArrayList<>();
    private ArrayList<BleDevice> scannedDevices = new ArrayList<>();
    private ArrayList<BleDevice> otherDevices = new ArrayList<>();
    private Hashtable<Integer, Object> deviceMap = new Hashtable<>();
    private ArrayList<UserProfile> userProfiles = new ArrayList<>();
    /**
     * Outer list always holds exactly two inner lists, user 1 then user 2; loadTrendRecords
     * refills those same inner lists instead of replacing them.
     */
    private ArrayList<ArrayList<Metrics>> trendRecords = new ArrayList<>();
    private Queue<BleCommand> commandQueue = new LinkedList();
    private Queue<Object> pendingObjects = new LinkedList();
    private Queue<Config> eventQueue = new LinkedList();
    /**
     * commandLock guards every offer, poll, clear and iteration of commandQueue, and eventLock
     * does the same for eventQueue.
     */
    private Object commandLock = new Object();
    private Object eventLock = new Object();
    private Object logLock = new Object();
    public static int scanTimeout = 5000;
    public static int pollInterval = 200;
    private SharedPreferences prefs = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Two inner lists are created up front so trendRecords.get(0) and get(1) are always valid;
     * user 1 maps to index 0 and user 2 to index 1.
     */
    private BleManager() {
        this.trendRecords.add(new ArrayList<>());
        this.trendRecords.add(new ArrayList<>());
    }

    public static BleManager getInstance() {
        // Creates the instance on the first call and returns that same object on every later call.
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Context context) {
        // A null context returns without change, leaving prefs null, and methods that read prefs
        // need it set.
        if (context == null) {
            return;
        }
        this.context = context;
        this.prefs = context.getSharedPreferences("prj_019_goodhealth_bpm_android", Context.MODE_PRIVATE);
        // Caches the hands-free flag from the preferences just opened.
        loadHandFreeSetting();
    }

    public static String getDeviceLanguage() {
        // For example, zh with country TW gives "tw", zh with country CN gives "zh", and en gives
        // "en".
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            CommonUtils.logDebug(TAG, "Country:" + Locale.getDefault().getCountry());
            if ("TW".equals(Locale.getDefault().getCountry())) {
                return "tw";
            }
            return language;
        }
        return language;
    }

    private void initUserProfiles() {
        this.userProfiles.clear();
        // Makes user ids 1, 2 and 3; only user 3 gets hasPhoto set.
        for (int i = 0; i < 3; i++) {
            UserProfile userProfile = new UserProfile();
            userProfile.userId = i + 1;
            if (userProfile.userId == 3) {
                userProfile.hasPhoto = true;
            }
            this.userProfiles.add(userProfile);
        }
    }

    private boolean loadHandFreeSetting() {
        // Reads ENABLE_HANDFREE, which is false when never stored, and caches it.
        this.handFreeEnabled = this.prefs.getBoolean("ENABLE_HANDFREE", false);
        return this.handFreeEnabled;
    }

    public void broadcastCallback(BleListener bleListener) {
        // Only paired devices that already have a gattCallback get the listener; scanned and other
        // devices are not touched.
        Iterator<BleDevice> it = this.pairedDevices.iterator();
        while (it.hasNext()) {
            BleDevice next = it.next();
            if (next.gattCallback != null) {
                next.gattCallback.setListener(bleListener);
            }
        }
    }

    public boolean canSendCommand(BleCommand bleCommand) {
        // Null is refused; command types other than 3 and 4 are never blocked.
        if (bleCommand == null) {
            return false;
        }
        boolean blocked = false;
        if (this.currentCommand != null) {
            // A type-4 command clashes with a running type-4 command only when both are for the
            // same mac, while a type-3 command clashes with any running command at all.
            if (bleCommand.cmdType == this.currentCommand.cmdType && bleCommand.cmdType == 4) {
                blocked = CommonUtils.nullToEmpty(bleCommand.device.mac).equals(this.currentCommand.device.mac);
            } else if (bleCommand.cmdType == 3) {
                blocked = true;
            }
        }
        // Skip commands that are already waiting in the queue
        if (bleCommand.cmdType == 4) {
            // A type-4 command counts as a duplicate when a type-4 command for the same mac is
            // already queued.
            String mac = CommonUtils.nullToEmpty(bleCommand.device.mac);
            synchronized (this.commandLock) {
                Iterator<BleCommand> it = this.commandQueue.iterator();
                while (it.hasNext()) {
                    BleCommand next = it.next();
                    if (next.cmdType == bleCommand.cmdType && mac.equals(next.device.mac)) {
                        blocked = true;
                        break;
                    }
                }
            }
        } else if (bleCommand.cmdType == 3) {
            // A type-3 command counts as a duplicate when any type-3 command is queued, whatever
            // device it targets.
            synchronized (this.commandLock) {
                Iterator<BleCommand> it2 = this.commandQueue.iterator();
                while (it2.hasNext()) {
                    if (it2.next().cmdType == 3) {
                        blocked = true;
                        break;
                    }
                }
            }
        }
        return !blocked;
    }

    public BleDevice findDeviceByMac(String mac) {
        // The first list that holds the mac wins, so a device in both paired and scanned returns
        // the paired object.
        BleDevice device = findDeviceInList(mac, this.pairedDevices);
        if (device == null && (device = findDeviceInList(mac, this.scannedDevices)) == null) {
            return findDeviceInList(mac, this.otherDevices);
        }
        return device;
    }

    public boolean handleLinkedDisconnect(String mac) {
        if (CommonUtils.isEmpty(mac)) {
            return false;
        }
        // Returns true only when the mac matches the linked device; the device stays the linked
        // device with its flag set to false.
        if (this.linkedDevice != null && mac.equals(this.linkedDevice.mac)) {
            this.linkedDevice.linked = false;
            writeLog("*** Linked Device Disconnect:" + mac);
            return true;
        }
        return false;
    }

    public boolean hasEvents() {
        return this.eventQueue.size() > 0;
    }

    public boolean hasCommands() {
        return this.commandQueue.size() > 0;
    }

    public boolean addDeviceToList(BleDevice bleDevice) {
        if (bleDevice == null) {
            return false;
        }
        boolean added = false;
        // Blood pressure monitors go to the scanned list, everything else to the others list
        if (!CommonUtils.isEmpty(bleDevice.name) && bleDevice.name.toLowerCase().startsWith("bluetooth bp")) {
            added = addScannedDevice(bleDevice);
        } else {
            addOtherDevice(bleDevice);
        }
        return added;
    }

    public boolean addOtherDevice(BleDevice bleDevice) {
        // Duplicates are checked only within the other list.
        if (bleDevice != null && !CommonUtils.isEmpty(bleDevice.mac) && indexInOthers(bleDevice.mac) < 0) {
            this.otherDevices.add(bleDevice);
            return true;
        }
        return false;
    }

    public boolean addScannedDevice(BleDevice bleDevice) {
        // A mac already in the scanned or the other list is refused, so a device first placed
        // among the others never enters the scanned list.
        if (bleDevice != null && !CommonUtils.isEmpty(bleDevice.mac) && !isKnownDevice(bleDevice.mac)) {
            this.scannedDevices.add(bleDevice);
            return true;
        }
        return false;
    }

    public boolean isKnownDevice(String mac) {
        return indexInScanned(mac) >= 0 || indexInOthers(mac) >= 0;
    }

    public void saveLastUserId(int userId) {
        // Writes only when the id changes; with nothing stored the default 1 is read, so saving
        // user 1 then writes nothing.
        if (this.prefs.getInt("LastAccessUserID", 1) != userId) {
            this.prefs.edit().putInt("LastAccessUserID", userId).commit();
        }
    }

    public UserProfile findUserProfile(int userId) {
        // An empty profile list is refilled with the three default users before searching; an
        // unknown id returns null.
        if (this.userProfiles == null || this.userProfiles.size() == 0) {
            initUserProfiles();
        }
        Iterator<UserProfile> it = this.userProfiles.iterator();
        while (it.hasNext()) {
            UserProfile next = it.next();
            if (next.userId == userId) {
                return next;
            }
        }
        return null;
    }

    /**
     * Users other than 1 and 2 are ignored. retryCount is systolic minus diastolic; for example 7
     * and 2 give 5.
     */
    public void addTrendRecord(int userId, int systolic, int diastolic) {
        if (userId == 1 || userId == 2) {
            Metrics metrics = new Metrics();
            metrics.successCount = systolic;
            metrics.failureCount = diastolic;
            metrics.retryCount = systolic - diastolic;
            metrics.lastUpdateMillis = new Date().getTime();
            List<Metrics> list = this.trendRecords.get(0);
            if (userId == 2) {
                list = this.trendRecords.get(1);
            }
            // At 5000 entries the oldest, at index 0, is dropped before the new one is added, so
            // each list stays at no more than 5000.
            if (list.size() >= 5000) {
                list.remove(0);
            }
            list.add(metrics);
        }
    }

    public boolean parseMacAddress(String address) {
        // Uses the last 12 characters as six hex pairs, so "A1B2C3D4E5F6" gives 0xA1, 0xB2 and so
        // on, with 0xA1 stored as the signed byte -95; a non-hex pair throws NumberFormatException
        // after earlier bytes are already written.
        if (!CommonUtils.isEmpty(address) && address.length() >= 12) {
            String hex = address.substring(address.length() - 12);
            for (int i = 0; i < 6; i++) {
                this.macBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return true;
        }
        return false;
    }

    public void clearDevices() {
        // The linked device and the stored preferences are left as they are.
        this.pairedDevices.clear();
        this.scannedDevices.clear();
        this.otherDevices.clear();
    }

    public int indexInScanned(String mac) {
        return indexOfDevice(mac, this.scannedDevices);
    }

    public int indexInOthers(String mac) {
        return indexOfDevice(mac, this.otherDevices);
    }

    /**
     * Passing true for force skips the duplicate checks and always enqueues.
     */
    public void sendCommand(BleCommand bleCommand, boolean force) {
        if (force || canSendCommand(bleCommand)) {
            synchronized (this.commandLock) {
                this.commandQueue.offer(bleCommand);
            }
        } else if (bleCommand != null) {
            CommonUtils.logDebug(TAG, String.format("Skip Cmd:%s", BleCommand.getCommandName(bleCommand.cmdType)));
        }
    }

    public void enqueueCommand(BleCommand bleCommand) {
        // Always goes through the duplicate checks in canSendCommand.
        sendCommand(bleCommand, false);
    }

    public void clearCommands() {
        synchronized (this.commandLock) {
            this.commandQueue.clear();
        }
    }

    public void enqueueEvent(Config config) {
        if (config != null) {
            synchronized (this.eventLock) {
                this.eventQueue.offer(config);
            }
        }
    }

    public Config pollEvent() {
        synchronized (this.eventLock) {
            // Returns null when no event is waiting.
            return this.eventQueue.poll();
        }
    }

    public BleCommand pollCommand() {
        synchronized (this.commandLock) {
            // Returns null when no command is waiting.
            return this.commandQueue.poll();
        }
    }

    public void keepPendingEvents() {
        // Drains the queue and puts back only events whose paired flag is set, in their original
        // order; enqueueEvent refuses null, so every polled event is non-null.
        synchronized (this.eventLock) {
            ArrayList<Config> kept = new ArrayList<>();
            while (!this.eventQueue.isEmpty()) {
                Config event = this.eventQueue.poll();
                if (event.paired) {
                    kept.add(event);
                }
            }
            for (Config event : kept) {
                this.eventQueue.offer(event);
            }
        }
    }

    public void writeLog(String message) {
        if (this.logStream != null) {
            try {
                // Each line is a timestamp, a space, the message and CRLF; a write failure is
                // logged and not thrown, and logDirty then stays unchanged.
                String line = this.dateFormat.format(Calendar.getInstance().getTime()) + " " + message + "\r\n";
                this.logStream.write(line.getBytes());
                this.logDirty = true;
            } catch (Exception e) {
                CommonUtils.logError(TAG, "Write Log File (Failed!):" + e.toString());
            }
        }
    }

    public void flushLog() {
        if (this.logStream == null || !this.logDirty) {
            return;
        }
        try {
            // The dirty flag is cleared before flushing, so a failed flush is not retried until
            // another line is written.
            this.logDirty = false;
            this.logStream.flush();
        } catch (Exception e) {
            CommonUtils.logError(TAG, "Flush Log File (Failed!):" + e.toString());
        }
    }

    public int pairedCount() {
        if (this.pairedDevices != null) {
            return this.pairedDevices.size();
        }
        return 0;
    }

    public void loadPairedDevices() {
        try {
            String json = this.prefs.getString("PairedDevices", "");
            if (!CommonUtils.isEmpty(json)) {
                // The stored list replaces the current one only when the JSON parses; a parse
                // error also skips restoring the linked device below.
                List<BleDevice> list = JSON_MAPPER.readValue(json, new TypeReference<List<BleDevice>>() {
                });
                if (list != null) {
                    this.pairedDevices.clear();
                    this.pairedDevices.addAll(list);
                }
            }
            if (this.prefs != null) {
                String linkedMac = this.prefs.getString("LinkDevice", "");
                if (!CommonUtils.isEmpty(linkedMac)) {
                    // The link is restored only when the saved mac belongs to a paired device, so
                    // linkedDevice becomes that paired object; otherwise it keeps its previous
                    // value.
                    BleDevice pairedDevice = getPairedDevice(linkedMac);
                    if (pairedDevice != null) {
                        this.linkedDevice = pairedDevice;
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.logError(TAG, "ERR:load json." + e.toString());
        }
    }

    public void loadTrendRecords() {
        try {
            String json = this.prefs.getString("TrendRecords", "");
            if (!CommonUtils.isEmpty(json)) {
                List<List<Metrics>> lists = JSON_MAPPER.readValue(json, new TypeReference<List<List<Metrics>>>() {
                });
                // Saved data with fewer than two lists is ignored, and any lists past the second
                // are dropped.
                if (lists != null && lists.size() >= 2) {
                    for (int i = 0; i < 2; i++) {
                        List<Metrics> records = this.trendRecords.get(i);
                        // Refills the existing inner lists, so lists already returned by
                        // getTrendRecords see the loaded records.
                        records.clear();
                        records.addAll(lists.get(i));
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.logError(TAG, "ERR:load json Trend." + e.toString());
        }
    }

    public void saveTrendRecords() {
        try {
            String json = JSON_MAPPER.writeValueAsString(this.trendRecords);
            this.prefs.edit().putString("TrendRecords", json).commit();
            CommonUtils.logDebug(TAG, "Save trend records length:" + json.length());
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
        }
    }

    public void loadUserProfiles() {
        try {
            String json = this.prefs.getString("UserProfiles", "");
            if (!CommonUtils.isEmpty(json)) {
                List<UserProfile> list = JSON_MAPPER.readValue(json, new TypeReference<List<UserProfile>>() {
                });
                if (list != null) {
                    this.userProfiles.clear();
                    this.userProfiles.addAll(list);
                }
            } else {
                initUserProfiles();
            }
        } catch (Exception e) {
            CommonUtils.logError(TAG, "ERR:load json B." + e.toString());
        }
    }

    public void savePairedDevices() {
        try {
            // Only fields without @JsonIgnore are stored, so link, GATT and connection state never
            // reach preferences.
            this.prefs.edit().putString("PairedDevices", JSON_MAPPER.writeValueAsString(this.pairedDevices)).commit();
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
        }
    }

    public void saveUserProfiles() {
        try {
            String json = JSON_MAPPER.writeValueAsString(this.userProfiles);
            this.prefs.edit().putString("UserProfiles", json).commit();
            CommonUtils.logDebug(TAG, "Save User List:" + json);
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
        }
    }

    public BleDevice findDeviceInList(String mac, List<BleDevice> list) {
        if (CommonUtils.isEmpty(mac) || list == null) {
            return null;
        }
        // Scans from the front and returns the first match, while indexOfDevice scans from the
        // back, so with duplicate macs the two refer to different entries.
        for (BleDevice bleDevice : list) {
            if (bleDevice.mac.equals(mac)) {
                return bleDevice;
            }
        }
        return null;
    }

    public int indexOfDevice(String mac, List<BleDevice> list) {
        if (CommonUtils.isEmpty(mac) || list == null) {
            return -1;
        }
        // Searching backwards returns the highest index that matches, or -1 for an empty mac or
        // null list.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).mac.equals(mac)) {
                return i;
            }
        }
        return -1;
    }

    public BleDevice getPairedDevice(String mac) {
        return findDeviceInList(mac, this.pairedDevices);
    }

    public BleDevice getLinkedDevice() {
        return this.linkedDevice;
    }

    /**
     * A non-null device whose linked flag is false is ignored without logging. A null device
     * clears the link, and also removes the stored mac when save is true.
     */
    public void setLinkedDevice(BleDevice bleDevice, boolean save) {
        if (bleDevice != null && !bleDevice.linked) {
            return;
        }
        writeLog("Set Linked Device:" + (bleDevice == null ? "NULL" : bleDevice.getDisplayName())
                + " isSave:" + save);
        if (bleDevice == null) {
            if (save) {
                this.prefs.edit().remove("LinkDevice").commit();
            }
            this.linkedDevice = null;
            return;
        }
        if (save) {
            this.prefs.edit().putString("LinkDevice", bleDevice.mac).commit();
            // loadPairedDevices resolves the saved link among the paired devices.
            if (getPairedDevice(bleDevice.mac) == null) {
                this.pairedDevices.add(bleDevice);
            }
            savePairedDevices();
        }
        // mac and name are turned to empty strings when null, so later mac comparisons on the
        // linked device do not meet null.
        this.linkedDevice = bleDevice;
        bleDevice.mac = CommonUtils.nullToEmpty(bleDevice.mac);
        bleDevice.name = CommonUtils.nullToEmpty(bleDevice.name);
    }

    public String getDeviceLabel(BleDevice bleDevice) {
        if (bleDevice != null) {
            // A custom label is stored in preferences under the device's mac; an empty or missing
            // label falls back to the device name.
            String label = this.prefs.getString(bleDevice.mac, "");
            if (CommonUtils.isEmpty(label)) {
                return bleDevice.name;
            }
            return label;
        }
        return null;
    }

    public byte[] getMacBytes() {
        return this.macBytes;
    }

    /**
     * Returns the live list, and null for any user other than 1 or 2.
     */
    public List<Metrics> getTrendRecords(int userId) {
        int index = 0;
        if (userId != 1) {
            if (userId == 2) {
                index = 1;
            } else {
                return null;
            }
        }
        return this.trendRecords.get(index);
    }

    public UserProfile getCurrentUser() {
        // Looks up the last saved user id, 1 by default, and returns null when no profile has that
        // id.
        return findUserProfile(this.prefs.getInt("LastAccessUserID", 1));
    }
}
