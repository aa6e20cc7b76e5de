package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's x axis: labels above or below the plot.
 */
public class XAxis extends AxisBase {
    /**
     * The library also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    /**
     * Sets where the x labels are drawn: above (TOP, the default) or below (BOTTOM) the plot.
     */
    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
