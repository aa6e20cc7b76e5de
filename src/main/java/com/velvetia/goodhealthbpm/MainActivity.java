package com.velvetia.goodhealthbpm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetia.ble.BleCommandFactory;
import com.velvetia.ble.BleDevice;
import com.velvetia.ble.BleListener;
import com.velvetia.ble.BleManager;
import com.velvetia.ble.BleManagerService;
import com.velvetia.ble.BlePacketBuilder;
import com.velvetia.ble.CommonUtils;
import com.velvetia.ble.Config;
import com.velvetia.ble.Metrics;
import com.velvetia.ble.PulseRecorder;
import com.velvetia.ble.UserProfile;
import com.velvetia.crash.CrashReporter;
import com.velvetia.db.BpmRecordDao;
import com.velvetia.db.HistoryQueryThread;
import com.velvetia.db.QueryRequest;
import com.velvetia.view.AnimatedTextView;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.haibin.calendarview.CalendarView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.victor.loading.rotate.RotateLoading;

import de.hdodenhof.circleimageview.CircleImageView;
import id.zelory.compressor.Compressor;
import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.EasyImage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The callbacks below reach views through runOnUiThread, uiHandler or setButtonsEnabled rather
 * than touching them directly, and onStateChanged, onDeviceStatus and onMeasureError return early
 * while active is false.
 */
