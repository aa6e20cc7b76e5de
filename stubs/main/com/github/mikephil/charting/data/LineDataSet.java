package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for the chart library's line data set: entries joined by a line, with dots at the
 * entries and a filled area below. The stand-in keeps the smoothing settings but draws straight
 * segments.
 */
public class LineDataSet extends DataSet {
    /**
     * The library's Mode also has STEPPED and HORIZONTAL_BEZIER.
     */
    public enum Mode {
        LINEAR,
        CUBIC_BEZIER
    }

    private Mode mode = Mode.LINEAR;
    private float cubicIntensity = 0.2f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Integer fillColor;
    private int fillAlpha = 85;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Sets the one colour of the line (and of its dots).
     */
    public void setColor(int color) {
        colors = new int[] {color};
    }

    /**
     * Draws (true, the default) or omits a dot at each entry.
     */
    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    /**
     * Fills the area between the line and the bottom of the plot when true (off by default).
     */
    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    /**
     * Sets the fill colour; without it the line colour is used.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Sets the fill opacity, 0 (clear) to 255 (solid).
     */
    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Sets straight segments (LINEAR, the default) or a smooth curve (CUBIC_BEZIER); kept only.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Sets how far the smooth curve bends between entries, 0.05 to 1 (0.2 by default); kept only.
     */
    public void setCubicIntensity(float cubicIntensity) {
        // Stored as given, whereas the library clamps the intensity to 0.05 to 1.
        this.cubicIntensity = cubicIntensity;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public int getFillColor() {
        // Falls back to the line colour, whereas the library's fill colour has a fixed default of
        // its own.
        return fillColor != null ? fillColor : getColor(0);
    }

    public int getFillAlpha() {
        return fillAlpha;
    }
}
