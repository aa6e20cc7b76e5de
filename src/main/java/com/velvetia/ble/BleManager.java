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

/**
 * Holds the device lists, the command and event queues, and the state persisted in
 * SharedPreferences. Most methods read prefs, so init must run with a non-null context first.
 */
public class BleManager {
    /**
     * parseColor reads AARRGGBB, so alpha 0xC0 (192 of 255) makes both colors about 75% opaque.
     */
    public static final int COLOR_GREEN = Color.parseColor("#C026D701");
    public static final int COLOR_BLUE = Color.parseColor("#C05C89F3");
    public static boolean debugMode = false;
    private static BleManager instance = null;
    private static ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final String TAG = BleManager.class.getSimpleName();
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
    private boolean logDirty = false;
    public boolean linking = false;
    public float minRssiLevel = -70.0f;
    public float maxRssiLevel = -50.0f;
    public BleCommand currentCommand = null;
    private Marker listener = null;
    private byte[] macBytes = new byte[6];
    private BleDevice linkedDevice = null;
    private ArrayList<BleDevice> pairedDevices = new ArrayList<>();
    private ArrayList<BleDevice> scannedDevices = new ArrayList<>();
    private ArrayList<BleDevice> otherDevices = new ArrayList<>();
    private Hashtable<Integer, Object> deviceMap = new Hashtable<>();
    private ArrayList<UserProfile> userProfiles = new ArrayList<>();
    private ArrayList<ArrayList<Metrics>> trendRecords = new ArrayList<>();
    private Queue<BleCommand> commandQueue = new LinkedList();
    private Queue<Object> pendingObjects = new LinkedList();
    private Queue<Config> eventQueue = new LinkedList();
    private Object commandLock = new Object();
    private Object eventLock = new Object();
    private Object logLock = new Object();
    public static int scanTimeout = 5000;
    public static int pollInterval = 200;
    private SharedPreferences prefs = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Two inner lists are created up front so trendRecords.get(0) and get(1) are always valid;
     * type 1 maps to index 0 and type 2 to index 1.
     */
    private BleManager() {
        this.trendRecords.add(new ArrayList<>());
        this.trendRecords.add(new ArrayList<>());
    }

