package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for the chart library's scatter data set: entries drawn as separate squares.
 */
public class ScatterDataSet extends DataSet {
    private float shapeSize = 15f;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Sets the colours of the squares, used in turn entry by entry.
     */
    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
    }

    /**
     * Sets the side of each square, in dp.
     */
    public void setScatterShapeSize(float shapeSize) {
        this.shapeSize = shapeSize;
    }

    public float getShapeSize() {
        return shapeSize;
    }
}
