/*
 * Stand-in for the calendar view library's CalendarView: a plain view drawing one month as a
 * 7 x 6 grid of day numbers, marked days filled with their scheme colour. A horizontal swipe moves
 * to the next or previous month; a long press on a day selects it. Months are 1-based.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CalendarView extends View {

    public interface OnMonthChangeListener {
        /** The shown month changed; month is 1-based. */
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        /** A press on a cell outside the shown month; the cell holds that other month's date. */
        void onCalendarOutOfRange(Calendar calendar);

        /** A day of the shown month was tapped (isLongClick false) or long-pressed (true). */
        void onCalendarSelect(Calendar calendar, boolean isLongClick);
    }

    private static final int ROWS = 6;
    private final List<Calendar> schemes = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;
    private final int todayYear;
    private final int todayMonth;
    private final int todayDay;
    private int curYear;
    private int curMonth;
    private OnMonthChangeListener monthListener;
    private OnCalendarSelectListener selectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        todayYear = curYear = now.get(java.util.Calendar.YEAR);
        todayMonth = curMonth = now.get(java.util.Calendar.MONTH) + 1;
        todayDay = now.get(java.util.Calendar.DAY_OF_MONTH);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (Math.abs(dx) > Math.abs(dy) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || Math.abs(vx) < Math.abs(vy)
                        || Math.abs(e2.getX() - e1.getX()) < getWidth() / 8f) {
                    return false;
                }
                moveMonth(vx < 0 ? 1 : -1);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap passes false and a long press true, whereas in the library the flag tells
                // whether the day was chosen by a click (true) or by paging (false), and long
                // presses go to a separate listener.
                select(e, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                select(e, true);
            }
        });
    }

    /**
     * Returns the shown month's year, and getCurMonth the shown month, whereas the library's
     * getCurYear and getCurMonth give today's date.
     */
    public int getCurYear() {
        return curYear;
    }

    public int getCurMonth() {
        return curMonth;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthListener = listener;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    /** Marks each given day with its scheme colour; the map keys are not used. */
    public void setSchemeDate(Map<String, Calendar> dates) {
        schemes.clear();
        if (dates != null) {
            // The library looks a day up by its key matched against the cell's toString(), whereas
            // here only the values' own dates count.
            schemes.addAll(dates.values());
        }
        invalidate();
    }

    /** Clears all day marks. */
    public void clearSchemeDate() {
        schemes.clear();
        invalidate();
    }

    private void moveMonth(int step) {
        int index = curYear * 12 + curMonth - 1 + step;
        curYear = index / 12;
        curMonth = index % 12 + 1;
        invalidate();
        if (monthListener != null) {
            monthListener.onMonthChange(curYear, curMonth);
        }
    }

    /** First day of the shown month: [weekday column offset, days in month]. */
    private int[] monthLayout() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(curYear, curMonth - 1, 1);
        int offset = (c.get(java.util.Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        return new int[] {offset, c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)};
    }

    private void select(MotionEvent e, boolean longPress) {
        if (selectListener == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int col = Math.min(6, (int) (e.getX() * 7 / getWidth()));
        int row = Math.min(ROWS - 1, (int) (e.getY() * ROWS / getHeight()));
        int[] layout = monthLayout();
        int day = row * 7 + col - layout[0] + 1;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(curYear, curMonth - 1, day);
        Calendar cell = new Calendar();
        cell.setYear(c.get(java.util.Calendar.YEAR));
        cell.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        cell.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        if (day < 1 || day > layout[1]) {
            // Fires for any cell outside the shown month, blank cells included, with the date that
            // cell would hold, whereas the library calls onCalendarOutOfRange for dates beyond the
            // range set on the view.
            selectListener.onCalendarOutOfRange(cell);
            return;
        }
        for (Calendar mark : schemes) {
            if (mark.sameDay(cell.year, cell.month, cell.day)) {
                cell.setSchemeColor(mark.schemeColor);
                cell.setScheme(mark.scheme);
            }
        }
        selectListener.onCalendarSelect(cell, longPress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int rowHeight = (int) (44 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(rowHeight * ROWS, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 7f;
        float cellH = getHeight() / (float) ROWS;
        float radius = Math.min(cellW, cellH) * 0.42f;
        float textDy = -(textPaint.descent() + textPaint.ascent()) / 2;
        int[] layout = monthLayout();
        for (int day = 1; day <= layout[1]; day++) {
            int index = layout[0] + day - 1;
            float cx = (index % 7 + 0.5f) * cellW;
            float cy = (index / 7 + 0.5f) * cellH;
            boolean marked = false;
            for (Calendar mark : schemes) {
                if (mark.sameDay(curYear, curMonth, day)) {
                    markPaint.setColor(mark.schemeColor);
                    marked = true;
                }
            }
            if (marked) {
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            boolean today = curYear == todayYear && curMonth == todayMonth && day == todayDay;
            textPaint.setColor(marked ? Color.WHITE : today ? 0xFF1E88E5 : 0xFF333333);
            textPaint.setFakeBoldText(today);
            canvas.drawText(Integer.toString(day), cx, cy + textDy, textPaint);
        }
    }
}
