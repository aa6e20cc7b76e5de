/*
 * Exercises the history, trend, risk-index and mail features of the started app, using reports
 * written straight into the database. Helpers build PulseRecorder reports from fixed wave packets,
 * clear user 1's rows, open history and wait for its month query, and read private fields of views
 * and charts by reflection so chart data, calendar marks and score circles can be compared as
 * strings. Each test seeds its data, drives the UI with clicks or synthetic touches while idling
 * the main looper, then checks lists, charts, pager pages, toasts or the chooser intent.
 */
package com.velvetia.goodhealthbpm;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.velvetia.ble.BleManager;
import com.velvetia.ble.PulseRecorder;
import com.velvetia.db.BpmRecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-10 from the started app, fed with reports saved through BpmRecordDao.insert. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h560dp")
public class HistoryTrendRiskMailTest {
    /**
     * Minute precision is enough because at() always returns a time on a whole minute.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Prefix of every attachment URI expected in the send intent; sent() appends the file name.
     */
    private static final String PROVIDER = "content://com.velvetia.goodhealthbpm.easyphotopicker.fileprovider/external/Download/";

    /** 09:00 on a day of this month, or of an earlier one. */
    private static long at(int monthsBack, int day) {
        Calendar c = Calendar.getInstance();
        // Stepping the month back first lets Calendar carry the year, so monthsBack 1 in January
        // gives December of the year before.
        c.add(Calendar.MONTH, -monthsBack);
        // Sets every field so the clock reads 09:00:00 in that year and month; a day the month
        // lacks would roll into the next month, as Calendar is lenient by default.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, 9, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** User 1's report: wave frames of pressure 150 down to 120 and pulse 500..523. */
    private static PulseRecorder report(long time, int sys, int dia) {
        PulseRecorder r = new PulseRecorder();
        for (int seq = 0; seq < 4; seq++) {
            // Each 17-byte packet holds three zero bytes, seq, a pressure byte of 150 - seq * 10
            // (150, 140, 130, 120), then six big-endian shorts; ByteBuffer.allocate zero-fills and
            // writes big-endian by default.
            ByteBuffer b = ByteBuffer.allocate(17).put(new byte[] {0, 0, 0, (byte) seq, (byte) (150 - seq * 10)});
            for (int i = 0; i < 6; i++) {
                // Samples run 500 + seq * 6 + i, so the four packets give 24 consecutive values;
                // seq 3, i 5 gives the last, 523.
                b.putShort((short) (500 + seq * 6 + i));
            }
            r.processPacket(b.array());
        }
        // Fixed averages that later show up as whole milliseconds, e.g. 833.3 as RR 833 ms and
        // 111.1 as SR 111 ms.
        r.setAvgPulse(833.3);
        r.setAvgSpeed(333.3);
        r.setAvgTempo(222.2);
        r.setAvgInterval(111.1);
        r.setUserIdAndTimestamp(1, time);
        r.setSystolic(sys);
        r.setDiastolic(dia);
        r.setPulseRate(70);
        // Extremes matching the 24 pulse samples, 500 to 523.
        r.measurement.maxValue = 523;
        r.measurement.minValue = 500;
        return r;
    }

    /** Scores A 16, B 11, C 24, total 106; irregular beat flagged, motion 2 is no flag. */
    private static PulseRecorder scored() {
        PulseRecorder r = report(at(0, 2), 150, 85);
        // These counts drive the scores the risk and mail checks expect; 170 here is the HEI value
        // they read back.
        r.measurement.minCount = 1;
        r.measurement.maxCount = 2;
        r.measurement.sumValue = 2;
        r.measurement.averageValue = 1;
        r.measurement.fallingCount = 1;
        r.measurement.firstIndex = 170;
        return r;
    }

    private static BpmRecordDao freshDao() {
        BpmRecordDao dao = new BpmRecordDao(RuntimeEnvironment.getApplication());
        // Removing user 1's rows first leaves only this test's reports in the month lists.
        dao.deleteUser(1);
        return dao;
    }

    /** Starts the app; user 1 is named Ann. */
    private static MainActivity start() throws Exception {
        // No FileProvider roots are cached from an earlier test's sandbox folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        MainActivity a = StartApp.launch();
        // Named on the profile BleManager already holds, so the mails' user line reads Ann.
        BleManager.getInstance().findUserProfile(1).username = "Ann";
        return a;
    }

    private static MainActivity openHistory() throws Exception {
        MainActivity a = start();
        // History is reached through the profile image; awaitMonth then waits until the list has
        // been filled.
        a.findViewById(R.id.profile_image).performClick();
        click(a, R.id.btn_history);
        awaitMonth(a);
        return a;
    }

    /** Waits for the month query's reply, which shows the calendar again. */
    private static void awaitMonth(MainActivity a) throws Exception {
        View calendar = a.findViewById(R.id.calendarView);
        // Polls up to 200 times, each a 10 ms real sleep for the database thread plus 10 ms of
        // main-looper time for its reply, about two seconds in all.
        for (int i = 0; i < 200 && calendar.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // A further 100 ms runs whatever the reply posted after showing the calendar, such as the
        // rows and day marks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Fails here if the reply never came within the polling window.
        assertEquals(View.VISIBLE, calendar.getVisibility());
    }

    private static void tapRow(MainActivity a, int ix) {
        ((ViewGroup) ((ListView) a.findViewById(R.id.record_list_view)).getChildAt(ix)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * With freshDao the stored report is the month's only one, so it is always row 0.
     */
    private static MainActivity showStored(PulseRecorder r) throws Exception {
        freshDao().insert(r);
        MainActivity a = openHistory();
        tapRow(a, 0);
        return a;
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A private field of the app or of a stand-in. */
    private static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class and returns the first declared field of that name, so a
        // subclass field hides a superclass one; a name found nowhere reaches a null class after
        // Object and throws NullPointerException.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
            }
        }
    }

    /** A view of a row, page or toast, or of the activity. */
    private static View find(Object root, int id) {
        // Any root that is not a View is cast to MainActivity, so another type fails with
        // ClassCastException.
        return root instanceof View ? ((View) root).findViewById(id) : ((MainActivity) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // Compares the resource id the shadow recorded when the drawable was created, not its
        // pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** "label:x/y,...;" per data set. */
    private static String plot(Object data) {
        StringBuilder sb = new StringBuilder();
        for (DataSet set : ((ChartData<?>) data).getDataSets()) {
            sb.append(set.getLabel()).append(':');
            for (Entry e : set.getEntries()) {
                // X and Y are cast to int, so 60.5 prints as 60; an unlabelled set prints an empty
                // name, as in the scatter string ":120/210,...".
                sb.append((int) e.getX()).append('/').append((int) e.getY()).append(',');
            }
            sb.append(';');
        }
        return sb.toString();
    }

    private static void touch(View v, int action, long downTime, int after, float x, float y) {
        // Every event of one gesture shares downTime, and after offsets its event time, e.g. 1000
        // ms for the long press.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, x, y, 0));
    }

    private static View page(MainActivity a, int index) {
        CustomViewPager pager = a.findViewById(R.id.slide_pager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** "title #colour" of a score circle, then the value under it. */
    private static String score(View page, int circle, int value) throws Exception {
        View c = page.findViewById(circle);
        // Reads titleText and fillPaint from the circle by reflection; a value id of 0 leaves out
        // the text under it, giving e.g. "106 #ffff0000".
        return field(c, "titleText") + " #" + Integer.toHexString(((Paint) field(c, "fillPaint")).getColor())
            + (value == 0 ? "" : " " + text(page, value));
    }

    /** The ACTION_SEND_MULTIPLE offered in a chooser, with these Downloads files attached. */
    private static Intent sent(MainActivity a, String... files) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        StringBuilder uris = new StringBuilder();
        for (String name : files) {
            // Each file must exist and be non-empty in the public Download folder, so the image
            // was written, not only named.
            assertTrue(name, new File(Environment.getExternalStoragePublicDirectory("Download"), name).length() > 0);
            uris.append(uris.length() == 0 ? "" : ", ").append(PROVIDER).append(name);
        }
        // The stream list's toString must match the URIs in the given order, so an extra, missing
        // or reordered attachment fails.
        assertEquals("[" + uris + "]", send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
        return send;
    }

    @Test
    public void historyListsTheMonthMarksItsDaysAndScrollsToALongPressedDay() throws Exception {
        BpmRecordDao dao = freshDao();
        // Day, systolic and diastolic per report; inserted from the last day back, so the rows'
        // day order below comes from the app, not from insertion order.
        int[][] days = {{1, 120, 80}, {2, 150, 85}, {3, 140, 80}, {4, 139, 80}, {5, 120, 80}};
        for (int ix = days.length - 1; ix >= 0; ix--) {
            PulseRecorder r = report(at(0, days[ix][0]), days[ix][1], days[ix][2]);
            // Only the day-2 report gets a falling count, and only its row is expected to carry
            // the warning icon.
            r.measurement.fallingCount = ix == 1 ? 1 : 0;
            dao.insert(r);
        }
        // A report a month back, which must be neither listed nor marked in this month.
        dao.insert(report(at(1, 10), 118, 78));
        MainActivity a = openHistory();

        Calendar now = Calendar.getInstance();
        // The month title comes from the app's month array, indexed by the current month.
        assertEquals(a.getResources().getStringArray(R.array.feliz_month_string_array)[now.get(Calendar.MONTH)],
            text(a, R.id.txt_month));
        ListView list = a.findViewById(R.id.record_list_view);
        // Five rows: last month's report is left out.
        assertEquals(days.length, list.getAdapter().getCount());
        for (int ix = 0; ix < days.length; ix++) {
            View row = list.getAdapter().getView(ix, null, list);
            assertEquals(TIME.format(new Date(at(0, days[ix][0]))) + " " + days[ix][1] + "/" + days[ix][2] + "/70",
                text(row, R.id.txt_rec_time) + " " + text(row, R.id.txt_rec_systolic) + "/"
                    + text(row, R.id.txt_rec_diastolic) + "/" + text(row, R.id.txt_rec_heart_rate));
            // Day 2 scores 79, over 60; the others 40 to 44.
            assertEquals(ix == 1 ? R.mipmap.ic_rec_warnning : R.mipmap.ic_rec_ok, icon(row, R.id.img_rec_status));
        }

        View calendar = a.findViewById(R.id.calendarView);
        // schemes is the calendar's private list of marked days, one per day holding a report.
        List<?> marks = (List<?>) field(calendar, "schemes");
        assertEquals(days.length, marks.size());
        for (Object mark : marks) {
            int day = ((com.haibin.calendarview.Calendar) mark).getDay();
            // A gap of 60 or more (150/85, 140/80) makes the day red; 139/80 does not.
            assertEquals("day " + day, day == 2 || day == 3 ? 0xFFFF0000 : -1666760, field(mark, "schemeColor"));
        }

        // Before the long press the fifth row, position 4, lies below the visible part of the
        // list.
        assertTrue(list.getLastVisiblePosition() < 4);
        now.set(Calendar.DAY_OF_MONTH, 1);
        // Grid cell of day 5: the weekday offset of the 1st from the first day of the week, plus 5
        // - 1; e.g. the 1st on a Wednesday with Sunday first gives (4 - 1 + 7) % 7 = 3, so cell 7,
        // row 1, column 0.
        int cell = (now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7 + 5 - 1;
        // Centre of that cell, taking the calendar as seven equal columns and six equal rows.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7f;
        float y = (cell / 7 + 0.5f) * calendar.getHeight() / 6f;
        long t = SystemClock.uptimeMillis();
        // Down, a second of looper time, then up at the same point makes a long press, not a tap.
        touch(calendar, MotionEvent.ACTION_DOWN, t, 0, x, y);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        touch(calendar, MotionEvent.ACTION_UP, t, 1000, x, y);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The list has scrolled so that row 4, day 5, is in view.
        assertTrue(list.getFirstVisiblePosition() <= 4 && list.getLastVisiblePosition() >= 4);
    }

    @Test
    public void historySwipeReloadsTheOtherMonthWhoseRowShowsTheStoredReport() throws Exception {
        BpmRecordDao dao = freshDao();
        // This month's report and last month's differ in value, so the row shown after the swipe
        // can only be last month's.
        dao.insert(report(at(0, 2), 120, 80));
        dao.insert(report(at(1, 10), 150, 85));
        MainActivity a = openHistory();
        ListView list = a.findViewById(R.id.record_list_view);
        assertEquals(1, list.getAdapter().getCount());

        // dbThread is the activity's private database thread; pausing its looper holds back the
        // month query so the loading state can be seen.
        HandlerThread db = (HandlerThread) field(a, "dbThread");
        shadowOf(db.getLooper()).pause();
        View calendar = a.findViewById(R.id.calendarView);
        long t = SystemClock.uptimeMillis();
        // A 280 px rightward drag within 20 ms swipes the calendar to the previous month.
        touch(calendar, MotionEvent.ACTION_DOWN, t, 0, 20, 50);
        touch(calendar, MotionEvent.ACTION_MOVE, t, 10, 150, 50);
        touch(calendar, MotionEvent.ACTION_UP, t, 20, 300, 50);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View spinner = a.findViewById(R.id.rotateloading);
        // While the query is held the spinner shows and the old month's row is already gone.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        // Releasing the looper lets the query answer; the spinner then hides and last month's
        // single row appears.
        shadowOf(db.getLooper()).unPause();
        awaitMonth(a);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        tapRow(a, 0);
        assertTrue(a.findViewById(R.id.measureInfoLayout).isShown());
        assertEquals(TIME.format(new Date(at(1, 10))) + " 150/85/70", text(a, R.id.txtMeasureDatetime) + " "
            + text(a, R.id.txtSystolic) + "/" + text(a, R.id.txtDiastolic) + "/" + text(a, R.id.txtPulseRate));
        // The wave from the saved blob, after the chart's (0, 0) start point.
        String wave = plot(field(a.findViewById(R.id.waveChart), "data"));
        // Pressure starts at 150, reaches 140 at x 6, the second packet's first sample, and 120 at
        // x 23; pulse holds the samples 500 to 523 at x 0 to 23.
        assertTrue(wave, wave.matches("Pressure:0/0,0/150,.*,6/140,.*,23/120,;Pulse:0/0,0/500,1/501,.*,23/523,;"));
        // Each set has a start point plus 24 samples, 25 entries, so 50 commas split the string
        // into 51 pieces, the last being ";".
        assertEquals(2 * 25 + 1, wave.split(",").length);
    }

    @Test
    public void trendChartsPlotTheCurrentUsersRecords() throws Exception {
        BleManager manager = BleManager.getInstance();
        // Clears user 1's trend list first so only the readings added here count.
        manager.getTrendRecords(1).clear();
        for (int ix = 0; ix < 74; ix++) {
            // Systolic runs 100 to 173 and diastolic rises every second reading, e.g. ix 73 gives
            // 173/96.
            manager.addTrendRecord(1, 100 + ix, 60 + ix / 2);
        }
        manager.addTrendRecord(1, 230, 130);
        // User 2's reading must not appear; the counts below hold only user 1's 75.
        manager.addTrendRecord(2, 90, 50);
        MainActivity a = StartApp.launch();
        click(a, R.id.btn_trends);
        assertTrue(a.findViewById(R.id.trendPage).isShown());

        CombinedData map = (CombinedData) field(a.findViewById(R.id.scatterChart), "data");
        String points = plot(map.getScatterData());
        // User 1's 75, newest first: diastolic across, systolic up, held inside the map (120, 210).
        assertTrue(points, points.startsWith(":120/210,96/173,96/172,95/171,"));
        // The oldest readings close the list as 60/101 and 60/100; 75 points plus the trailing ";"
        // make 76 pieces.
        assertTrue(points, points.endsWith(",60/101,60/100,;") && points.split(",").length == 76);
        View trend = a.findViewById(R.id.trendChart);
        String lines = plot(field(trend, "data"));
        // The trend runs oldest first on x 0 to 74, unlike the newest-first map.
        assertTrue(lines, lines.startsWith("Systolic:0/100,1/101,"));
        // Pulse pressure is systolic minus diastolic, 100 - 60 = 40 and 102 - 61 = 41; the set
        // before it ends with the last diastolic, 130.
        assertTrue(lines, lines.contains(",74/130,;Pulse pressure:0/40,1/41,2/41,"));
        // Its last points are 173 - 96 = 77 and 230 - 130 = 100, so the trend is not held inside
        // bounds as the map is.
        assertTrue(lines, lines.endsWith(",73/77,74/100,;"));
        // visibleXRange 60 and viewX 15 show x 15 to 75, keeping the newest point, 74, in view.
        assertEquals("60.0 15.0", field(trend, "visibleXRange") + " " + field(trend, "viewX"));
    }

    @Test
    public void riskIndexPagerShowsEachScoreAndMovesBetweenPages() throws Exception {
        MainActivity a = showStored(scored());
        click(a, R.id.txt_risk_index_detail);
        CustomViewPager pager = a.findViewById(R.id.slide_pager);
        // A bare down event; onTouchEvent's result tells whether the pager accepts swipes.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertEquals("106 #ffff0000", score(page(a, 0), R.id.txt_risk_index_number, 0));
        // With a scored report shown, the pager takes touches.
        assertTrue(pager.onTouchEvent(down));

        // The clicks walk the pager: detail to 1, the blood circle to 2, forward to 3, the SR
        // circle to 14, its title back to 3, forward to 4.
        page(a, 0).findViewById(R.id.txt_detail).performClick();
        assertEquals("16 #ffdca31b", score(page(a, 1), R.id.txt_risk_blood_number, 0));
        assertEquals("24 #ffdd891b", score(page(a, 1), R.id.txt_risk_freq_number, 0));
        page(a, 1).findViewById(R.id.txt_risk_blood_number).performClick();
        // The diastolic circle shows index 3 over the stored 85 mmHg.
        assertEquals("3 #ff8ce01b 85 mmHg", score(page(a, 2), R.id.txt_rbn_dia, R.id.txt_measure_dia));
        page(a, 2).findViewById(R.id.img_forward_2).performClick();
        page(a, 3).findViewById(R.id.txt_rbn_sr).performClick();
        // SR index 4 over 111 ms, the 111.1 that report() sets as avgInterval.
        assertEquals("4 #ffb3e01b 111 ms", score(page(a, 14), R.id.txt_rbn_sr, R.id.txt_measure_sr));
        page(a, 14).findViewById(R.id.txt_title_b14).performClick();
        page(a, 3).findViewById(R.id.img_forward_3).performClick();
        assertEquals(4, pager.getCurrentItem());
        // Page 4's AF circle shows 10, with 1 as its measured value and 170 as HEI.
        assertEquals("10 #ffde1b1b 1 170", score(page(a, 4), R.id.txt_rbn_af, R.id.txt_measure_af)
            + " " + text(page(a, 4), R.id.txt_measure_hei));

        // Measure tapped again drops the shown report for the live recorder, none yet: no score.
        click(a, R.id.setting_back);
        click(a, R.id.btn_measure);
        click(a, R.id.txt_risk_index_detail);
        assertEquals("", field(page(a, 0).findViewById(R.id.txt_risk_index_number), "titleText"));
        // Without a score the pager refuses the touch, so swiping is off.
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void riskIndexPagesComeBackWithTheirOwnContentAfterTheProcessEnded() throws Exception {
        MainActivity a = showStored(scored());
        click(a, R.id.txt_risk_index_detail);
        page(a, 0).findViewById(R.id.txt_detail).performClick();
        page(a, 1).findViewById(R.id.txt_risk_freq_number).performClick();
        Bundle state = new Bundle();
        // Saves state as the system does before ending the process, with the pager on page 4 after
        // the frequency circle click.
        new Instrumentation().callActivityOnSaveInstanceState(a, state);
        // The new process has no report yet.
        BleManager.getInstance().shownReport = null;
        // Rebuilt through the whole lifecycle from the saved bundle, as a new process would be.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(state).start()
            .restoreInstanceState(state).postCreate(state).resume().visible().get();
        CustomViewPager pager = restored.findViewById(R.id.slide_pager);
        assertEquals(4, pager.getCurrentItem());
        // The restored page 4 shows its own circles, without a score.
        View circle = ((List<Fragment>) field(pager.getAdapter(), "mFragments")).get(4).getView()
            .findViewById(R.id.txt_rbn_i1);
        // mFragments is FragmentStatePagerAdapter's private list of restored fragments; finding
        // the circle in the fifth proves page 4 came back with its own layout.
        assertNotNull(circle);
        assertEquals("", field(circle, "titleText"));
    }

    @Test
    public void viewAllFitsTheWaveAndEachFlagToastsOnlyWhenItIsOne() throws Exception {
        MainActivity a = showStored(scored());
        LineChart wave = a.findViewById(R.id.waveChart);
        // Zooms and scrolls the wave first so view all has something to undo.
        wave.setVisibleXRangeMaximum(5f);
        wave.moveViewToX(10f);
        click(a, R.id.btn_view_all);
        // View all leaves both fields at NaN in place of the 5 and 10 set above.
        assertEquals("NaN NaN", field(wave, "visibleXRange") + " " + field(wave, "viewX"));
        // The right axis must top out at 533, above the highest pulse sample, 523.
        assertEquals(533f, wave.getAxisRight().range(0f, 1f, 0f)[1], 0f);

        for (int id : new int[] {R.id.img_irregular_heart_beat, R.id.txt_irregular_heart_beat, R.id.img_body_motion,
                R.id.txt_body_motion, R.id.img_cuff_tie, R.id.txt_cuff_tie}) {
            // Counting toasts per click checks each icon and label on its own.
            int before = ShadowToast.shownToastCount();
            click(a, id);
            // Only the irregular-beat pair toasts, since scored() flags that beat; motion and cuff
            // tie show nothing.
            boolean irregular = id == R.id.img_irregular_heart_beat || id == R.id.txt_irregular_heart_beat;
            assertEquals(irregular ? 1 : 0, ShadowToast.shownToastCount() - before);
        }
        // The last toast is the irregular-beat message.
        assertEquals(a.getString(R.string.measure_irregular_err_msg),
            text(ShadowToast.getLatestToast().getView(), R.id.txtToast));
    }

    @Test
    public void measureMailAttachesTheWaveChartWithTheFilledReport() throws Exception {
        MainActivity a = showStored(scored());
        click(a, R.id.btn_measure_mail);
        // The single attachment is the wave chart image written to Downloads.
        Intent send = sent(a, "ble_bmp_chart.jpg");
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // No unfilled "<%" placeholder may remain, and the body-motion line is absent because
        // scored() sets no motion flag.
        assertFalse(body, body.contains("<%") || body.contains(a.getString(R.string.measure_body_motion_err_msg)));
        for (String line : new String[] {"User: Ann", "Time: " + TIME.format(new Date(at(0, 2))), "Risk score: 106",
                "Systolic: 150 mmHg (index 4)", "RR: 833 ms (index 1)", "AS: 333 ms (index 4)", "SR: 111 ms (index 4)",
                "I3: 1 (index 8)", "HEI: 170", "* " + a.getString(R.string.measure_irregular_err_msg)}) {
            // Each line must be followed by a carriage return and line feed, which also stops
            // "Risk score: 106" matching a longer number.
            assertTrue(line + " in " + body, body.contains(line + "\r\n"));
        }
    }

    @Test
    public void trendMailAttachesBothTrendChartsAlsoForTheUnnamedGuest() throws Exception {
        MainActivity a = start();
        click(a, R.id.btn_trends);
        click(a, R.id.img_trend_mail);
        // The two trend chart images, in this order.
        Intent send = sent(a, "ble_bmp_trend_A.jpg", "ble_bmp_trend_B.jpg");
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the first ten characters, the date, are compared, so a minute passing between mail
        // and check does not fail it.
        assertTrue(body, body.contains("\r\nUser: Ann\r\nTime: " + TIME.format(new Date()).substring(0, 10)));

        // The guest has no name; the mail is offered all the same.
        click(a, R.id.btn_user);
        click(a, R.id.imgUserGuest);
        click(a, R.id.btn_trends);
        click(a, R.id.img_trend_mail);
        // The user line is still written, with an empty name.
        assertTrue(sent(a, "ble_bmp_trend_A.jpg", "ble_bmp_trend_B.jpg").getStringExtra(Intent.EXTRA_TEXT)
            .contains("\r\nUser: \r\n"));
    }
}