public class MainActivity extends AppCompatActivity implements BleListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Read once; selects the animated progress call on Android N and later in onPressure.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Delay before the logo fades out and the user page appears, used only on the task-root path
     * of onCreate; the logo fade-in itself starts 10 ms after onCreate, so it is visible for about
     * 3000 ms.
     */
    private static int splashDelayMs = 3000;
    /**
     * Number of chartTask runs that found no new wave samples after plotting began. startMeasure
     * resets it to 0 but new samples do not, so the fifth idle run in total ends the measurement,
     * which is at least 2.5 s of idling at 500 ms per run.
     */
    private int idleTicks = 0;

    /**
     * The fragment last shown by showPage; it stays null until a showPage call matches a fragment
     * id, which the splash-time navigateTo(-1) in onCreate does not.
     */
    private Fragment currentPage;

    private TextView pageTitleText;
    private LinearLayout mainControlLayout;
    private AnimatedTextView systemMsgText;
    private LinearLayout titleLayout;
    private ImageView settingBackIcon;

    private TextView yearText;
    private TextView monthText;
    private ListView recordListView;

    private LinearLayout pressureBarLayout;
    private TextView measurePressureText;
    private ProgressBar pressureBar;
    private TextView riskDetailText;
    private TextView measureTimeText;
    private TextView systolicText;
    private TextView diastolicText;
    private TextView pulseRateText;
    private TextView welcomeText;
    private ImageView irregularIcon;
    private ImageView bodyMotionIcon;
    private ImageView cuffTieIcon;
    private TextView irregularText;
    private TextView bodyMotionText;
    private TextView cuffTieText;
    private ImageButton viewAllButton;
    private ImageButton measureMailButton;

    private CombinedChart pulseChart;
    private LineChart waveChart;
    private CombinedChart scatterChart;
    private LineChart trendChart;

    private LinearLayout measureSnapLayout;
    private LinearLayout measureInfoLayout;
    private ConstraintLayout measureResultLayout;
    private ImageView startMeasureButton;
    private RotateAnimation spinAnimation;
    private RotateLoading measureLoading;
    private TextView waitRiskText;
    private RotateLoading waitRiskLoading;

    /**
     * Written only by setButtonsEnabled. While true the four navigation buttons are disabled and a
     * tap on the start button stops scanning instead of starting a measurement.
     */
    private boolean measuring = false;

    /**
     * User whose measurements, history and trends are shown and saved; it is taken from bleManager
     * when the service connects and changed by switchUser.
     */
    private UserProfile currentUser;
    /**
     * User whose profile form, agreement or photo is being edited; it can differ from currentUser,
     * for example after a long press on the second avatar while the first user is selected.
     */
    private UserProfile profileUser;

    /**
     * True from onCreate or onResume until onPause or onDestroy. checkBluetoothEnabled returns
     * false while it is false, which is why onResume sets it before calling refreshSession.
     */
    private boolean active = false;
    private boolean ready = true;
    /**
     * Pages left by a forward showPage call; goBack pops the top one, and with an empty stack the
     * back action asks whether to exit.
     */
    private Stack<Fragment> backStack;

    private BleManager bleManager;
    private CalendarView calendarView;
    /**
     * Set by reloadRecords so that the reply to the next month query also scrolls the record list
     * to today; the reply handler clears it again.
     */
    private boolean calendarRefresh = false;
    /**
     * Birthday shown in the profile form, in epoch milliseconds; fillUserForm and the date picker
     * write it and saveUserForm copies it to the profile.
     */
    private long birthdayMillis = 0L;

    /**
     * Main-looper handler that also serves as dbThread's reply handler; message 100 carries a
     * finished QueryRequest. chartTask, periodicTask, bleTimeoutTask, waveTask and the other
     * delayed steps are posted here, so they all run on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    QueryRequest request = (QueryRequest) msg.obj;
                    // handleMonthRecords drops a reply whose request is not monthRequest, but the
                    // lines after it still run, so any reply clears calendarPending, stops the
                    // spinner and makes the calendar visible again.
                    handleMonthRecords(request);
                    if (calendarRefresh) {
                        calendarRefresh = false;

                        // Builds today's date in the calendar library's form, with a 1-based month
                        // (Calendar.MONTH 0 becomes 1), so scrollToDate can move the list to the
                        // first record after today's midnight.
                        Calendar date = Calendar.getInstance();
                        date.setTime(new Date());
                        com.haibin.calendarview.Calendar schemeDate =
                            new com.haibin.calendarview.Calendar();
                        schemeDate.setYear(date.get(Calendar.YEAR));
                        schemeDate.setMonth(date.get(Calendar.MONTH) + 1);
                        schemeDate.setDay(date.get(Calendar.DAY_OF_MONTH));
                        scrollToDate(schemeDate);
                    }

                    hideLoading();
                    // Once cleared, onPageSelected no longer starts or stops the spinner for this
                    // query.
                    calendarPending = false;
                    calendarView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * The activity itself, set in onCreate and used for resources, colors, dialogs and toasts;
     * setAvatar does nothing while it is null.
     */
    private Context appContext;

    /**
     * Report to display the next time the measure page is selected; onRecordReceived and the
     * risk-detail tap set it, and the measure branch of onPageSelected shows it and then clears
     * it.
     */
    private PulseRecorder pendingReport;
    /**
     * Scratch value for onProgress: during the checks it holds the peak minus the wave length,
     * afterwards the raw peak value; startMeasure resets it to 0.
     */
    private int lastPressure = 0;
    /**
     * Recorder for the measurement in progress. It is the same object as bleDevice.recorder until
     * onMeasureFinished swaps both to a copy.
     */
    private PulseRecorder lastReport;

    /**
     * Created on the main thread, so it uses the main looper. Message 0 reapplies the immersive
     * full-screen flags; scheduleHideSystemUi replaces any pending one and losing window focus
     * cancels it.
     */
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUi();
        }
    };

    /**
     * Adapter over recordList; because that list object is mutated in place, every change to it is
     * followed by notifyDataSetChanged.
     */
    private RecordListAdapter recordAdapter;

    /**
     * The wave chart's two sets: pressureLineSet plots measurement.values on the left axis and
     * pulseLineSet plots measurement.indexes on the right axis. setupWaveChart replaces all of
     * these objects, so other code reaches them through these fields instead of keeping its own
     * references.
     */
    private List<Entry> pressureLineEntries;
    private LineDataSet pressureLineSet;
    private List<Entry> pulseLineEntries;
    private LineDataSet pulseLineSet;
    private LineData waveLineData;

    /**
     * The pulse chart's data: pulseDataSet holds the latest detector window as a line and
     * pressureDataSet a scatter set, both joined in combinedData; setupPulseChart replaces them
     * all.
     */
    private List<Entry> pulseEntries;
    private LineDataSet pulseDataSet;
    private List<Entry> pressureEntries;
    private ScatterDataSet pressureDataSet;
    private ScatterData scatterDataSet;
    private LineData pulseLineData;
    private CombinedData combinedData;

    /**
     * Linked device set by onDeviceStatus; while it is null, scheduleChartRefresh, chartTask and
     * onMeasureFinished do nothing.
     */
    private BleDevice bleDevice;
    /**
     * How many wave samples chartTask has plotted, which is also the index of the next sample it
     * reads from measurement.indexes and measurement.values.
     */
    private int chartPointCount;

    private View logoView;
    /**
     * Logo fade time, read from the platform's long animation time only on the task-root path of
     * onCreate; otherwise it stays 0.
     */
    private int animDuration;

    /**
     * On connect it keeps the service object, links the listener 200 ms later, releases
     * bleManager.busy when nothing is paired, and rebuilds both user-dependent charts for the user
     * bleManager reports.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name == null) {
                return;
            }

            BleManagerService.LocalBinder binder = (BleManagerService.LocalBinder) service;
            bleService = binder.getService();

            // Deferred by 200 ms on uiHandler; connectToService also needs Bluetooth to be on, and
            // onResume calls it again.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectToService();
                }
            }, 200);

            CommonUtils.logDebug(TAG, "Link to NotificationMonitorServer");
            // A paired count of zero or less clears the busy flag; with paired devices the flag is
            // left as it is.
            if (bleManager.pairedCount() <= 0) {
                bleManager.busy = false;
            }

            // Both charts read currentUser's trend records, so they are rebuilt after it changes
            // here.
            currentUser = bleManager.getCurrentUser();
            updateScatterChart();
            setupTrendChart();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Service object from the binder; null until onServiceConnected, and connectToService and
     * toggleScan return without effect while it is null.
     */
    private BleManagerService bleService;

    private BpmRecordDao dbHelper;
    /**
     * Background query thread created in onCreate; its replies reach uiHandler. onDestroy detaches
     * the reply handler and then quits it.
     */
    private HistoryQueryThread dbThread;

    /**
     * Requested together with request code 1 by requestStoragePermission, which checks only the
     * write permission before asking.
     */
    private static String[] storagePermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private WebView agreementWeb;
    private CheckBox agreementCheck;
    private ScreenSlidePagerAdapter pagerAdapter;
    /**
     * Image picked or taken through EasyImage, kept so that it can be deleted once cropping
     * succeeds.
     */
    private File cropImageFile = null;
    /**
     * User id whose records the profile-image tap last loaded; starting at 0 makes the first tap
     * reload.
     */
    private int dbUserId = 0;
    private List<Fragment> pageFragments;
    /**
     * Runs one refreshMessages step, which posts this task again 1 s later until
     * refreshMessages(false) removes it.
     */
    private Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            refreshMessages(true);
        }
    };
    /**
     * While true, refreshMessages skips the expiry check; it turns false when the first queued
     * message is polled.
     */
    private boolean firstRun = true;
    /**
     * Message currently on the status line, or null. While it is set and not expired no new
     * message is polled, so each message stays at least its timeoutMillis and the queue advances
     * by one message per expiry.
     */
    private Config currentMessage;
    /**
     * Plotting loop run every 500 ms through scheduleChartRefresh. It ends when there is no device
     * or report, when the measure failed, or after the idle limit.
     */
    private Runnable chartTask = new Runnable() {
        @Override
        public void run() {
            // Returning without rescheduling ends the loop; startMeasure starts it again through
            // scheduleChartRefresh.
            if (bleDevice == null || lastReport == null) {
                return;
            }

            // A failed measure ends the loop: the flag is consumed and no next run is scheduled.
            if (bleManager.measureFailed) {
                bleManager.measureFailed = false;
                return;
            }

            // Wave chart update ...
            if (chartPointCount < lastReport.measurement.indexes.size()) {
                // Plots every sample that arrived since the last run. Both lists are read at the
                // same index, so measurement.values must hold at least as many entries as
                // measurement.indexes. Example: with 40 plotted and 52 indexes, this run adds x 40
                // to 51.
                while (chartPointCount < lastReport.measurement.indexes.size()) {

                    pressureLineSet.addEntry(new Entry(chartPointCount,
                        lastReport.measurement.values.get(chartPointCount)));
                    pulseLineSet.addEntry(new Entry(chartPointCount,
                        lastReport.measurement.indexes.get(chartPointCount)));
                    chartPointCount++;
                }

                waveLineData.notifyDataChanged();
                waveChart.notifyDataSetChanged();

                // Integer.MIN_VALUE means no window has widened the range yet; updatePeakChart
                // raises maxValue and lowers minValue as windows arrive.
                if (lastReport.measurement.maxValue != Integer.MIN_VALUE) {
                    // Fit the right (pulse) axis to the measured range
                    YAxis rightAxis = waveChart.getAxisRight();
                    // Pads the range by 10 on both sides, e.g. a measured 45 to 120 gives a right
                    // axis from 35 to 130.
                    rightAxis.setAxisMinimum((float) (lastReport.measurement.minValue - 10));
                    rightAxis.setAxisMaximum(lastReport.measurement.maxValue + 10);
                }

                waveChart.invalidate();
                CommonUtils.logDebug(TAG, "Update Chart!");

            } else if (chartPointCount != 0) {
                // Update page
                idleTicks += 1;
                // Idle runs only count once at least one sample was plotted; before the first
                // sample the loop keeps polling with no limit. The count is not reset by later
                // samples.
                if (idleTicks >= 5) {
                    CommonUtils.logDebug(TAG, "Finish Chart!");
                    // calculateAverages runs here, before the layout switch, because
                    // onMeasureFinished reads its results.
                    if (lastReport != null) {
                        lastReport.calculateAverages();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            measureInfoLayout.setVisibility(View.VISIBLE);
                            measureSnapLayout.setVisibility(View.INVISIBLE);
                            pressureBarLayout.setVisibility(View.GONE);

                            onMeasureFinished();
                        }
                    });
                    return;
                }
            }

            // Next run in 500 ms; both a growing wave and an idle run below the limit continue the
            // loop.
            scheduleChartRefresh();
        }
    };
    /**
     * Fires 3 s after startBleMeasure unless onBindResult cancels it first; waitingBle keeps a
     * late run from reporting once the answer has come in.
     */
    private Runnable bleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (waitingBle) {
                waitingBle = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleManager.keepPendingEvents();
                        clearSystemMessage();
                        setButtonsEnabled(false);
                        showMessage(getString(R.string.main_err_not_connect));
                    }
                });
            }
        }
    };
    private int lastProgress = 0;
    /**
     * True while a month query from loadMonth is outstanding; the history page shows the spinner
     * for it and other pages stop it.
     */
    private boolean calendarPending = false;
    /**
     * Month of the list on screen, year and month zero-padded to four and two digits;
     * onMeasureFinished compares a new report's month with it to append the report without a new
     * query.
     */
    private String monthKey = "";
    /**
     * The query of the latest loadMonth, or null when it ran none; only its reply fills the list.
     */
    private QueryRequest monthRequest;

    /**
     * Decor view captured in onCreate; the toast helpers place their toasts at a fraction of its
     * height.
     */
    private View rootView = null;

    /**
     * Draws the reference chart: six filled flat bands, a diagonal guide line and one blue dot per
     * trend record of currentUser. Band i is a line at height pointX[i] from x 0 to
     * pointCountPerX[i] - 1, filled down to the axis, e.g. the first band is 80 high and 55 points
     * wide and the last 210 high and 120 wide.
     */
    private void updateScatterChart() {
        int[] pointX = new int[] {80, 130, 140, 160, 180, 210};
        int[] pointCountPerX = new int[] {55, 85, 90, 100, 110, 120};

        scatterChart.clear();

        List<List<Entry>> scatterMatrix = new ArrayList<>();
        for (int ix = 0; ix < pointCountPerX.length; ix++) {
            scatterMatrix.add(new ArrayList<Entry>());
        }

        for (int ix = 0; ix < pointCountPerX.length; ix++) {
            List<Entry> pointValues = scatterMatrix.get(ix);
            int pointCount = pointCountPerX[ix];
            int pointValue = pointX[ix];
            for (int px = 0; px < pointCount; px++) {
                Entry value = new Entry(px, pointValue);
                pointValues.add(value);
            }
        }

        List<Integer> colors = new ArrayList<>();
        int c = ContextCompat.getColor(appContext, R.color.map_grad1);
        colors.add(c);
        c = ContextCompat.getColor(appContext, R.color.map_grad2);
        colors.add(c);
        c = ContextCompat.getColor(appContext, R.color.map_grad3);
        colors.add(c);
        c = ContextCompat.getColor(appContext, R.color.map_grad4);
        colors.add(c);
        c = ContextCompat.getColor(appContext, R.color.map_grad5);
        colors.add(c);
        c = ContextCompat.getColor(appContext, R.color.map_grad6);
        colors.add(c);

        List<LineDataSet> dataSets = new ArrayList<>();
        for (int ix = 0; ix < pointCountPerX.length; ix++) {
            LineDataSet dataSet = new LineDataSet(scatterMatrix.get(ix), "");
            dataSet.setColor(colors.get(ix).intValue());

            dataSet.setDrawValues(false);

            dataSet.setDrawFilled(true);
            dataSet.setFillColor(colors.get(ix).intValue());
            dataSet.setDrawCircles(false);
            dataSet.setFillAlpha(200);

            dataSets.add(dataSet);
        }

        ScatterData scatterData = new ScatterData();

        List<Entry> values2 = new ArrayList<>();
        if (currentUser != null) {
            List<Metrics> records = bleManager.getTrendRecords(currentUser.userId);
            if (records != null) {
                for (int ix = records.size() - 1; ix >= 0; ix--) {
                    Metrics trend = records.get(ix);
                    // Each dot sits at x = failureCount and y = successCount, the values
                    // setupTrendChart labels diastolic and systolic, clamped to the largest band
                    // so a dot stays inside it. Example: 230 over 130 is drawn at (120, 210), 135
                    // over 95 at (95, 135).
                    int val2 = trend.failureCount;
                    int val1 = trend.successCount;
                    if (val2 > 120) {
                        val2 = 120;
                    }

                    if (val1 > 210) {
                        val1 = 210;
                    }

                    values2.add(new Entry(val2, val1));
                }
            }
        } else {
            // A single point below the axis minimum of 0 set further down, so nothing is drawn
            // while the scatter set still has an entry.
            values2.add(new Entry(-100f, -100f));
        }

        ScatterDataSet scatter2 = new ScatterDataSet(values2, "");
        scatter2.setColors(new int[] {Color.BLUE});
        scatter2.setScatterShapeSize(12f);
        scatter2.setDrawValues(false);
        scatterData.addDataSet(scatter2);

        LineData lineData = new LineData();
        // Added in reverse so the tallest, widest band is drawn first and each smaller band is
        // drawn over it.
        for (int ix = pointCountPerX.length - 1; ix >= 0; ix--) {
            lineData.addDataSet(dataSets.get(ix));
        }

        List<Entry> trendLines = new ArrayList<>();
        // Guide line y = x + 60 for x from 0 to 119, e.g. x 80 gives 140.
        for (int ix = 0; ix < 120; ix++) {
            Entry data = new Entry(ix, ix + 60);
            trendLines.add(data);
        }
        LineDataSet dataSet2 = new LineDataSet(trendLines, "");
        dataSet2.setColor(ContextCompat.getColor(appContext, R.color.map_trend_line));
        dataSet2.setDrawValues(false);
        dataSet2.setDrawFilled(false);
        dataSet2.setDrawCircles(false);
        lineData.addDataSet(dataSet2);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(lineData);
        combinedData.setData(scatterData);

        // Lines first, then the dots on top of them.
        scatterChart.setDrawOrder(new CombinedChart.DrawOrder[] {
            CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });
        scatterChart.setData(combinedData);

        YAxis leftAxis = scatterChart.getAxisLeft();
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisMinimum(0f);

        scatterChart.getAxisRight().setAxisMinimum(0f);

        scatterChart.getDescription().setEnabled(false);

        // The chart is not interactive; sendTrendMail and saveTrendCharts save it as an image.
        scatterChart.setTouchEnabled(false);

        scatterChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        scatterChart.getLegend().setEnabled(false);

        scatterChart.getAxisLeft().setDrawGridLines(false);
        scatterChart.getXAxis().setDrawGridLines(false);

        scatterChart.notifyDataSetChanged();
    }

    private void scheduleChartRefresh() {
        CommonUtils.logDebug(TAG, "do showHeartPulseChart");

        // Without a linked device nothing is scheduled, so chartTask only runs for a device-backed
        // measurement.
        if (bleDevice == null) {
            return;
        }

        // One loop at a time: a run still pending from an earlier measurement is dropped.
        uiHandler.removeCallbacks(chartTask);
        uiHandler.postDelayed(chartTask, 500);
    }

    /**
     * Resets the current recorder in place, which is also bleDevice.recorder, and stamps it with
     * the current user's id, or 0 when no user is selected, and the current time.
     */
    private void initMeasureReport() {
        CommonUtils.logDebug(TAG, "initLastMeasureReport");
        if (lastReport == null) {
            CommonUtils.logError(TAG, "initLastMeasureReport but mLastMeasureReport is NULL");
            // This fresh recorder is held only by lastReport; bleDevice.recorder is not changed
            // here.
            lastReport = new PulseRecorder();
        }

        lastReport.reset();
        long tt = Calendar.getInstance().getTimeInMillis();
        int userId = 0;
        if (currentUser != null) {
            userId = currentUser.userId;
        }

        lastReport.setUserIdAndTimestamp(userId, tt);
    }

    private CustomViewPager slidePager;
    private FragmentManager fragmentManager;

    /**
     * Reloads the month the calendar shows, with calendarRefresh set so the reply scrolls to
     * today, and rebuilds both trend charts for the current user.
     */
    private void reloadRecords() {
        calendarRefresh = true;
        loadMonth(calendarView.getCurYear(), calendarView.getCurMonth(), false);

        updateScatterChart();
        setupTrendChart();
    }

    /**
     * Action for the delete confirmation: resets the edited profile in place, saves the profile
     * list, deletes the user's rows and photo, then returns to the previous page. goBack runs even
     * when no profile is being edited.
     */
    private Runnable createDeleteUserTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (profileUser != null) {
                    CommonUtils.logDebug(TAG,
                        String.format("Delete user: %d", profileUser.userId));
                    profileUser.reset();
                    bleManager.saveUserProfiles();

                    if (dbHelper != null) {
                        // deleteUser gets profileUser.userId as it stands after reset().
                        dbHelper.deleteUser(profileUser.userId);
                    }

                    profileUser.deletePhoto(appContext);
                }
                goBack();
            }
        };
    }

    /**
     * Stops when the camera permission is not yet granted; checkCameraPermission has then asked
     * for it and queued a hint. The photo itself comes back through onActivityResult.
     */
    private void openCamera() {
        if (!checkCameraPermission()) {
            return;
        }

        EasyImage.openCamera(this, 0);
    }

    private void openGallery() {
        EasyImage.openGallery(this, 0);
    }

    /**
     * Shows the previous page without pushing the current one: user page, then profile page, then
     * back shows the user page again and hides the back icon. With nothing to pop it asks whether
     * to exit.
     */
    private void goBack() {
        if (backStack.size() > 0) {
            int pageId = backStack.pop().getId();
            navigateTo(pageId);

            if (backStack.size() == 0) {
                settingBackIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            showExitDialog();
        }
    }

    private Runnable createExitTask() {
        return new Runnable() {
            @Override
            public void run() {
                finishApp();
            }
        };
    }

    /**
     * Queued BLE commands are cleared before finish() closes the screen.
     */
    private void finishApp() {
        bleManager.clearCommands();
        finish();
    }

    /**
     * Links this activity to the service as listener, hands bleManager the slide pager, and passes
     * the device's ANDROID_ID to parseMacAddress; startBleMeasure later builds its checksum frame
     * from getMacBytes. Without the service or with Bluetooth off it only logs.
     */
    private void connectToService() {
        CommonUtils.logDebug(TAG, "Link to Service UI ... check ...");
        // checkBluetoothEnabled may launch the system enable request and returns false while
        // Bluetooth is off or the screen is inactive.
        boolean linked = bleService != null && checkBluetoothEnabled();
        if (linked) {
            CommonUtils.logDebug(TAG, "Link to Service UI ... OK ...");
            bleService.attachListener(this, this);
            bleManager.viewPager = slidePager;

            String macId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
            bleManager.parseMacAddress(macId);
        }
    }

    private void clearSystemMessage() {
        systemMsgText.setText("");
    }

    /**
     * Records the finished report in the BLE log, just before it is saved.
     */
    private void onReportReady(PulseRecorder report) {
        bleManager.writeLog(String.format("Measure Report: S:%d, D:%d, P:%d, Score:%d",
            report.getSystolic(), report.getDiastolic(), report.getPulseRate(),
            report.measurement.statusCode));
    }

    /**
     * Called when the wave stops growing and again 100 ms after onResultReceived. The calculated flag
     * keeps a report from being saved twice.
     */
    private void onMeasureFinished() {
        if (bleDevice == null) {
            CommonUtils.logDebug(TAG, "Measure Finish, but object is null");
            return;
        }

        // The page switches to its result state even when the report below is not saved.
        measureResultLayout.setVisibility(View.VISIBLE);
        systemMsgText.setVisibility(View.GONE);
        // Fills time, numbers and flag icons from lastReport before the branches below decide
        // which other controls to show.
        showMeasureIcons(lastReport);

        CommonUtils.logDebug(TAG,
            String.format("Measure Result: S:%d, D:%d, P:%d, RS:%d, PS:%d, T:%d",
                lastReport.getSystolic(),
                lastReport.getDiastolic(),
                lastReport.getPulseRate(),
                lastReport.measurement.indexes.size(),
                lastReport.packets.size(),
                lastReport.lastPacketTime - lastReport.getTimestamp()
            )
        );

        String reportInfo;
        if (lastReport == null) {
            reportInfo = "Measure Report is NULL!";
        } else {
            reportInfo = String.format("RRV:%.1f, RR:%.1f, AS:%.1f, SR:%.1f, ST:%.1f",
                lastReport.getVariation(),
                lastReport.getAvgPulse(),
                lastReport.getAvgSpeed(),
                lastReport.getAvgInterval(),
                lastReport.getAvgTempo()
            );

            // For an enabled report the score is computed first; a positive score shows the full
            // result controls and makes lastReport the shown report.
            if (lastReport.enabled) {
                lastReport.measurement.statusCode = lastReport.getTotalScore();
                if (lastReport.measurement.statusCode > 0) {
                    waitRiskText.setVisibility(View.GONE);
                    riskDetailText.setVisibility(View.VISIBLE);
                    viewAllButton.setVisibility(View.VISIBLE);
                    measureMailButton.setVisibility(View.VISIBLE);

                    waitRiskLoading.stop();

                    // Mail, the detail page and the flag toasts now read this report.
                    bleManager.shownReport = lastReport;

                    // The report is saved only when currentUser.hasPhoto is false, the average
                    // pulse is positive and calculated is still false; loadMonth uses the same
                    // hasPhoto test before querying.
                    if (!currentUser.hasPhoto &&
                        lastReport.getAvgPulse() > 0 && !lastReport.calculated) {
                        onReportReady(lastReport);

                        // Saved to the database, then added to the trend records, which are
                        // persisted before the charts that read them are rebuilt.
                        dbHelper.insert(lastReport);

                        bleManager.addTrendRecord(
                            lastReport.sampleFlag,
                            lastReport.getSystolic(),
                            lastReport.getDiastolic()
                        );
                        bleManager.saveTrendRecords();

                        lastReport.calculated = true;

                        updateScatterChart();
                        setupTrendChart();

                        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
                        String measureMonth = format.format(new Date(lastReport.getTimestamp()));
                        // A report from the month on screen is appended to recordList directly;
                        // other months pick it up on their next query.
                        if (measureMonth.equals(monthKey)) {
                            recordList.add(lastReport);
                            recordAdapter.notifyDataSetChanged();
                        }

                        // The saved report stays referenced by recordList and
                        // bleManager.shownReport. Incoming packets from now on go to the copy
                        // instead, so the saved object is no longer written to.
                        if (bleDevice != null && lastReport != null) {
                            PulseRecorder newReport = new PulseRecorder();
                            CommonUtils.logDebug(TAG, "*** Do Report Copy!");
                            lastReport.copyTo(newReport);

                            lastReport = newReport;
                            bleDevice.recorder = newReport;
                        }
                    }
                }
            } else if (lastReport.completed) {
                // A completed report that is not enabled shows the waiting spinner instead of the
                // detail and mail buttons; in the enabled branch a score of 0 or less leaves the
                // controls as they were.
                CommonUtils.logDebug(TAG, "Show roughly measure report.");
                waitRiskText.setVisibility(View.VISIBLE);
                riskDetailText.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
                measureMailButton.setVisibility(View.GONE);
                waitRiskLoading.start();
            }
        }
        CommonUtils.logDebug(TAG, reportInfo);
    }

    /**
     * Sequence byte for replayed packets, counting 0 to 179: after 179 is written the counter
     * reaches 180 and is set back to 0.
     */
    private int sequenceNumber = 0;
    /**
     * Position of the next sample in LookupTables.pattern; it moves by six samples per packet.
     */
    private int waveOffset = 0;
    // Replays a stored pressure pattern as device packets
    private Runnable waveTask = new Runnable() {
        @Override
        public void run() {
            // Sets bleManager.inflated, which startMeasure clears again.
            bleManager.inflated = true;

            LookupTables.pattern = LookupTables.history.get(31);
            // Each run builds up to four packets of six samples, i.e. 24 samples per 30 ms run.
            int sampleCount = 6;
            int frameCount = 4;
            int pc = 0;
            boolean completed = false;
            int baseValue = 100;
            while (pc < frameCount) {
                try {
                    // Ends the replay once six or fewer samples remain, e.g. with 100 samples the
                    // packet at offset 90 is built and offset 96 stops it.
                    if (waveOffset + sampleCount >= LookupTables.pattern.length) {
                        completed = true;
                        break;
                    }

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream writer = new DataOutputStream(output);

                    // Packet layout: three bytes of 100, the sequence byte, another 100, then six
                    // samples written by DataOutputStream as two-byte big-endian values, 17 bytes
                    // in all.
                    writer.writeByte(baseValue);
                    writer.writeByte(baseValue);
                    writer.writeByte(baseValue);
                    writer.writeByte(sequenceNumber++);
                    if (sequenceNumber > 179) {
                        sequenceNumber = 0;
                    }
                    writer.writeByte(baseValue);

                    for (int ix = 0; ix < sampleCount; ix++) {
                        writer.writeShort(LookupTables.pattern[waveOffset++]);
                    }

                    writer.flush();
                    // Only a non-negative result is treated as a peak and forwarded to onProgress
                    // below.
                    int peakValue = lastReport.processPacket(output.toByteArray());
                    // The first processed packet plays the role of the device's first packet,
                    // starting the measurement 100 ms later through onMeasureStarted.
                    if (lastReport.packets.size() == 1) {
                        onMeasureStarted();
                    }

                    if (peakValue >= 0) {
                        CommonUtils.logDebug(TAG, "Peak:" + peakValue);

                        onProgress(peakValue, lastReport.peakLength);
                    }
                } catch (Exception ex) {
                    // An exception ends this run's batch, but the pressure is still reported and
                    // the next run still scheduled unless the pattern ran out.
                    break;
                }

                pc++;
            }

            // Pressure is reported once per run, after the batch, not once per packet.
            onPressure(lastReport.pressure);
            if (!completed) {
                scheduleWaveTask();
            }
        }
    };
    /**
     * True from startBleMeasure until onBindResult or the timeout handles the answer;
     * cancelBleTimeout and bleTimeoutTask both check it.
     */
    private boolean waitingBle = false;

    /**
     * Builds a calendar-library day marker; callers pass a 1-based month.
     */
    private com.haibin.calendarview.Calendar createCalendarDate(
        int year, int month, int day,
        int color, String label
    ) {
        com.haibin.calendarview.Calendar dateInfo = new com.haibin.calendarview.Calendar();
        dateInfo.setYear(year);
        dateInfo.setMonth(month);
        dateInfo.setDay(day);
        dateInfo.setSchemeColor(color);
        dateInfo.setScheme(label);

        return dateInfo;
    }

    /**
     * Rows of the history list: loadMonth clears it, handleMonthRecords fills it from a query
     * reply and onMeasureFinished appends new reports of the shown month.
     */
    List<PulseRecorder> recordList = new ArrayList<>();

    private String loadAsset(String key) {
        return CommonUtils.getHtmlAssetUrl(appContext, key);
    }

    /**
     * Reads the raw resource named key; the mail methods treat an empty result as no template and
     * send the body as it is.
     */
    private String loadTemplate(String key) {
        return CommonUtils.readRawResource(appContext, key);
    }

    /**
     * Resets the history view for the given month at once, then queues a database query when a
     * user without hasPhoto is selected. The calendar becomes visible again only when a reply
     * arrives, so with no query it stays hidden.
     */
    private void loadMonth(int year, int month, boolean showDialog) {
        calendarView.setVisibility(View.INVISIBLE);
        calendarView.clearSchemeDate();

        recordList.clear();
        recordAdapter.notifyDataSetChanged();
        // Clearing monthRequest makes handleMonthRecords drop the reply of any query still
        // running.
        monthRequest = null;

        yearText.setText(Integer.toString(year));
        String [] months = getResources().getStringArray(R.array.feliz_month_string_array);
        // month is 1-based, e.g. 3 reads months[2].
        monthText.setText(months[month - 1]);

        if (currentUser != null && !currentUser.hasPhoto) {
            calendarPending = true;
            // The spinner is started here only when asked, i.e. when the history page is current;
            // otherwise onPageSelected starts it if that page is opened while calendarPending is
            // still true.
            if (showDialog) {
                showLoading();
            }

            monthKey = String.format("%04d%02d", year, month);
            QueryRequest request = new QueryRequest();
            request.year = year;
            request.month = month;
            request.user = currentUser.userId;
            monthRequest = request;
            dbThread.requestQuery(request);
        }
    }

    /**
     * Scrolls to the first record strictly later than timestamp, relying on recordList being in
     * time order as the query returned it. When every record is at or before timestamp, nothing
     * scrolls.
     */
    private void scrollToRecord(long timestamp) {
        if (recordList == null || recordList.size() <= 0) {
            return;
        }

        int firstMatchPos = -1;
        for (int ix = 0; ix < recordList.size(); ix++) {
            PulseRecorder record = recordList.get(ix);
            long flag = record.getTimestamp();
            if (flag > timestamp) {
                firstMatchPos = ix;
                break;
            }
        }

        CommonUtils.logDebug(TAG, "Got record match! ix:" + firstMatchPos);
        if (firstMatchPos >= 0) {
            recordListView.smoothScrollToPosition(firstMatchPos);

            // Reads the first visible position right after starting the smooth scroll and scrolls
            // by the difference minus one, e.g. first visible 2 and match 10 give an offset of 7.
            int currentPos = recordListView.getFirstVisiblePosition();
            if (currentPos != firstMatchPos) {
                recordListView.smoothScrollByOffset(firstMatchPos - currentPos - 1);
            }
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts the
     * asynchronous request and returns false, and the answer arrives in onRequestPermissionsResult
     * under requestCode.
     */
    private boolean requestPermission(String permission, int requestCode) {
        boolean ok = false;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[] {permission},
                requestCode);
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * Asks for both storage permissions with request code 1 when writing is not granted;
     * onRequestPermissionsResult has no case for code 1.
     */
    public static void requestStoragePermission(Activity activity) {
        int writePermission = ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }

    private void applyButtonBackground(View page) {
        // setBackground needs API 16 (Jelly Bean), hence the version test; the gradient is built
        // from the main button color.
        if (page != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            page.setBackground(GradientDrawables.createGradient(
                getResources().getColor(R.color.colorMainButton), 8, 48));
        }
    }

    /**
     * Marks each day that has records and appends the records to recordList, which loadMonth has
     * just cleared. A reply to a query that a later loadMonth replaced is dropped.
     */
    private void handleMonthRecords(QueryRequest request) {
        if (request != monthRequest) {
            return;
        }
        List<PulseRecorder> records = request.records;
        if (records != null && records.size() > 0) {
            // Markers are keyed by day as yyyyMMdd, so several records on one day share one
            // marker.
            Map<String, com.haibin.calendarview.Calendar> dateMap = new HashMap<>();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            for (PulseRecorder record : records) {
                calendar.setTime(new Date(record.getTimestamp()));
                Date date = calendar.getTime();
                String key = format.format(date);

                com.haibin.calendarview.Calendar dateInfo = dateMap.get(key);
                if (dateInfo == null) {
                    // A new day marker starts with a fixed non-red color; only the red rule below
                    // changes it.
                    dateInfo = createCalendarDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        -1666760, ""
                    );

                    dateMap.put(key, dateInfo);
                }

                // One reading with a systolic-diastolic gap of 60 or more turns the day red, e.g.
                // 150/85 gives 65. Later readings of that day never switch it back.
                if (record.getSystolic() - record.getDiastolic() >= 60) {
                    dateInfo.setSchemeColor(Color.RED);
                }

                // Records are appended in the order the query returned them, after loadMonth
                // cleared the list.
                recordList.add(record);
            }

            calendarView.setSchemeDate(dateMap);
        }

        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread for each peak passed to onProgress. It runs the peak detector over the
     * window, adds a found beat to lastReport, replots the window as the pulse chart, fits the
     * left axis to the window with 10 of padding (min 50 and peak 130 give 40 to 140), and widens
     * the report's min and max, which the wave chart's right axis uses.
     */
    private void updatePeakChart(SampleWindow window) {
        if (window != null && window.samples != null && window.samples.size() > 0) {
            int ix = 0;
            PeakDetector detector = new PeakDetector();
            PulseBeat beat = detector.detectPeaks(window);
            if (beat != null) {
                lastReport.addBeat(beat);
            }

            if (window.samples.size() > 0) {
                // The pulse chart shows only the latest window, replotted from x 0.
                pulseDataSet.clear();
                for (int value : window.samples) {
                    pulseDataSet.addEntry(new Entry(ix++, value));
                }
            }

            YAxis leftAxis = pulseChart.getAxisLeft();
            leftAxis.setAxisMinimum((float) (detector.getMinValue() - 10));
            leftAxis.setAxisMaximum(detector.getPeakValue() + 10);

            // maxValue starts at Integer.MIN_VALUE, so the first window sets it, and later ones
            // only raise it.
            if (lastReport.measurement.maxValue < detector.getPeakValue()) {
                lastReport.measurement.maxValue = detector.getPeakValue();
            }

            if (lastReport.measurement.minValue > detector.getMinValue()) {
                lastReport.measurement.minValue = detector.getMinValue();
            }

            pulseLineData.notifyDataChanged();
            scatterDataSet.notifyDataChanged();
            combinedData.notifyDataChanged();
            pulseChart.notifyDataSetChanged();
            pulseChart.invalidate();

            CommonUtils.logDebug(TAG, "Update Chart!");
        }
    }

    /**
     * Turns a calendar-library date (1-based month) into a Calendar at 00:00:00 local time and
     * scrolls to the first record after it. set() leaves MILLISECOND as getInstance() filled it,
     * so the cut-off is midnight plus up to 999 ms.
     */
    private void scrollToDate(com.haibin.calendarview.Calendar date) {
        CommonUtils.logDebug(TAG, "Click Date:" + date.toString() + " T:" + date.getTimeInMillis());

        Calendar calendar = Calendar.getInstance();
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay(),
            0, 0, 0);

        CommonUtils.logDebug(TAG, "Update Date:" + calendar.toString() + " T:" + calendar.getTimeInMillis());
        scrollToRecord(calendar.getTimeInMillis());
    }

    /**
     * A saved photo wins, on a transparent background; otherwise user 1 and 2 get their own
     * drawables on a transparent background and any other id the third drawable on the main button
     * color. user must not be null, and a null avatar or context skips everything.
     */
    private void setAvatar(CircleImageView avatar, UserProfile user) {
        if (avatar != null && appContext != null) {
            Bitmap icon = user.loadPhoto(appContext);
            if (icon != null) {
                avatar.setCircleBackgroundColor(Color.argb(0, 0, 0, 0));
                avatar.setImageBitmap(icon);
            } else {
                if (user.userId == 1 || user.userId == 2) {
                    avatar.setCircleBackgroundColor(Color.argb(0, 0, 0, 0));
                } else {
                    avatar.setCircleBackgroundColor(
                        ContextCompat.getColor(appContext, R.color.colorMainButton)
                    );
                }
                avatar.setImageResource(
                    user.userId == 1 ? R.drawable.people1 :
                        user.userId == 2 ? R.drawable.people2 : R.drawable.people3
                );
            }
        }
    }

    /**
     * Queues a text message for the status line. refreshMessages fades out only messages that are
     * not persistent.
     */
    private void sendBleMessage(String text, boolean persistent) {
        Config msg = new Config(false);
        msg.text = text;
        msg.persistent = persistent;
        bleManager.enqueueEvent(msg);
    }

    /**
     * Writes the chart's bitmap as JPEG at quality 70 and returns true only when no IOException
     * occurred; a null chart or empty path returns false without writing.
     */
    private boolean saveChartImage(Chart viewChart, String outputFile) {
        boolean result = false;
        if (viewChart == null || CommonUtils.isEmpty(outputFile)) {
            return false;
        }

        try {
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                viewChart.getChartBitmap()
                    .compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
            }

            result = true;

        } catch (IOException e) {
            CommonUtils.logError(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Saves the scatter and trend charts into Downloads and opens a mail chooser with both
     * attached, after filling the template's user and time placeholders. The second image is only
     * attempted when the first was saved, and nothing is sent unless both were.
     */
    private void sendTrendMail() {
        String rawACharFilePath;
        String rawBCharFilePath;
        // Path lookup sits in the try, so any failure is logged and the mail is abandoned before
        // anything is written.
        try {
            rawACharFilePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath()
                + "/ble_bmp_trend_A.jpg";
            rawBCharFilePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath()
                + "/ble_bmp_trend_B.jpg";
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
            return;
        }

        ArrayList<String> chartFiles = new ArrayList<>();
        chartFiles.add(rawACharFilePath);
        chartFiles.add(rawBCharFilePath);

        boolean hasChart = saveChartImage(scatterChart, rawACharFilePath);
        hasChart = hasChart && saveChartImage(trendChart, rawBCharFilePath);
        CommonUtils.logDebug(TAG, "Is Trend chart OK? " + hasChart);

        String mailBody = loadTemplate("mail_trend");
        if (!CommonUtils.isEmpty(mailBody)) {
            String fmt = CommonUtils.formatDateTime(new Date());
            mailBody = mailBody
                .replace("<%USER%>", CommonUtils.nullToEmpty(currentUser.username))
                .replace("<%TIME%>", fmt);
        }

        if (hasChart) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The message/rfc822 type makes the chooser offer mail apps.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.mail_subject_trend)
            );
            intent.putExtra(Intent.EXTRA_TEXT, mailBody);

            File outputFile;
            ArrayList<Uri> uris = new ArrayList<Uri>();

            for (String output : chartFiles) {
                outputFile = new File(output);
                // Each path becomes a Uri through CommonUtils.getFileUri before it is attached.
                Uri uri = CommonUtils.getFileUri(appContext, outputFile);
                uris.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(Intent.createChooser(
                intent, getString(R.string.mail_send)
            ));
        }
    }

    /**
     * Mails the report currently shown (bleManager.shownReport) with the wave chart attached. The
     * caution lines appear only for flags that are exactly 1.
     */
    private void sendMeasureMail() {
        if (bleManager.shownReport == null) {
            CommonUtils.logDebug(TAG, "Send mail report but no source.");
            return;
        }

        String rawCharFilePath;
        try {
            rawCharFilePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath()
                + "/ble_bmp_chart.jpg";
        } catch (Exception e) {
            CommonUtils.logError(TAG, e.toString());
            return;
        }

        ArrayList<String> chartFiles = new ArrayList<>();
        chartFiles.add(rawCharFilePath);

        // Only the wave chart image is attached; if it could not be saved no mail is started.
        boolean hasChart = saveChartImage(waveChart, rawCharFilePath);

        String mailBody = loadTemplate("mail_measure");
        if (!CommonUtils.isEmpty(mailBody)) {
            // Values come from bleManager.shownReport as it is at the moment of the tap, not from
            // lastReport.
            PulseRecorder measureReport = bleManager.shownReport;
            PeakMeasurement measurement = measureReport.measurement;

            // Each <%NAME%> placeholder takes a report value or its score; the I1, I2, I3, AF and
            // HEI placeholders take the measurement fields named on their lines. A caution
            // placeholder becomes a bulleted line ending in \r\n when its flag is exactly 1 and
            // disappears otherwise, e.g. minCount 2 removes the irregular-beat line.
            mailBody = mailBody
                .replace("<%USER%>", CommonUtils.nullToEmpty(currentUser.username))
                .replace("<%TIME%>", measureReport.getFormattedTime())
                .replace("<%RISK_SCORE%>", Integer.toString(measureReport.getTotalScore()))
                .replace("<%SYSTOLIC%>", Integer.toString(measureReport.getSystolic()))
                .replace("<%SYSTOLIC_INDEX%>", Integer.toString(measureReport.getSystolicScore()))
                .replace("<%DIASTOLIC%>", Integer.toString(measureReport.getDiastolic()))
                .replace("<%DIASTOLIC_INDEX%>", Integer.toString(measureReport.getDiastolicScore()))
                .replace("<%MEAN%>", Integer.toString(measureReport.getCombinedValue()))
                .replace("<%MEAN_INDEX%>", Integer.toString(measureReport.getCombinedScore()))
                .replace("<%PRESSURE_DIFF%>", Integer.toString(measureReport.getValueDelta()))
                .replace("<%PRESSURE_DIFF_INDEX%>", Integer.toString(measureReport.getDeltaScore()))
                .replace("<%PULSE%>", Integer.toString(measureReport.getPulseRate()))
                .replace("<%PULSE_INDEX%>", Integer.toString(measureReport.getPulseRateScore()))
                .replace("<%RR%>", Integer.toString((int)(measureReport.getAvgPulse())))
                .replace("<%RR_INDEX%>", Integer.toString(measureReport.getAvgPulseScore()))
                .replace("<%RRV%>", Integer.toString((int)(measureReport.getVariation())))
                .replace("<%RRV_INDEX%>", Integer.toString(measureReport.getVariationScore()))
                .replace("<%AS%>", Integer.toString((int)(measureReport.getAvgSpeed())))
                .replace("<%AS_INDEX%>", Integer.toString(measureReport.getSpeedScore()))
                .replace("<%ST%>", Integer.toString((int)(measureReport.getAvgTempo())))
                .replace("<%ST_INDEX%>", Integer.toString(measureReport.getTempoScore()))
                .replace("<%SR%>", Integer.toString((int)(measureReport.getAvgInterval())))
                .replace("<%SR_INDEX%>", Integer.toString(measureReport.getIntervalScore()))
                .replace("<%I1%>", Integer.toString(measurement.lastIndex))
                .replace("<%I1_INDEX%>", Integer.toString(measureReport.getLevelScore()))
                .replace("<%I2%>", Integer.toString(measurement.sumValue))
                .replace("<%I2_INDEX%>", Integer.toString(measureReport.getRangeScore()))
                .replace("<%I3%>", Integer.toString(measurement.averageValue))
                .replace("<%I3_INDEX%>", Integer.toString(measureReport.getSpanScore()))
                .replace("<%AF%>", Integer.toString(measurement.fallingCount))
                .replace("<%AF_INDEX%>", Integer.toString(measureReport.getCycleScore()))
                .replace("<%HEI%>",  Integer.toString(measurement.firstIndex))
                .replace("<%CAUTION_AF%>", measurement.minCount == 1 ? ("* " +
                    getString(R.string.measure_irregular_err_msg) + "\r\n") : "")
                .replace("<%CAUTION_MOTION%>", measurement.maxCount == 1 ? ("* " +
                    getString(R.string.measure_body_motion_err_msg) + "\r\n") : "")
                .replace("<%CAUTION_CUFF%>", measurement.risingCount == 1 ? ("* " +
                    getString(R.string.measure_cuff_tie_err_msg) + "\r\n") : "")
            ;
        }

        if (hasChart) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.mail_subject_measure)
            );
            intent.putExtra(Intent.EXTRA_TEXT, mailBody);

            File outputFile;
            ArrayList<Uri> uris = new ArrayList<Uri>();

            for (String output : chartFiles) {
                outputFile = new File(output);
                Uri uri = CommonUtils.getFileUri(appContext, outputFile);
                uris.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(Intent.createChooser(
                intent, getString(R.string.mail_send)
            ));
        }
    }

    /**
     * Debug-mode copy of both trend charts into Downloads, taken 1 s after the trend page is
     * selected rather than at once; both posts share the delay and run in the order posted.
     */
    private void saveTrendCharts() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getPath()
                        + "/ble_bmp_trend_1.jpg";
                    saveChartImage(trendChart, file);

                } catch (Exception e) {
                    CommonUtils.logError(TAG, e.toString());
                }
            }
        }, 1000);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getPath()
                        + "/ble_bmp_trend_2.jpg";
                    saveChartImage(scatterChart, file);

                } catch (Exception e) {
                    CommonUtils.logError(TAG, e.toString());
                }
            }
        }, 1000);
    }

    /**
     * Request code 8197; a toast asks for the permission whenever it is not granted yet, including
     * right after the request has just been started.
     */
    private boolean checkStoragePermission() {
        boolean granted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            8197
        );

        if (!granted) {
            showToast(getString(R.string.grant_permission), Toast.LENGTH_SHORT);
        }

        return granted;
    }

    /**
     * Sends the bind frame, a checksum frame built from the MAC bytes parsed in connectToService,
     * and arms a 3 s timeout that onBindResult cancels; otherwise bleTimeoutTask reports that the
     * device did not connect. An earlier timeout is cancelled first so only one is pending.
     */
    private void startBleMeasure() {
        cancelBleTimeout();

        waitingBle = true;
        bleManager.enqueueCommand(BleCommandFactory.createSendCommand(bleDevice,
            BlePacketBuilder.buildChecksumFrame(bleManager.getMacBytes())));
        uiHandler.postDelayed(bleTimeoutTask, 3000);
    }

    /**
     * Removes the pending timeout only while waitingBle is set; clearing the flag also turns a
     * timeout that is already running into a no-op.
     */
    private void cancelBleTimeout() {
        if (waitingBle) {
            waitingBle = false;
            uiHandler.removeCallbacks(bleTimeoutTask);
        }
    }

    /**
     * Request code 8198; when not granted yet, the hint is queued on the status line as a
     * short-lived message.
     */
    private boolean checkCameraPermission() {
        boolean granted = requestPermission(Manifest.permission.CAMERA,
            8198
        );

        if (!granted) {
            sendBleMessageById(R.string.grant_permission, false);
        }

        return granted;
    }

    /**
     * Refreshes four avatars, the current user in two places and users 1 and 2 in the picker, plus
     * the name and welcome texts; an empty username falls back to getUserName.
     */
    private void refreshUserViews() {
        if (currentUser == null) {
            return;
        }

        int userId = currentUser.userId;
        setAvatar(findViewById(R.id.profile_image),
            currentUser);
        setAvatar(findViewById(R.id.imgTitleUser),
            currentUser);
        setAvatar(findViewById(R.id.imgUserA),
            bleManager.findUserProfile(1));
        setAvatar(findViewById(R.id.imgUserB),
            bleManager.findUserProfile(2));

        TextView userText = findViewById(R.id.userName);
        String userName = "";
        if (userText != null) {
            userName = CommonUtils.isEmpty(currentUser.username) ?
                getUserName(userId) : currentUser.username;
        }
        userText.setText(userName);

        welcomeText.setText(getString(R.string.measure_welcome, userName));
    }

    /**
     * Resets any zoom and refits the right axis to the shown report's range; without a shown
     * report nothing happens.
     */
    private void showAllRecords() {
        if (waveChart != null && bleManager.shownReport != null) {
            waveChart.fitScreen();
            if (bleManager.shownReport.measurement.maxValue != Integer.MIN_VALUE) {
                // Fit the right (pulse) axis to the measured range
                YAxis rightAxis = waveChart.getAxisRight();
                rightAxis.setAxisMinimum((float) (bleManager.shownReport.measurement.minValue - 10));
                rightAxis.setAxisMaximum(bleManager.shownReport.measurement.maxValue + 10);
            }

            waveChart.invalidate();
        }
    }

    /**
     * Rebuilds the wave chart and plots a stored report in one pass. Unlike chartTask, pulse and
     * pressure each use their own counter here, so the two lists may have different lengths.
     */
    private void updateWaveChart(PulseRecorder report) {
        setupWaveChart();

        int ix = 0;

        for (int peak : report.measurement.indexes) {
            pulseLineSet.addEntry(new Entry(ix++, peak));
        }

        ix = 0;
        for (int pressure : report.measurement.values) {
            pressureLineSet.addEntry(new Entry(ix++, pressure));
        }

        waveLineData.notifyDataChanged();
        waveChart.notifyDataSetChanged();

        if (report.measurement.maxValue != Integer.MIN_VALUE) {
            // Fit the right (pulse) axis to the measured range
            YAxis rightAxis = waveChart.getAxisRight();
            rightAxis.setAxisMinimum((float) (report.measurement.minValue - 10));
            rightAxis.setAxisMaximum(report.measurement.maxValue + 10);
        }

        waveChart.invalidate();
    }

    /**
     * Collects the seven page fragments in a fixed list that showPage walks; an id without a
     * fragment leaves a null entry, which showPage skips.
     */
    private void setupPages() {
        fragmentManager = getSupportFragmentManager();

        pageFragments = new ArrayList<>();

        pageFragments.add(fragmentManager.findFragmentById(R.id.historyPage));
        pageFragments.add(fragmentManager.findFragmentById(R.id.userPage));
        pageFragments.add(fragmentManager.findFragmentById(R.id.measurePage));
        pageFragments.add(fragmentManager.findFragmentById(R.id.trendPage));
        pageFragments.add(fragmentManager.findFragmentById(R.id.userProfilePage));
        pageFragments.add(fragmentManager.findFragmentById(R.id.riskIndexPage));
        pageFragments.add(fragmentManager.findFragmentById(R.id.agreementPage));
    }

    /**
     * Fades the logo from opaque to transparent over animDuration and sets it GONE when the fade
     * ends.
     */
    private void hideLogoAnimated() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(animDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animator) {
            }

            @Override
            public void onAnimationEnd(Animation animator) {
                logoView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animator) {
            }
        });

        logoView.startAnimation(animation);
    }

    /**
     * Sticky immersive full-screen mode; onWindowFocusChanged applies it again 300 ms after each
     * focus gain.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(visibility);
    }

    public void showExitDialog() {
        CommonUtils.showConfirmDialog(this,
            R.string.dialog_exit,
            R.string.dialog_exit_confirm_msg, createExitTask(), null);
    }

    /**
     * Rebuilds the pulse chart with a red curved line for detector windows and a blue scatter set,
     * each seeded with one (0, 0) entry so neither set starts empty; only the left axis is shown.
     */
    private void setupPulseChart() {
        pulseChart.clear();
        pulseEntries = new ArrayList<>();
        pulseEntries.add(new Entry(0f, 0f));

        pulseDataSet = new LineDataSet(pulseEntries,
            getString(R.string.measure_chart_pulse));
        pulseDataSet.setColor(Color.RED);
        pulseDataSet.setDrawValues(false);
        pulseDataSet.setDrawCircles(false);
        pulseDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        pulseDataSet.setCubicIntensity(0.1f);
        pulseLineData = new LineData(pulseDataSet);

        pressureEntries = new ArrayList<>();
        pressureEntries.add(new Entry(0f, 0f));
        pressureDataSet = new ScatterDataSet(pressureEntries, "");
        pressureDataSet.setColors(new int[] {Color.BLUE});
        pressureDataSet.setScatterShapeSize(12f);

        scatterDataSet = new ScatterData();
        scatterDataSet.addDataSet(pressureDataSet);

        combinedData = new CombinedData();
        combinedData.setData(pulseLineData);
        combinedData.setData(scatterDataSet);

        pulseChart.setDrawOrder(new CombinedChart.DrawOrder[] {
            CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });
        pulseChart.setData(combinedData);

        pulseChart.getAxisLeft();
        pulseChart.getAxisRight().setEnabled(false);

        pulseChart.getDescription().setEnabled(false);

        XAxis xAxis = pulseChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            // Sample index to seconds (180 samples per second)
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Example: sample 90 gives 90 × 5.5556 / 1000 = 0.50, shown as "0.50".
                return String.format("%.2f", value * 5.555555555555555 / 1000d);
            }
        });
        pulseChart.getLegend().setEnabled(false);
    }

    /**
     * Rebuilds the wave chart: blue pressure on a fixed 0 to 290 left axis and red pulse on the
     * right axis, which chartTask, updateWaveChart and showAllRecords fit later. Each set is
     * seeded with a (0, 0) entry, so the first real sample is also plotted at x 0.
     */
    private void setupWaveChart() {
        waveChart.clear();
        pressureLineEntries = new ArrayList<>();
        pressureLineEntries.add(new Entry(0f, 0f));

        pressureLineSet = new LineDataSet(pressureLineEntries,
            getString(R.string.measure_chart_pressure));
        pressureLineSet.setColor(Color.BLUE);
        pressureLineSet.setDrawValues(false);
        pressureLineSet.setDrawCircles(false);
        pressureLineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        pressureLineSet.setCubicIntensity(0.1f);
        pressureLineSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        pulseLineEntries = new ArrayList<>();
        pulseLineEntries.add(new Entry(0f, 0f));
        pulseLineSet = new LineDataSet(pulseLineEntries,
            getString(R.string.measure_chart_pulse));
        pulseLineSet.setColor(Color.RED);
        pulseLineSet.setDrawValues(false);
        pulseLineSet.setDrawCircles(false);
        pulseLineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        pulseLineSet.setCubicIntensity(0.1f);
        pulseLineSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

        waveLineData = new LineData();
        waveLineData.addDataSet(pressureLineSet);
        waveLineData.addDataSet(pulseLineSet);
        waveChart.setData(waveLineData);

        waveChart.getDescription().setEnabled(false);

        XAxis xAxis = waveChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            // Sample index to seconds (180 samples per second)
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.format("%.2f", value * 5.555555555555555 / 1000d);
            }
        });

        YAxis leftAxis = waveChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(290f);

        waveChart.getLegend().setEnabled(false);
    }

    /**
     * Puts the measure page into its in-progress layout: live charts visible, summary hidden,
     * pressure bar at 0 and result buttons hidden; chartTask and showMeasureResult switch it to
     * the summary afterwards.
     */
    private void resetMeasureViews() {
        startMeasureButton.setVisibility(View.INVISIBLE);
        welcomeText.setVisibility(View.INVISIBLE);
        measureResultLayout.setVisibility(View.VISIBLE);
        measureInfoLayout.setVisibility(View.INVISIBLE);
        measureSnapLayout.setVisibility(View.VISIBLE);

        pressureBarLayout.setVisibility(View.VISIBLE);
        measurePressureText.setText("");
        pressureBar.setProgress(0);

        viewAllButton.setVisibility(View.GONE);
        measureMailButton.setVisibility(View.GONE);
    }

    /**
     * Plots currentUser's trend records as three curves against record index on the right axis:
     * successCount as systolic, failureCount as diastolic and retryCount as the difference. No
     * records give one zero point per curve; no user gives empty curves.
     */
    private void setupTrendChart() {
        trendChart.clear();

        List<Entry> systolicValues = new ArrayList<>();
        List<Entry> diastolicValues = new ArrayList<>();
        List<Entry> diffValues = new ArrayList<>();
        int count = 0;

        if (currentUser != null) {
            List<Metrics> records = bleManager.getTrendRecords(currentUser.userId);
            if (records != null && records.size() > 0) {
                count = records.size();
                CommonUtils.logDebug(TAG, "show trend count:" + count);
                for (int ix = 0; ix < count; ix++) {
                    Metrics trend = records.get(ix);
                    systolicValues.add(new Entry(
                        (float)ix, (float)trend.successCount));
                    diastolicValues.add(new Entry(
                        (float)ix, (float)trend.failureCount));
                    diffValues.add(new Entry(
                        (float)ix, (float)trend.retryCount));
                }
            } else {
                systolicValues.add(new Entry(0f, 0f));
                diastolicValues.add(new Entry(0f, 0f));
                diffValues.add(new Entry(0f, 0f));
            }
        }

        LineDataSet systolicLine = new LineDataSet(systolicValues,
            getString(R.string.trend_systolic));
        systolicLine.setColor(ContextCompat.getColor(appContext, R.color.trend_systolic));

        systolicLine.setDrawValues(false);
        systolicLine.setDrawCircles(false);
        systolicLine.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        systolicLine.setCubicIntensity(0.1f);
        systolicLine.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineDataSet diastolicLine = new LineDataSet(diastolicValues,
            getString(R.string.trend_diastolic));
        diastolicLine.setColor(ContextCompat.getColor(appContext, R.color.trend_diastolic));

        diastolicLine.setDrawValues(false);
        diastolicLine.setDrawCircles(false);
        diastolicLine.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        diastolicLine.setCubicIntensity(0.1f);
        diastolicLine.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineDataSet diffLine = new LineDataSet(diffValues,
            getString(R.string.trend_diff));
        diffLine.setColor(ContextCompat.getColor(appContext, R.color.trend_diff));

        diffLine.setDrawValues(false);
        diffLine.setDrawCircles(false);
        diffLine.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        diffLine.setCubicIntensity(0.1f);
        diffLine.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineData lineData = new LineData();
        lineData.addDataSet(systolicLine);
        lineData.addDataSet(diastolicLine);
        lineData.addDataSet(diffLine);

        trendChart.setData(lineData);

        YAxis leftAxis = trendChart.getAxisLeft();
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisMinimum(0f);

        trendChart.getDescription().setEnabled(false);

        // At most 60 records are visible, starting at the last 60, e.g. 75 records start the view
        // at x 15.
        trendChart.setVisibleXRangeMaximum(60f);
        int xBegin = (count > 60) ? count - 60 : 0;
        trendChart.moveViewToX(xBegin);

        trendChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        trendChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    }

    /**
     * Any state clears the status line and re-enables navigation; only state 2 also shows the
     * disconnect toast.
     */
    @Override
    public void onStateChanged(final int state) {
        CommonUtils.logDebug(TAG, "notifyDisconnect:" + state);
        if (!active) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearSystemMessage();
                setButtonsEnabled(false);
                if (state == 2) {
                    showToast(getString(R.string.info_device_disconnected), Toast.LENGTH_SHORT);
                }
            }
        });

    }

    /**
     * value is a peak from the recorder and waveLength its length. Example: value 300 and length
     * 100 give lastPressure 200 and minValue 200 - 20 = 180, and the window at 180 of length 100
     * is fetched and plotted on the UI thread. Zero or negative results skip the plot.
     */
    @Override
    public void onProgress(int value, final int waveLength) {
        lastPressure = value - waveLength;

        final int minValue = lastPressure - (int)(waveLength / 5d);
        String msg = String.format("P:%d, Len:%d",
            minValue, waveLength);

        CommonUtils.logDebug(TAG, msg);

        if (lastPressure != 0 && minValue > 0 && waveLength > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The window is read when the UI thread runs this, from whichever recorder
                    // lastReport is by then.
                    SampleWindow window = lastReport.getDetectorWindow(minValue, waveLength);
                    updatePeakChart(window);
                }
            });
        }

        lastPressure = value;
    }

    @Override public void onScanResult(ScanResult result) {
    }

    @Override
    public void onConnected() {

    }

    /**
     * The found device is announced with a persistent message and handed to the service.
     */
    @Override
    public void onDeviceFound(BleDevice device) {
        sendBleMessage(getString(R.string.measure_bt_found,
            device.name), true);
        bleService.onDeviceFound(device);
    }

    /**
     * Only a linked status is handled here. A recorder already on the device is reused, so
     * lastReport and the device write to the same object; onBleConnected(true) then sends the date
     * and time frames.
     */
    @Override
    public void onDeviceStatus(BleDevice device, boolean linked) {
        if (!active) {
            return;
        }

        if (linked) {
            bleDevice = device;

            if (bleDevice.recorder == null) {
                bleDevice.recorder = new PulseRecorder();
            }
            lastReport = bleDevice.recorder;
            CommonUtils.logDebug(TAG, "Link OK, reset MeasureReport.");

            onBleConnected(true);
        }
    }

    /**
     * action and origin are not used. The bind starts 1 s later, and only when a user is
     * selected, because onBindResult needs currentUser.
     */
    @Override
    public void onDeviceReady(int action, int origin) {
        if (currentUser != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBleMeasure();
                }
            }, 1000);
        }
    }

    /**
     * Carries a string resource id in textId; showSystemMessage resolves it when text is
     * empty.
     */
    private void sendBleMessageById(int msgId, boolean persistent) {
        Config msg = new Config(false);
        msg.textId = msgId;
        msg.persistent = persistent;
        bleManager.enqueueEvent(msg);
    }

    /**
     * pressure is shown both as the number and as the bar progress. Nothing is posted when it
     * equals lastProgress.
     */
    @Override
    public void onPressure(final int pressure) {
        if (lastProgress != pressure) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    measurePressureText.setText(Integer.toString(pressure));
                    if (sdkVersion >= Build.VERSION_CODES.N) {
                        pressureBar.setProgress(pressure, true);
                    } else {
                        pressureBar.setProgress(pressure);
                    }
                }
            });
        }
    }

    /**
     * The report is kept in pendingReport and the measure page is opened forward; onPageSelected
     * displays it when it selects that page.
     */
    @Override
    public void onRecordReceived(PulseRecorder msg) {
        pendingReport = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage(R.id.measurePage, true);
            }
        });
    }

    /**
     * Queues the finish message, runs onMeasureFinished 100 ms later on uiHandler, and re-enables
     * navigation.
     */
    @Override
    public void onResultReceived() {
        sendBleMessageById(R.string.measure_bt_finish, true);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onMeasureFinished();
            }
        }, 100);

        setButtonsEnabled(false);
    }


    @Override
    public void onStopped() {
    }

    /**
     * Maps error codes 1 to 7 to their own messages and any other code to the unknown-error
     * message, then re-enables navigation and returns to the measure page without pushing the back
     * stack. An inactive screen ignores the error.
     */
    @Override
    public void onMeasureError(final int code) {
        CommonUtils.logDebug(TAG, "Notify Measure Error:" + code);
        if (!active) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int msgId;
                switch (code) {
                    case 1:
                        msgId = R.string.measure_error_001;
                        break;
                    case 2:
                        msgId = R.string.measure_error_002;
                        break;
                    case 3:
                        msgId = R.string.measure_error_003;
                        break;
                    case 4:
                        msgId = R.string.measure_error_004;
                        break;
                    case 5:
                        msgId = R.string.measure_error_005;
                        break;
                    case 6:
                        msgId = R.string.measure_error_006;
                        break;
                    case 7:
                        msgId = R.string.measure_error_007;
                        break;
                    default:
                        msgId = R.string.measure_error_unknown;
                        break;
                }
                String text = getString(msgId);
                showMessage(text);
                setButtonsEnabled(false);
                navigateTo(R.id.measurePage);
            }
        });
    }

    /**
     * Queues the running message and 100 ms later rebuilds both charts and starts chartTask
     * through startMeasure(true).
     */
    @Override
    public void onMeasureStarted() {
        sendBleMessageById(R.string.measure_bt_running, true);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMeasure(true);
            }
        }, 100);
    }

    /**
     * 1 means the bind succeeded and sends the next frame for currentUser, which must be set for
     * that branch; 15 shows the bound-limit error and any other value the not-connected error.
     */
    @Override
    public void onBindResult(int result) {
        cancelBleTimeout();

        if (result == 1) {
            bleManager.enqueueCommand(BleCommandFactory.createSendCommand(bleDevice,
                BlePacketBuilder.buildOmeFrame(currentUser.userId, 1)));
        } else {
            final int msgId = result == 15 ? R.string.main_err_bound_limit
                : R.string.main_err_not_connect;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bleManager.keepPendingEvents();
                    clearSystemMessage();
                    setButtonsEnabled(false);
                    showMessage(getString(msgId));
                }
            });
        }
    }

    /**
     * Centered custom toast placed at 55% of the window height, or at 380 px while rootView is not
     * known.
     */
    private void showToast(String msg, int len) {
        int offsetY;
        if (rootView != null) {
            offsetY = CommonUtils.scaleRootHeight(rootView, 0.55);
        } else {
            offsetY = 380;
        }
        CommonUtils.logDebug(TAG, "OffsetY:" + offsetY);
        CommonUtils.showToast(appContext,
            msg, len, Gravity.CENTER_HORIZONTAL, R.layout.custom_toast,
            offsetY
        );
    }

    /**
     * Smaller long toast at 30% of the height, or 250 px without rootView; used for the flag
     * explanations.
     */
    private void showSmallToast(String msg) {
        int offsetY;
        if (rootView != null) {
            offsetY = CommonUtils.scaleRootHeight(rootView, 0.3);
        } else {
            offsetY = 250;
        }
        CommonUtils.logDebug(TAG, "OffsetY:" + offsetY);
        CommonUtils.showToast(appContext,
            msg, Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL, R.layout.custom_toast_small,
            offsetY
        );
    }

    /**
     * Fading in first sets alpha 0 and VISIBLE so the animation starts from transparent.
     */
    private void toggleLogo(boolean show) {
        if (show) {
            logoView.setAlpha(0f);
            logoView.setVisibility(View.VISIBLE);

            logoView.animate()
                .alpha(1f)
                .setDuration(animDuration)
                .setListener(null);

        } else {
            hideLogoAnimated();
        }
    }

    /**
     * Unbinds, marks the screen inactive and stops the message loop; the reply handler is removed
     * before the query thread quits, so the thread holds no handler of this activity when it
     * stops.
     */
    @Override
    protected void onDestroy() {
        unbindService(bleConnection);
        super.onDestroy();

        active = false;
        bleManager.busy = false;
        refreshMessages(false);

        dbThread.setReplyHandler(null);
        dbThread.quitSafely();
        dbThread = null;
    }

    /**
     * Stopping the loop here pauses status messages in the background, and callbacks that check
     * active stop updating the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        active = false;
        bleManager.busy = false;
        refreshMessages(false);

        CommonUtils.logDebug(TAG, "onPause");
    }

    /**
     * retry rebuilds both charts. The counters are reset so chartTask reads from sample 0 again
     * and counts idle runs from zero.
     */
    private void startMeasure(boolean retry) {
        if (retry) {
            setupPulseChart();
            setupWaveChart();
        }

        lastPressure = 0;
        chartPointCount = 0;
        idleTicks = 0;

        resetMeasureViews();

        scheduleChartRefresh();
        bleManager.writeLog("Measure Start");
        bleManager.inflated = false;
    }

    /**
     * Ids 1 and 2 get a numbered name and any other id the guest name, e.g. 3 gives the guest
     * name.
     */
    private String getUserName(int userId) {
        return userId < 3 && userId > 0 ?
            getString(R.string.main_user_name, userId) : getString(R.string.main_user_guest);
    }

    private void navigateTo(int pageId) {
        showPage(pageId, false);
    }

    /**
     * Reinitialises the report, queues a short connected message and a persistent wait message,
     * stops scanning and marks a measure as running. needCommand sends date and time frames built
     * from one Date, so they match; the start-button path passes false for an already linked
     * device.
     */
    private void onBleConnected(boolean needCommand) {
        initMeasureReport();

        sendBleMessageById(R.string.measure_bt_connected, false);
        sendBleMessageById(R.string.measure_bt_wait_data, true);

        toggleScan(false);

        setButtonsEnabled(true);

        if (needCommand) {
            Date now = new Date();
            bleManager.enqueueCommand(BleCommandFactory.createSendCommand(bleDevice,
                BlePacketBuilder.buildDateFrame(now)));
            bleManager.enqueueCommand(BleCommandFactory.createSendCommand(bleDevice,
                BlePacketBuilder.buildTimeFrame(now)));
        }
    }

    private void setLongClickListener(int id) {
        View uiElement = findViewById(id);
        if (uiElement != null) {
            uiElement.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return handleLongClick(view);
                }
            });
        }
    }

    /**
     * Long press on the first or second avatar opens that user's profile through selectUser.
     * Returning false leaves the long press unconsumed.
     */
    private boolean handleLongClick(View view) {
        int viewId = view.getId();
        int userViewId;
        switch (viewId) {
            case R.id.imgUserA:
                userViewId = R.id.imgUserA;
                break;
            case R.id.imgUserB:
                userViewId = R.id.imgUserB;
                break;
            default:
                return false;
        }

        selectUser(userViewId);
        return false;
    }

    /**
     * Replaces line breaks with spaces so a multi-line string fits the one-line title.
     */
    private String getStringTrimmed(int id) {
        String source = getString(id);
        return CommonUtils.isEmpty(source) ? "" : source.replace("\n", " ");
    }

    /**
     * Shows a stored report: resets the page, plots its full wave, switches to the summary with
     * all result controls, shows its time as a persistent message and recomputes statusCode from
     * getTotalScore before the icons.
     */
    private void showMeasureResult(PulseRecorder report) {
        resetMeasureViews();
        updateWaveChart(report);

        measureInfoLayout.setVisibility(View.VISIBLE);
        measureSnapLayout.setVisibility(View.INVISIBLE);
        pressureBarLayout.setVisibility(View.GONE);

        waitRiskText.setVisibility(View.GONE);
        riskDetailText.setVisibility(View.VISIBLE);
        viewAllButton.setVisibility(View.VISIBLE);
        measureMailButton.setVisibility(View.VISIBLE);
        waitRiskLoading.stop();
        sendBleMessage(report.getFormattedTime(), true);

        CommonUtils.logDebug(TAG, "Before cal:" + report.measurement.statusCode);
        report.measurement.statusCode = report.getTotalScore();
        CommonUtils.logDebug(TAG, "After re-cal:" + report.measurement.statusCode);

        showMeasureIcons(report);
    }

    /**
     * Flags equal to exactly 1 get the colored icon; 0 or any other value gets the gray one.
     */
    private void showMeasureIcons(PulseRecorder report) {
        if (report == null) {
            CommonUtils.logError(TAG, "Show measure report but data is NULL.");
            return;
        }

        measureTimeText.setText(report.getFormattedTime());
        systolicText.setText(String.format("%d", report.getSystolic()));
        diastolicText.setText(String.format("%d", report.getDiastolic()));
        pulseRateText.setText(String.format("%d", report.getPulseRate()));

        irregularIcon.setImageResource(report.measurement.minCount == 1 ? R.mipmap.ic_pulse : R.mipmap.ic_pulse_gray);
        bodyMotionIcon.setImageResource(report.measurement.maxCount == 1 ? R.mipmap.ic_motion : R.mipmap.ic_motion_gray);
        cuffTieIcon.setImageResource(report.measurement.risingCount == 1 ? R.mipmap.ic_cuff : R.mipmap.ic_cuff_gray);
    }

    /**
     * Changes happen 100 ms later on uiHandler. Starting spins the start button, clears the device
     * list and starts the service scan; stopping undoes that. Without a service nothing happens.
     */
    private void toggleScan(final boolean start) {
        if (bleService == null) {
            return;
        }

        if (start) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMeasureButton.startAnimation(spinAnimation);
                    bleManager.clearDevices();
                    bleManager.searching = true;
                    bleService.setScanning(true);
                }
            }, 100);
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMeasureButton.clearAnimation();
                    bleManager.searching = false;
                    bleService.setScanning(false);
                }
            }, 100);
        }
    }

    /**
     * active is set before refreshSession because checkBluetoothEnabled returns false while it is
     * false.
     */
    @Override
    public void onResume() {
        super.onResume();

        active = true;
        refreshSession();

        // Also run from onServiceConnected; before the service is bound it only logs.
        connectToService();
        refreshMessages(true);

        bleManager.busy = false;
        CommonUtils.logDebug(TAG, "onResume");
    }

    private void refreshSession() {
        checkBluetoothEnabled();
        checkStoragePermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleHideSystemUi(300);
        } else {
            delayHandler.removeMessages(0);
        }
    }

    /**
     * Removing first keeps a single hide message pending.
     */
    private void scheduleHideSystemUi(int delayMillis) {
        delayHandler.removeMessages(0);
        delayHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        rootView = getWindow().getDecorView();

        // finish() only schedules closing, so the rest of onCreate still runs; the non-root branch
        // below shows the user page at once.
        if (!isTaskRoot()) {
            finish();
        }

        active = true;
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashReporter("BleBPM"));
        // appContext must be set before initViews, whose agreement page load reads it through
        // loadAsset.
        appContext = this;

        initViews();

        // Splash on the task root: 10 ms in, pages are collected and the logo fades in; after
        // splashDelayMs it fades out and the user page is shown.
        if (isTaskRoot()) {
            CommonUtils.logDebug(TAG, "First onCreate.");
            animDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime
            );

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupPages();
                    toggleLogo(true);
                }
            }, 10);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleLogo(false);
                    navigateTo(R.id.userPage);
                }
            }, splashDelayMs);
        }

        bleManager = BleManager.getInstance();
        backStack = new Stack<>();

        // Pages are also collected here synchronously because navigateTo walks pageFragments; -1
        // matches no fragment, so every page stays hidden during the splash.
        setupPages();
        if (isTaskRoot()) {
            navigateTo(-1);
        } else {
            navigateTo(R.id.userPage);
        }

        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        startService(new Intent(getApplication(),
            BleManagerService.class));

        Intent intent = new Intent(MainActivity.this,
            BleManagerService.class);
        bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);

        // One full turn per second around the button's center, repeated until toggleScan clears
        // it.
        spinAnimation = new RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(1000);

        startMeasureButton = findViewById(R.id.imgStartMeasure);

        dbHelper = new BpmRecordDao(getApplicationContext());

        // The reply handler is set before the thread starts, so the first reply already has a
        // handler.
        dbThread = new HistoryQueryThread("DBJobThread", dbHelper);
        dbThread.setReplyHandler(uiHandler);
        dbThread.start();

        measureLoading = findViewById(R.id.rotateloading);

        // All these views share commonOnClick, which switches on the view id.
        setClickListener(R.id.btn_measure);
        setClickListener(R.id.btn_user);
        setClickListener(R.id.btn_history);
        setClickListener(R.id.btn_trends);

        setClickListener(R.id.profile_image);

        setClickListener(R.id.imgStartMeasure);

        setClickListener(R.id.btn_user_save);
        setClickListener(R.id.btn_user_delete);
        setClickListener(R.id.imgUserA);
        setClickListener(R.id.imgUserB);
        setClickListener(R.id.imgUserGuest);
        setLongClickListener(R.id.imgUserA);
        setLongClickListener(R.id.imgUserB);

        setClickListener(R.id.imgCamera);
        setClickListener(R.id.imgPhotoGallery);
        setClickListener(R.id.setting_back);

        setClickListener(R.id.txt_risk_index_detail);

        setClickListener(R.id.txt_irregular_heart_beat);
        setClickListener(R.id.txt_body_motion);
        setClickListener(R.id.txt_cuff_tie);
        setClickListener(R.id.img_irregular_heart_beat);
        setClickListener(R.id.img_body_motion);
        setClickListener(R.id.img_cuff_tie);
        setClickListener(R.id.btn_about_us);

        setClickListener(R.id.txt_user_birthday);

        setClickListener(R.id.btn_view_all);
        setClickListener(R.id.btn_measure_mail);

        setClickListener(R.id.img_trend_mail);
        setClickListener(R.id.imgTitleUser);

        // Starts the one-second status-message loop.
        refreshMessages(true);
        checkStoragePermission();

        EasyImage.configuration(this)
            .setImagesFolderName("ExampleBleBPM")
            .setCopyTakenPhotosToPublicGalleryAppFolder(false)
            .setCopyPickedImagesToPublicGalleryAppFolder(false)
            .setAllowMultiplePickInGallery(false);
    }

    /**
     * One step of the status line: a call either expires the current message or shows the next
     * queued one, not both, so a new message appears at the earliest one step after the previous
     * one expired.
     */
    private void refreshMessages(boolean schedule) {
        if (currentMessage != null && !firstRun) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - currentMessage.shownMillis;
            // persistent messages stay visible when they expire, and only the others fade
            // out.
            if (diff >= currentMessage.timeoutMillis) {
                if (!currentMessage.persistent) {
                    systemMsgText.fadeOut();
                }
                currentMessage = null;
            }
        } else if (bleManager.hasEvents()) {
            Config message = bleManager.pollEvent();
            showSystemMessage(message);
            currentMessage = message;
            firstRun = false;
        }

        // true re-arms periodicTask 1 s later, replacing a pending run; false only removes it.
        if (schedule) {
            uiHandler.removeCallbacks(periodicTask);
            uiHandler.postDelayed(periodicTask, 1000);
        } else {
            uiHandler.removeCallbacks(periodicTask);
        }
    }

    /**
     * text wins; otherwise textId is read as a string id. An empty result clears the line.
     */
    private void showSystemMessage(Config config) {
        if (config == null) {
            return;
        }

        String text = config.text;
        if (CommonUtils.isEmpty(text) && config.textId != 0) {
            text = getString(config.textId);
        }

        if (CommonUtils.isEmpty(text)) {
            systemMsgText.setText("");
            return;
        }

        // html messages go through setHtml, others are set as plain text.
        if (config.html) {
            systemMsgText.setHtml(text);
        } else {
            systemMsgText.setText(text);
        }

        // shownMillis is stamped at display time, and refreshMessages measures timeoutMillis from
        // it.
        config.shownMillis = System.currentTimeMillis();
        systemMsgText.playAnimation();
        currentMessage = config;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // EasyImage handles its own request codes: a cancelled camera shot deletes the leftover
        // photo file, and the first picked image is opened in the crop activity.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onCanceled(EasyImage.ImageSource imageSource, int source) {
                if (imageSource == EasyImage.ImageSource.CAMERA_IMAGE) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(MainActivity.this);
                    if (photoFile != null) {
                        CommonUtils.logDebug(TAG,
                            "Canceled, delete cache file:" + photoFile.getAbsolutePath());
                        photoFile.delete();
                    }
                }
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource imageSource, int source) {
            }

            @Override
            public void onImagesPicked(List<File> output, EasyImage.ImageSource source, int index) {
                if (output.size() > 0) {
                    cropImageFile = output.get(0);
                    CommonUtils.logDebug(TAG, "File:" + cropImageFile.getAbsolutePath());
                    CropImage.activity(Uri.parse(cropImageFile.toURI().toString()))
                        .start(MainActivity.this);
                }
            }
        });

        // After a successful crop the image is compressed into the app's files directory as
        // User<id>.jpg, e.g. User2.jpg for user 2, at most 500 px wide and quality 75; then the
        // cropped and the picked files are deleted and the avatars refreshed.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                CommonUtils.logDebug(TAG, "Crop Image OK:" + resultUri.toString());
                if (appContext != null && profileUser != null) {
                    String fileName = String.format("User%d.jpg", profileUser.userId);
                    try {
                        new Compressor(this).setMaxWidth(500).setQuality(75)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(appContext.getFilesDir().getPath())
                            .compressToFile(new File(resultUri.getPath()), fileName);
                    } catch (Exception ex) {
                        CommonUtils.logDebug(TAG, ex.toString());
                    }
                }

                CommonUtils.deleteFile(resultUri.getPath());
                if (cropImageFile != null) {
                    CommonUtils.deleteFile(cropImageFile.getPath());
                    cropImageFile = null;
                }

                setAvatar(findViewById(R.id.user_profile_image),
                    profileUser);
                setAvatar(findViewById(R.id.imgTitleUser),
                    profileUser);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                CommonUtils.logDebug(TAG, "Crop Image Error:" + result.getError().toString());
            }
        }

        // 8198 reopens the camera unless the result was cancelled; 8194 is the Bluetooth enable
        // request from checkBluetoothEnabled, and declining it closes the screen.
        if (requestCode == 8198) {
            if (resultCode != Activity.RESULT_CANCELED) {
                openCamera();
            }
        } else if (requestCode == 8194) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 8196) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                CommonUtils.logDebug(TAG, "Select Pic: " + data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only while active, with a Bluetooth adapter present and switched on. A missing
     * adapter shows a message and closes the screen; an adapter that is off starts the system
     * enable request with code 8194 and returns false.
     */
    public boolean checkBluetoothEnabled() {
        BluetoothAdapter adapter;
        boolean enabled = false;

        if (!active) {
            return false;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage(getString(R.string.ble_not_supported));
            finish();
        }

        adapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            showMessage(getString(R.string.error_bluetooth_not_supported));
            finish();
            return false;
        }

        if (!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 8194);
        } else {
            enabled = true;
        }

        return enabled;
    }

    private void showMessage(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    private void setClickListener(int id) {
        View uiElement = findViewById(id);
        if (uiElement != null) {
            uiElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commonOnClick(view);
                }
            });
        }
    }

    /**
     * enabled means a measurement is running, which disables the four navigation buttons:
     * setButtonsEnabled(true) disables them and false enables them again. measuring changes at
     * once; the views change on the UI thread.
     */
    private void setButtonsEnabled(boolean enabled) {
        measuring = enabled;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View historyButton = findViewById(R.id.btn_history);
                View userButton = findViewById(R.id.btn_user);
                View measureButton = findViewById(R.id.btn_measure);
                View trendsButton = findViewById(R.id.btn_trends);

                boolean state = !measuring;
                historyButton.setEnabled(state);
                userButton.setEnabled(state);
                measureButton.setEnabled(state);
                trendsButton.setEnabled(state);
            }
        });
    }

    /**
     * Fills the profile form from user. sex 1 checks male and 2 female; any other value leaves
     * both unchecked after clearCheck. A height or weight of 0 or less shows an empty field.
     */
    private void fillUserForm(UserProfile user) {
        if (user == null) {
            return;
        }

        EditText nameEdit = findViewById(R.id.txt_user_name);
        if (nameEdit != null) {
            nameEdit.setText(CommonUtils.isEmpty(user.username) ? "" : user.username);
        }

        RadioGroup sexGroup = findViewById(R.id.radioSex);
        if (sexGroup != null) {
            sexGroup.clearCheck();
        }

        RadioButton maleButton = findViewById(R.id.btn_user_male);
        if (maleButton != null) {
            maleButton.setChecked(user.sex == 1);
        }

        RadioButton femaleButton = findViewById(R.id.btn_user_female);
        if (femaleButton != null) {
            femaleButton.setChecked(user.sex == 2);
        }

        EditText birthdayEdit = findViewById(R.id.txt_user_birthday);
        if (birthdayEdit != null) {
            // No keyboard for the birthday field; a tap opens the date picker in commonOnClick
            // instead.
            birthdayEdit.setInputType(InputType.TYPE_NULL);
            birthdayMillis = user.timestamp;
            birthdayEdit.setText(CommonUtils.formatDate(new Date(user.timestamp)));
        }

        EditText heightEdit = findViewById(R.id.txt_user_height);
        if (heightEdit != null) {
            heightEdit.setText(user.height <= 0 ? "" : Integer.toString(user.height));
        }

        EditText weightEdit = findViewById(R.id.txt_user_weight);
        if (weightEdit != null) {
            weightEdit.setText(user.weight <= 0 ? "" : Integer.toString(user.weight));
        }

        // Once agreed, the agreement box is locked and grayed.
        agreementCheck.setChecked(user.agreed);
        if (user.agreed) {
            agreementCheck.setEnabled(false);
            agreementCheck.setTextColor(Color.GRAY);
        } else {
            agreementCheck.setEnabled(true);
            agreementCheck.setTextColor(Color.BLACK);
        }

        setAvatar(findViewById(R.id.user_profile_image), user);
        setAvatar(findViewById(R.id.imgTitleUser), user);
    }

    /**
     * Validates the form field by field and writes each valid value to target as it goes; the
     * first invalid field shows an alert and returns false, with earlier fields already written. A
     * blank or unparsable height parses to -1 and is rejected, as is a birthday after the current
     * time.
     */
    private boolean saveUserForm(UserProfile target) {
        if (target == null) {
            return false;
        }

        EditText textEdit = findViewById(R.id.txt_user_name);
        if (textEdit != null) {
            String userName = textEdit.getText().toString();
            if (CommonUtils.isEmpty(userName)) {
                CommonUtils.showAlertDialog(appContext,
                        R.string.user_profile_error,
                        R.string.user_profile_error_username_blank);
                return false;
            }
            target.username = userName;
        }

        int sex = 0;
        RadioButton radioButton = findViewById(R.id.btn_user_male);
        if (radioButton != null && radioButton.isChecked()) {
            sex = 1;
        }

        radioButton = findViewById(R.id.btn_user_female);
        if (radioButton != null && radioButton.isChecked()) {
            sex = 2;
        }

        if (sex == 0) {
            CommonUtils.showAlertDialog(appContext,
                R.string.user_profile_error,
                R.string.user_profile_error_sex);
            return false;
        } else {
            target.sex = sex;
        }

        if (birthdayMillis > System.currentTimeMillis()) {
            CommonUtils.showAlertDialog(appContext,
                R.string.user_profile_error,
                R.string.user_profile_error_birthday);
            return false;
        }
        target.timestamp = birthdayMillis;

        textEdit = findViewById(R.id.txt_user_height);
        if (textEdit != null) {
            String text = textEdit.getText().toString();
            int value = CommonUtils.parseIntOrDefault(text, -1);
            if (value <= 0) {
                CommonUtils.showAlertDialog(appContext,
                    R.string.user_profile_error,
                    R.string.user_profile_error_height);
                return false;
            }
            target.height = value;
        }

        textEdit = findViewById(R.id.txt_user_weight);
        if (textEdit != null) {
            String txt = textEdit.getText().toString();
            int val = CommonUtils.parseIntOrDefault(txt, -1);
            if (val <= 0) {
                CommonUtils.showAlertDialog(appContext,
                    R.string.user_profile_error,
                    R.string.user_profile_error_weight);
                return false;
            }
            target.weight = val;
        }

        return true;
    }

    /**
     * A user who has not agreed sees the agreement page first, otherwise the profile form; the
     * page is pushed so back returns here.
     */
    private void selectUser(int viewId) {
        profileUser = bleManager.findUserProfile(userIdForView(viewId));
        if (profileUser != null) {
            int pageId = profileUser.agreed ? R.id.userProfilePage : R.id.agreementPage;
            showPage(pageId, true);
        }
    }

    /**
     * Second avatar maps to 2, guest to 3, and the first avatar or any other id to 1.
     */
    private int userIdForView(int viewId) {
        switch (viewId) {
            case R.id.imgUserB:
                return 2;
            case R.id.imgUserGuest:
                return 3;
            case R.id.imgUserA:
            default:
                return 1;
        }
    }

    /**
     * Changes the current user and remembers it; records are reloaded by the profile-image tap,
     * not here.
     */
    private void switchUser(int viewId) {
        currentUser = bleManager.findUserProfile(userIdForView(viewId));
        if (currentUser != null) {
            bleManager.saveLastUserId(currentUser.userId);
            refreshUserViews();
        }
    }

    public void commonOnClick(View v) {
        int viewId = v.getId();
        int nextId;
        switch(viewId) {

            case R.id.btn_measure:
                navigateTo(R.id.measurePage);
                break;

            case R.id.btn_measure_mail:
                CommonUtils.logDebug(TAG, "click send measure mail.");
                sendMeasureMail();
                break;

            case R.id.img_trend_mail:
                CommonUtils.logDebug(TAG, "click send trend mail.");
                sendTrendMail();
                break;

            case R.id.btn_user:
                navigateTo(R.id.userPage);
                break;

            // The profile list is saved and the page left only when the form passes validation.
            case R.id.btn_user_save:
                if (profileUser != null && saveUserForm(profileUser)) {
                    bleManager.saveUserProfiles();
                    goBack();
                }
                break;

            case R.id.setting_back:
                goBack();
                break;

            case R.id.btn_about_us:
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.offical_url)));
                startActivity(marketIntent);
                break;

            case R.id.imgUserA:
            case R.id.imgUserB:
            case R.id.imgUserGuest:
                switchUser(viewId);
                break;

            // No action for the title avatar.
            case R.id.imgTitleUser:
                break;

            case R.id.btn_view_all:
                showAllRecords();
                break;

            // The explanation toast appears only for a shown report whose flag is exactly 1.
            case R.id.img_irregular_heart_beat:
            case R.id.txt_irregular_heart_beat:
                if (bleManager.shownReport != null && bleManager.shownReport.measurement.minCount == 1) {
                    showSmallToast(getString(R.string.measure_irregular_err_msg));
                }
                break;

            case R.id.img_body_motion:
            case R.id.txt_body_motion:
                if (bleManager.shownReport != null && bleManager.shownReport.measurement.maxCount == 1) {
                    showSmallToast(getString(R.string.measure_body_motion_err_msg));
                }
                break;

            case R.id.img_cuff_tie:
            case R.id.txt_cuff_tie:
                if (bleManager.shownReport != null && bleManager.shownReport.measurement.risingCount == 1) {
                    showSmallToast(getString(R.string.measure_cuff_tie_err_msg));
                }
                break;

            case R.id.btn_trends:
                navigateTo(R.id.trendPage);
                break;

            case R.id.btn_history:
                navigateTo(R.id.historyPage);
                break;

            case R.id.btn_user_delete:
                if (profileUser != null) {
                    CommonUtils.showConfirmDialog(appContext,
                        R.string.user_profile_delete_title,
                        R.string.user_profile_delete_warn,
                        createDeleteUserTask(), null);
                }
                break;

            // Clears measureFailed so an earlier failure does not end the next chart loop at once.
            // While measuring, the button stops scanning and re-enables navigation.
            case R.id.imgStartMeasure:
                bleManager.measureFailed = false;
                BleDevice device = bleManager.getLinkedDevice();
                if (measuring) {
                    clearSystemMessage();
                    CommonUtils.logDebug(TAG, "Manual Stop Scan BLE!");
                    toggleScan(false);
                    setButtonsEnabled(false);
                } else {
                    // Location permission is required; the request uses code 8193, and denying it
                    // closes the screen.
                    boolean locationEnabled = requestPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            8193);
                    if (!locationEnabled) {
                        break;
                    }

                    // An already linked device is reused without date and time frames and the bind
                    // is sent at once; otherwise a scan starts.
                    if (device != null && device.linked) {
                        onBleConnected(false);
                        startBleMeasure();
                    } else {
                        sendBleMessageById(R.string.measure_bt_search, true);
                        toggleScan(true);
                    }

                    setButtonsEnabled(true);

                }
                break;

            case R.id.txt_risk_index_detail:
                // The detail page reads the shown report through pendingReport.
                pendingReport = bleManager.shownReport;
                nextId = R.id.riskIndexPage;
                showPage(nextId, true);
                break;

            case R.id.txt_user_birthday:
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(birthdayMillis));

                DatePickerDialog dialog = new DatePickerDialog(this,
                        3, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The picker's month is 0-based, hence month + 1 for dateToMillis.
                        birthdayMillis = CommonUtils.dateToMillis(year, month + 1, dayOfMonth);
                        EditText field = findViewById(R.id.txt_user_birthday);
                        String text = CommonUtils.formatDate(new Date(birthdayMillis));
                        field.setText(text);
                    }
                }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;

            // Remembers the current user and reloads history only when it differs from the last
            // loaded one: with dbUserId 0 and user 1 the first tap reloads and a second tap does
            // not. A non-guest user with an incomplete profile goes to the agreement or profile
            // page, anyone else to the measure page.
            case R.id.profile_image:
                if (currentUser != null) {
                    bleManager.saveLastUserId(currentUser.userId);
                    CommonUtils.logDebug(TAG, "Start User ID:" + currentUser.userId +
                        ", DB ID:" + dbUserId);

                    if (dbUserId != currentUser.userId) {
                        dbUserId = currentUser.userId;
                        reloadRecords();
                    }
                }

                if (currentUser != null) {
                    CommonUtils.logDebug(TAG, "User: " + currentUser.describe());
                    if (currentUser.userId != 3 && !currentUser.isComplete()) {
                        profileUser = currentUser;
                        nextId = currentUser.agreed ? R.id.userProfilePage : R.id.agreementPage;
                        showPage(nextId, true);
                    } else {
                        navigateTo(R.id.measurePage);
                    }
                }
                break;

            case R.id.imgCamera:
                openCamera();

                break;

            case R.id.imgPhotoGallery:
                openGallery();
                break;
        }
    }

    /**
     * Setting the adapter again makes the pager rebuild its pages each time the risk page is
     * selected.
     */
    private void updatePagerAdapter() {
        if (slidePager != null) {
            slidePager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Next replay batch in 30 ms.
     */
    private void scheduleWaveTask() {
        uiHandler.postDelayed(waveTask, 30);
    }

    /**
     * Start and stop are both posted with the same 50 ms delay, so they run in the order they were
     * requested.
     */
    private void showLoading() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                measureLoading.start();
            }
        }, 50);
    }

    private void hideLoading() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                measureLoading.stop();
            }
        }, 50);
    }

    /**
     * 8193 (location) closes the screen when denied; 8195 and 8197 only log a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String msg;
        switch(requestCode) {
            case 8195:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    msg = "Grant ANSWER_PHONE_CALL.";
                    CommonUtils.logDebug(TAG, msg);
                }
                break;

            case 8193:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;

            case 8197:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    msg = "Grant WRITE_EXTERNAL_STORAGE.";
                    CommonUtils.logDebug(TAG, msg);
                }

                break;
        }
    }

    /**
     * Pager for the risk-index page: 20 RiskIndexFragment2 pages, each given its index, created
     * once with the adapter; getCount returns the same 20.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);

            CommonUtils.logDebug(TAG, "+++ Create cache ScreenSlidePageFragments! +++");
            for (int ix = 0; ix < 20; ix ++) {
                fragments.add(new RiskIndexFragment2(ix));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return 20;
        }
    }

    /**
     * Looks up views and sets up the agreement WebView, record list, calendar listeners and pager.
     * It must run after setContentView and before any method here that touches these fields.
     */
    public void initViews() {
        logoView = findViewById(R.id.imgLogo);
        logoView.setVisibility(View.GONE);
        logoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        pageTitleText = findViewById(R.id.page_title_text);
        mainControlLayout = findViewById(R.id.page_main_control);
        titleLayout = findViewById(R.id.page_title);
        titleLayout.setVisibility(View.GONE);

        systemMsgText = findViewById(R.id.txtSystemMsg);

        settingBackIcon = findViewById(R.id.setting_back);

        measureSnapLayout = findViewById(R.id.measureSnapLayout);
        measureInfoLayout = findViewById(R.id.measureInfoLayout);

        measureResultLayout = findViewById(R.id.measureResultLayout);

        measureTimeText = findViewById(R.id.txtMeasureDatetime);
        systolicText = findViewById(R.id.txtSystolic);
        diastolicText = findViewById(R.id.txtDiastolic);
        pulseRateText = findViewById(R.id.txtPulseRate);
        welcomeText = findViewById(R.id.txtMeasureWelcome);

        pulseChart = findViewById(R.id.pulseChart);
        waveChart = findViewById(R.id.waveChart);
        scatterChart = findViewById(R.id.scatterChart);
        trendChart = findViewById(R.id.trendChart);

        agreementCheck = findViewById(R.id.chk_user_agreement);

        agreementWeb = findViewById(R.id.web_agreement);
        agreementWeb.setWebViewClient(new WebViewClient());

        // The agreement page reports through alert(): "AGREE" marks profileUser as agreed, and any
        // alert then shows the profile page. Returning true after confirm() means no system dialog
        // is shown and the page script continues.
        agreementWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                CommonUtils.logDebug(TAG, "Got alert:" + message);
                if ("AGREE".equals(message)) {
                    CommonUtils.logDebug(TAG, "Got AGREE alert.");
                    if (profileUser != null) {
                        profileUser.agreed = true;
                    }
                }

                navigateTo(R.id.userProfilePage);

                result.confirm();
                return true;
            }
        });

        // The agreement page reports consent through a JavaScript alert
        agreementWeb.getSettings().setJavaScriptEnabled(true);
        agreementWeb.loadUrl(loadAsset("agreement"));

        pressureBarLayout = findViewById(R.id.pressureBarLayout);

        measurePressureText = findViewById(R.id.txt_measure_pressure);
        pressureBar = findViewById(R.id.pressure_bar);

        // The adapter is bound to the recordList instance that is later mutated in place.
        recordAdapter = new RecordListAdapter(this, recordList);
        recordListView = findViewById(R.id.record_list_view);
        recordListView.setAdapter(recordAdapter);
        recordListView.setFastScrollEnabled(true);

        calendarView = findViewById(R.id.calendarView);
        yearText = findViewById(R.id.txt_year);
        monthText = findViewById(R.id.txt_month);

        riskDetailText = findViewById(R.id.txt_risk_index_detail);

        waitRiskText = findViewById(R.id.txt_wait_risk_index);
        waitRiskLoading = findViewById(R.id.rotate_wait_risk);

        irregularIcon = findViewById(R.id.img_irregular_heart_beat);
        bodyMotionIcon = findViewById(R.id.img_body_motion);
        cuffTieIcon = findViewById(R.id.img_cuff_tie);
        irregularText = findViewById(R.id.txt_irregular_heart_beat);
        bodyMotionText = findViewById(R.id.txt_body_motion);
        cuffTieText = findViewById(R.id.txt_cuff_tie);

        viewAllButton = findViewById(R.id.btn_view_all);
        measureMailButton = findViewById(R.id.btn_measure_mail);

        // A month change queries that month's records; the spinner is shown only when the history
        // page is current.
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                boolean showDialog = false;
                if (currentPage != null) {
                    if (currentPage.getId() == R.id.historyPage) {
                        showDialog = true;
                    }
                }

                loadMonth(year, month, showDialog);
            }
        });

        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {
            }

            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isLongClick) {
                // Only a long press scrolls the list to the chosen day.
                if (isLongClick) {
                    scrollToDate(calendar);
                }
            }
        });

        slidePager = findViewById(R.id.slide_pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        slidePager.setAdapter(pagerAdapter);
    }

    /**
     * Shows pageId and hides every other page in one transaction, pushing the current page when
     * forward is true, then runs onPageSelected. commit() schedules the transaction rather than
     * applying it at once.
     */
    public void showPage(int pageId, boolean forward) {

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (currentPage != null) {
            if (pageId == currentPage.getId()) {
                // Reselecting the measure page drops pendingReport and shows the page's idle state
                // again; reselecting any other page does nothing.
                if (pageId == R.id.measurePage) {
                    pendingReport = null;
                    systemMsgText.setVisibility(View.VISIBLE);

                    onPageSelected(pageId);
                }
                return;
            }

            onPageDeselected(currentPage.getId());
            if (forward) {
                backStack.push(currentPage);
                settingBackIcon.setVisibility(View.VISIBLE);
            }
        }

        for (Fragment page : pageFragments) {
            if (page == null) {
                continue;
            }

            if (page.getId() == pageId) {
                currentPage = page;
                // The shown page's view gets the gradient background each time it is shown.
                applyButtonBackground(page.getView());
                fragmentTransaction.show(page);
            } else {
                fragmentTransaction.hide(page);
            }
        }

        fragmentTransaction.commit();

        onPageSelected(pageId);
    }

    private void onPageDeselected(int pageId) {

    }

    /**
     * Adjusts the title, main controls and page content after a page is shown. Leaving the history
     * page while a query is pending stops its spinner, and showing it starts the spinner again.
     */
    private void onPageSelected(int pageId) {
        if (pageId != R.id.historyPage && calendarPending) {
            hideLoading();
        }

        switch (pageId) {
            case R.id.measurePage:
                titleLayout.setVisibility(View.VISIBLE);
                pageTitleText.setText(getStringTrimmed(R.string.main_ctrl_measure));
                clearSystemMessage();

                // When opened from another page, i.e. with a non-empty back stack, the measure
                // page hides the main controls.
                if (backStack.size() > 0) {
                    mainControlLayout.setVisibility(View.GONE);
                } else {
                    mainControlLayout.setVisibility(View.VISIBLE);
                }

                // A pending report is shown as a result; otherwise the idle start screen appears
                // and the current recorder becomes the shown report.
                if (pendingReport != null) {
                    systemMsgText.setVisibility(View.GONE);
                    startMeasureButton.setVisibility(View.GONE);
                    welcomeText.setVisibility(View.GONE);

                    showMeasureResult(pendingReport);
                    // shownReport is the report that mail, the detail page and the flag toasts
                    // read.
                    bleManager.shownReport = pendingReport;
                    pendingReport = null;
                }
                else {
                    systemMsgText.setVisibility(View.VISIBLE);
                    requestStoragePermission(this);

                    measureResultLayout.setVisibility(View.INVISIBLE);
                    startMeasureButton.setVisibility(View.VISIBLE);
                    welcomeText.setVisibility(View.VISIBLE);

                    bleManager.shownReport = lastReport;
                }

                break;
            case R.id.trendPage:
                pageTitleText.setText(getStringTrimmed(R.string.main_ctrl_trend));
                mainControlLayout.setVisibility(View.VISIBLE);
                // In debug mode the trend charts are also saved as images.
                if (BleManager.debugMode) {
                    saveTrendCharts();
                }

                break;

            case R.id.userPage:
                titleLayout.setVisibility(View.GONE);
                mainControlLayout.setVisibility(View.GONE);
                refreshUserViews();

                break;

            case R.id.historyPage:
                pageTitleText.setText(getStringTrimmed(R.string.main_ctrl_history));
                mainControlLayout.setVisibility(View.VISIBLE);
                if (calendarPending) {
                    showLoading();
                }

                break;

            case R.id.riskIndexPage:
                pageTitleText.setText(getStringTrimmed(R.string.risk_health_index));
                mainControlLayout.setVisibility(View.GONE);
                updatePagerAdapter();

                break;

            case R.id.userProfilePage:
                titleLayout.setVisibility(View.VISIBLE);
                pageTitleText.setText(getStringTrimmed(R.string.main_ctrl_user_profile));

                // The form is filled from profileUser, the user being edited, not from
                // currentUser.
                UserProfile currentProfile = profileUser;
                if (currentProfile != null) {
                    fillUserForm(currentProfile);
                }

                break;
        }
    }

}
