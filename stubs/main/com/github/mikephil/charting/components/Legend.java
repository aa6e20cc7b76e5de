package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's legend: a row of colour squares with the data set labels,
 * drawn above or below the plot.
 */
public class Legend extends ComponentBase {
    /**
     * The library also has CENTER, which this stub lacks.
     */
    public enum LegendVerticalAlignment {
        TOP,
        BOTTOM
    }

    private LegendVerticalAlignment alignment = LegendVerticalAlignment.BOTTOM;

    /**
     * Sets whether the legend row is drawn above (TOP) or below (BOTTOM, the default) the plot.
     */
    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        this.alignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return alignment;
    }
}
