/*
 * Stand-in for the calendar view library's Calendar: one date cell of CalendarView with its
 * year, 1-based month, day and the scheme (mark) colour and text.
 */
package com.haibin.calendarview;

public class Calendar {
    int year;
    int month;
    int day;
    int schemeColor;
    String scheme;

    /** Year. */
    public int getYear() {
        return year;
    }

    /** Sets the year. */
    public void setYear(int year) {
        this.year = year;
    }

    /** Month, 1-based. */
    public int getMonth() {
        return month;
    }

    /** Sets the month, 1-based. */
    public void setMonth(int month) {
        this.month = month;
    }

    /** Sets the scheme text of a marked day. */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /** Day of the month. */
    public int getDay() {
        return day;
    }

    /** Sets the day of the month. */
    public void setDay(int day) {
        this.day = day;
    }

    /** Sets the scheme colour a marked day is drawn with. */
    public void setSchemeColor(int color) {
        this.schemeColor = color;
    }

    /** Local midnight of this day in milliseconds. */
    public long getTimeInMillis() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    boolean sameDay(int y, int m, int d) {
        return year == y && month == m && day == d;
    }

    @Override
    public String toString() {
        // Gives the date with dashes, whereas the library's Calendar runs the digits together
        // (yyyyMMdd) and uses that string as the key in setSchemeDate maps.
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
