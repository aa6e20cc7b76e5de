package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

/**
 * Stand-in for the chart library's axis base: range limits, grid lines and label format.
 */
public abstract class AxisBase extends ComponentBase {
    private float minimum;
    private float maximum;
    private boolean hasMinimum;
    private boolean hasMaximum;
    private boolean drawGridLines = true;
    private IAxisValueFormatter formatter;

    /**
     * Fixes the lower end of the axis; without it the lowest data value is used.
     */
    public void setAxisMinimum(float minimum) {
        this.minimum = minimum;
        hasMinimum = true;
    }

    /**
     * Fixes the upper end of the axis; without it the highest data value is used.
     */
    public void setAxisMaximum(float maximum) {
        this.maximum = maximum;
        hasMaximum = true;
    }

    /**
     * Draws (true, the default) or omits the grid lines of this axis.
     */
    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    /**
     * Sets the formatter for the axis labels; without it values are printed as numbers.
     */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /**
     * The label of an axis value.
     */
    public String format(float value) {
        if (formatter != null) {
            return formatter.getFormattedValue(value, this);
        }
        return formatNumber(value);
    }

    public static String formatNumber(float value) {
        // The library's default formatter picks its decimals from the axis range, unlike this
        // whole-or-one-decimal rule.
        if (value == (int) value) {
            return String.valueOf((int) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * The shown range {low, high}: the fixed ends where set, else the data's ends widened by
     * space times the data span each way. No data gives 0 to 1.
     */
    public float[] range(float dataMin, float dataMax, float space) {
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 1f;
        }
        float pad = (dataMax - dataMin) * space;
        float low = hasMinimum ? minimum : dataMin - pad;
        float high = hasMaximum ? maximum : dataMax + pad;
        // Equal or inverted ends become low to low + 1 here, while the library only widens an
        // empty range, by 1 on each side.
        if (high <= low) {
            high = low + 1f;
        }
        return new float[] {low, high};
    }
}