    /**
     * The instance is created on the first call and shared from then on.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * A null context is ignored and leaves prefs null, so later pref reads need an earlier
     * successful init.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        this.prefs = context.getSharedPreferences("prj_019_goodhealth_bpm_android", 0);
        loadHandFreeSetting();
    }

    /**
     * Returns "tw" only for Chinese with country TW; every other locale, including other Chinese
     * regions, returns the bare language code.
     */
    public static String getDeviceLanguage() {
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            String str = TAG;
            CommonUtils.logDebug(str, "Country:" + Locale.getDefault().getCountry());
            if ("TW".equals(Locale.getDefault().getCountry())) {
                return "tw";
            }
            return language;
        }
        return language;
    }

    /**
     * Seeds user ids 1, 2 and 3, and only id 3 gets hasPhoto.
     */
    private void initUserProfiles() {
        this.userProfiles.clear();
        for (int i = 0; i < 3; i++) {
            UserProfile userProfile2 = new UserProfile();
            userProfile2.userId = i + 1;
            if (userProfile2.userId == 3) {
                userProfile2.hasPhoto = true;
            }
            this.userProfiles.add(userProfile2);
        }
    }

    private boolean loadHandFreeSetting() {
        boolean z = this.prefs.getBoolean("ENABLE_HANDFREE", false);
        this.handFreeEnabled = z;
        return z;
    }

    /**
     * Only paired devices that already have a listener holder receive the new listener.
     */
    public void broadcastCallback(BleListener bleListener) {
        Iterator<BleDevice> it = this.pairedDevices.iterator();
        while (it.hasNext()) {
            BleDevice next = it.next();
            if (next.gattCallback != null) {
                next.gattCallback.setListener(bleListener);
            }
        }
    }

    /**
     * Returns true when the command should be queued. A null command is never queued. Type 4 is
     * refused while the current command is type 4 for the same mac, or while a type 4 for that mac
     * is queued. Type 3 is refused while any command is current or any type 3 is queued. Other
     * types always pass.
     */
    public boolean canSendCommand(BleCommand bleCommand) {
        if (bleCommand == null) {
            return false;
        }
        boolean z = false;
        if (this.currentCommand != null) {
            if (bleCommand.cmdType == this.currentCommand.cmdType && bleCommand.cmdType == 4) {
                z = CommonUtils.nullToEmpty(bleCommand.device.mac).equals(this.currentCommand.device.mac);
            } else if (bleCommand.cmdType == 3) {
                z = true;
            }
        }
        // Skip commands that are already waiting in the queue
        if (bleCommand.cmdType == 4) {
            String mac = CommonUtils.nullToEmpty(bleCommand.device.mac);
            synchronized (this.commandLock) {
                Iterator<BleCommand> it = this.commandQueue.iterator();
                while (it.hasNext()) {
                    BleCommand next = it.next();
                    if (next.cmdType == bleCommand.cmdType && mac.equals(next.device.mac)) {
                        z = true;
                        break;
                    }
                }
            }
        } else if (bleCommand.cmdType == 3) {
            synchronized (this.commandLock) {
                Iterator<BleCommand> it2 = this.commandQueue.iterator();
                while (it2.hasNext()) {
                    if (it2.next().cmdType == 3) {
                        z = true;
                        break;
                    }
                }
            }
        }
        // Negates the "blocked" flag.
        return z ^ true;
    }

    /**
     * Searches paired, then scanned, then other devices, and returns the first match.
     */
    public BleDevice findDeviceByMac(String str) {
        BleDevice findDeviceInList = findDeviceInList(str, this.pairedDevices);
        if (findDeviceInList == null && (findDeviceInList = findDeviceInList(str, this.scannedDevices)) == null) {
            return findDeviceInList(str, this.otherDevices);
        }
        return findDeviceInList;
    }

    /**
     * Only clears the linked flag. linkedDevice stays set, so getLinkedDevice still returns it.
     */
    public boolean handleLinkedDisconnect(String str) {
        if (CommonUtils.isEmpty(str)) {
            return false;
        }
        BleDevice bleDevice = this.linkedDevice;
        if (bleDevice != null && str.equals(bleDevice.mac)) {
            this.linkedDevice.linked = false;
            writeLog("*** Linked Device Disconnect:" + str);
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

    /**
     * Returns true only when a device is added to the scanned list. Other devices return false
     * even when they are stored. The name prefix check ignores case.
     */
    public boolean addDeviceToList(BleDevice bleDevice) {
        if (bleDevice == null) {
            return false;
        }
        boolean z = false;
        // Blood pressure monitors go to the scanned list, everything else to the others list
        if (!CommonUtils.isEmpty(bleDevice.name) && bleDevice.name.toLowerCase().startsWith("bluetooth bp")) {
            z = addScannedDevice(bleDevice);
        } else {
            addPairedDevice(bleDevice);
        }
        return z;
    }

    /**
     * Stores into otherDevices, keyed by mac. Devices with an empty mac, or whose mac is already
     * there, are rejected.
     */
    public boolean addPairedDevice(BleDevice bleDevice) {
        if (bleDevice != null && !CommonUtils.isEmpty(bleDevice.mac) && indexInOthers(bleDevice.mac) < 0) {
            this.otherDevices.add(bleDevice);
            return true;
        }
        return false;
    }

    /**
     * Rejected when the mac is empty or already present in the scanned or other list.
     */
    public boolean addScannedDevice(BleDevice bleDevice) {
        if (bleDevice != null && !CommonUtils.isEmpty(bleDevice.mac) && !isKnownDevice(bleDevice.mac)) {
            this.scannedDevices.add(bleDevice);
            return true;
        }
        return false;
    }

    public boolean isKnownDevice(String str) {
        return indexInScanned(str) >= 0 || indexInOthers(str) >= 0;
    }

    /**
     * Writes only when the id changes. The default 1 matches getCurrentUser.
     */
    public void saveLastUserId(int i) {
        if (this.prefs.getInt("LastAccessUserID", 1) != i) {
            this.prefs.edit().putInt("LastAccessUserID", i).commit();
        }
    }

    /**
     * An empty list is reseeded with the three defaults before the lookup. An unknown id returns
     * null.
     */
    public UserProfile findUserProfile(int i) {
        if (this.userProfiles == null || this.userProfiles.size() == 0) {
            initUserProfiles();
        }
        Iterator<UserProfile> it = this.userProfiles.iterator();
        while (it.hasNext()) {
            UserProfile next = it.next();
            if (next.userId == i) {
                return next;
            }
        }
        return null;
    }

    /**
     * Types other than 1 and 2 are ignored. retryCount is success minus failure; for example 7 and
     * 2 give 5.
     */
    public void addTrendRecord(int i, int i2, int i3) {
        if (i == 1 || i == 2) {
            Metrics metrics = new Metrics();
            metrics.successCount = i2;
            metrics.failureCount = i3;
            metrics.retryCount = i2 - i3;
            metrics.lastUpdateMillis = new Date().getTime();
            List<Metrics> list = this.trendRecords.get(0);
            if (i == 2) {
                list = this.trendRecords.get(1);
            }
            // Each list is capped at 5000 entries by dropping the oldest first.
            if (list.size() >= 5000) {
                list.remove(0);
            }
            list.add(metrics);
        }
    }

    /**
     * Parses the last 12 characters as six hex pairs, for example "0011223344AB" to 00 11 22 33 44
     * AB. A pair above 7F wraps to a negative byte ("AB" gives -85). A non-hex pair throws
     * NumberFormatException after the earlier bytes are already overwritten.
     */
    public boolean parseMacAddress(String str) {
        if (!CommonUtils.isEmpty(str) && str.length() >= 12) {
            String substring = str.substring(str.length() - 12);
            for (int i = 0; i < 6; i++) {
                int i2 = i * 2;
                this.macBytes[i] = (byte) Integer.parseInt(substring.substring(i2, i2 + 2), 16);
            }
            return true;
        }
        return false;
    }

    public void clearDevices() {
        this.pairedDevices.clear();
        this.scannedDevices.clear();
        this.otherDevices.clear();
    }

    public int indexInScanned(String str) {
        return indexOfDevice(str, this.scannedDevices);
    }

    public int indexInOthers(String str) {
        return indexOfDevice(str, this.otherDevices);
    }

    /**
     * Passing true for z skips the duplicate checks and always enqueues.
     */
    public void sendCommand(BleCommand bleCommand, boolean z) {
        if (z || canSendCommand(bleCommand)) {
            synchronized (this.commandLock) {
                this.commandQueue.offer(bleCommand);
            }
        } else if (bleCommand != null) {
            String str = TAG;
            CommonUtils.logDebug(str, String.format("Skip Cmd:%s", BleCommand.getCommandName(bleCommand.cmdType)));
        }
    }

    public void enqueueCommand(BleCommand bleCommand) {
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
        Config poll;
        synchronized (this.eventLock) {
            poll = this.eventQueue.poll();
        }
        return poll;
    }

    public BleCommand pollCommand() {
        BleCommand poll;
        synchronized (this.commandLock) {
            poll = this.commandQueue.poll();
        }
        return poll;
    }

    /**
     * Drops every queued event that is not paired and keeps the paired ones in their original
     * order.
     */
    public void keepPendingEvents() {
        synchronized (this.eventLock) {
            ArrayList arrayList = new ArrayList();
            while (!this.eventQueue.isEmpty()) {
                Config poll = this.eventQueue.poll();
                if (poll.paired) {
                    arrayList.add(poll);
                }
            }
            if (arrayList.size() > 0) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    this.eventQueue.offer((Config) it.next());
                }
            }
        }
    }

    /**
     * Does nothing until logStream is set. Lines end in CRLF. Write errors are logged and not
     * rethrown.
     */
    public void writeLog(String str) {
        String str2;
        if (this.logStream != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(this.dateFormat.format(Calendar.getInstance().getTime()));
                sb.append(" ");
                sb.append(str);
                sb.append("\r\n");
                str2 = sb.toString();
                this.logStream.write(str2.getBytes());
                // Marks unflushed output so flushLog can skip needless flushes.
                this.logDirty = true;
            } catch (Exception e) {
                String str3 = TAG;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Write Log File (Failed!):");
                sb2.append(e.toString());
                str2 = sb2.toString();
                CommonUtils.logError(str3, str2);
            }
        }
    }

    public void flushLog() {
        String str;
        if (this.logStream == null || !this.logDirty) {
            return;
        }
        try {
            // The flag is cleared before flushing, so a failed flush is not retried until another
            // line is written.
            this.logDirty = false;
            this.logStream.flush();
        } catch (Exception e) {
            String str2 = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("Flush Log File (Failed!):");
            sb.append(e.toString());
            str = sb.toString();
            CommonUtils.logError(str2, str);
        }
    }

    public int pairedCount() {
        ArrayList<BleDevice> arrayList = this.pairedDevices;
        if (arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    /**
     * The paired list is replaced only after the JSON parses. On a parse error the old list is
     * kept. The linked device is resolved after the list loads, and only if its saved mac is among
     * the paired devices.
     */
    public void loadPairedDevices() {
        String str;
        try {
            String string = this.prefs.getString("PairedDevices", "");
            if (!CommonUtils.isEmpty(string)) {
                List list = (List) JSON_MAPPER.readValue(string, new TypeReference<List<BleDevice>>() {
                });
                if (list != null) {
                    this.pairedDevices.clear();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        this.pairedDevices.add((BleDevice) it.next());
                    }
                }
            }
            if (this.prefs != null) {
                String string2 = this.prefs.getString("LinkDevice", "");
                if (!CommonUtils.isEmpty(string2)) {
                    BleDevice pairedDevice = getPairedDevice(string2);
                    if (pairedDevice != null) {
                        this.linkedDevice = pairedDevice;
                    }
                }
            }
        } catch (Exception e) {
            String str2 = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("ERR:load json.");
            sb.append(e.toString());
            str = sb.toString();
            CommonUtils.logError(str2, str);
        }
    }

    /**
     * Needs at least two lists; any extra ones are ignored. Entries are copied into the existing
     * lists, so lists already returned by getTrendRecords stay current.
     */
    public void loadTrendRecords() {
        String str;
        try {
            String string = this.prefs.getString("TrendRecords", "");
            if (!CommonUtils.isEmpty(string)) {
                List list = (List) JSON_MAPPER.readValue(string, new TypeReference<List<List<Metrics>>>() {
                });
                if (list != null && list.size() >= 2) {
                    for (int i = 0; i < 2; i++) {
                        List<Metrics> list2 = this.trendRecords.get(i);
                        list2.clear();
                        for (Metrics metrics : (List<Metrics>) list.get(i)) {
                            list2.add(metrics);
                        }
                    }
                }
            }
        } catch (Exception e) {
            String str2 = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("ERR:load json Trend.");
            sb.append(e.toString());
            str = sb.toString();
            CommonUtils.logError(str2, str);
        }
    }

    public void saveTrendRecords() {
        String str;
        try {
            String writeValueAsString = JSON_MAPPER.writeValueAsString(this.trendRecords);
            this.prefs.edit().putString("TrendRecords", writeValueAsString).commit();
            String str2 = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("Save trend records length:");
            sb.append(writeValueAsString.length());
            str = sb.toString();
            CommonUtils.logDebug(str2, str);
        } catch (Exception e) {
            String str3 = TAG;
            StringBuilder sb2 = new StringBuilder();
            sb2.append(e.toString());
            str = sb2.toString();
            CommonUtils.logError(str3, str);
        }
    }

    /**
     * An empty stored value seeds the default profiles. A parse error keeps the current list.
     */
    public void loadUserProfiles() {
        String str;
        try {
            String string = this.prefs.getString("UserProfiles", "");
            if (!CommonUtils.isEmpty(string)) {
                List list = (List) JSON_MAPPER.readValue(string, new TypeReference<List<UserProfile>>() {
                });
                if (list != null) {
                    this.userProfiles.clear();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        this.userProfiles.add((UserProfile) it.next());
                    }
                }
            } else {
                initUserProfiles();
            }
        } catch (Exception e) {
            String str2 = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append("ERR:load json B.");
            sb.append(e.toString());
            str = sb.toString();
            CommonUtils.logError(str2, str);
        }
    }

    public void savePairedDevices() {
        try {
            this.prefs.edit().putString("PairedDevices", JSON_MAPPER.writeValueAsString(this.pairedDevices)).commit();
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
        }
    }

    public void saveUserProfiles() {
        String str;
        try {
            String writeValueAsString = JSON_MAPPER.writeValueAsString(this.userProfiles);
            this.prefs.edit().putString("UserProfiles", writeValueAsString).commit();
            CommonUtils.logDebug(TAG, "Save User List:" + writeValueAsString);
        } catch (Exception e) {
            String str2 = TAG;
            StringBuilder sb = new StringBuilder();
            sb.append(e.toString());
            str = sb.toString();
            CommonUtils.logError(str2, str);
        }
    }

    /**
     * Returns the first entry whose mac matches exactly, case included.
     */
    public BleDevice findDeviceInList(String str, List<BleDevice> list) {
        if (CommonUtils.isEmpty(str) || list == null) {
            return null;
        }
        for (BleDevice bleDevice : list) {
            if (bleDevice.mac.equals(str)) {
                return bleDevice;
            }
        }
        return null;
    }

    /**
     * Scans from the end, so with duplicate macs it returns the last index. Returns -1 for an
     * empty mac or a null list.
     */
    public int indexOfDevice(String str, List<BleDevice> list) {
        if (CommonUtils.isEmpty(str) || list == null) {
            return -1;
        }
        for (int size = list.size() - 1; size >= 0; size--) {
            if (list.get(size).mac.equals(str)) {
                return size;
            }
        }
        return -1;
    }

    public BleDevice getPairedDevice(String str) {
        return findDeviceInList(str, this.pairedDevices);
    }

    public BleDevice getLinkedDevice() {
        return this.linkedDevice;
    }

    /**
     * A non-null device whose linked flag is false is ignored without logging. A null device
     * clears the link, and also removes the stored mac when z is true.
     */
    public void setLinkedDevice(BleDevice bleDevice, boolean z) {
        if (bleDevice != null && !bleDevice.linked) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Set Linked Device:");
        sb.append(bleDevice == null ? "NULL" : bleDevice.getDisplayName());
        sb.append(" isSave:");
        sb.append(z);
        writeLog(sb.toString());
        if (bleDevice == null) {
            if (z) {
                this.prefs.edit().remove("LinkDevice").commit();
            }
            this.linkedDevice = null;
            return;
        }
        if (z) {
            this.prefs.edit().putString("LinkDevice", bleDevice.mac).commit();
            // loadPairedDevices resolves the saved link among the paired devices.
            if (getPairedDevice(bleDevice.mac) == null) {
                this.pairedDevices.add(bleDevice);
            }
            savePairedDevices();
        }
        this.linkedDevice = bleDevice;
        BleDevice bleDevice2 = this.linkedDevice;
        // Null mac and name are replaced with empty strings so later equals calls and display code
        // are never given null.
        bleDevice2.mac = CommonUtils.nullToEmpty(bleDevice2.mac);
        BleDevice bleDevice3 = this.linkedDevice;
        bleDevice3.name = CommonUtils.nullToEmpty(bleDevice3.name);
    }

    /**
     * A user label is stored in prefs under the device mac as key. The device name is used when no
     * label is set. A null device returns null.
     */
    public String getDeviceLabel(BleDevice bleDevice) {
        if (bleDevice != null) {
            String string = this.prefs.getString(bleDevice.mac, "");
            if (CommonUtils.isEmpty(string)) {
                return bleDevice.name;
            }
            return string;
        }
        return null;
    }

    /**
     * Returns the internal buffer that parseMacAddress overwrites, so later parses change what
     * callers hold.
     */
    public byte[] getMacBytes() {
        return this.macBytes;
    }

    /**
     * Returns the live list, and null for any type other than 1 or 2.
     */
    public List<Metrics> getTrendRecords(int i) {
        int i2 = 0;
        if (i != 1) {
            if (i == 2) {
                i2 = 1;
            } else {
                return null;
            }
        }
        return this.trendRecords.get(i2);
    }

    public UserProfile getCurrentUser() {
        return findUserProfile(this.prefs.getInt("LastAccessUserID", 1));
    }
}
