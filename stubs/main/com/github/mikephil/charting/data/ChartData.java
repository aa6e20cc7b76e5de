package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's data holder: the data sets of one kind and their bounds, which
 * are worked out again when a set is added or on notifyDataChanged().
 */
public class ChartData<T extends DataSet> {
    private final List<T> dataSets = new ArrayList<>();
    private float xMin;
    private float xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];

    public ChartData() {
        notifyDataChanged();
    }

    /**
     * Adds a data set.
     */
    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
        notifyDataChanged();
    }

    /**
     * Tells the data its sets' entries changed: works out the bounds again.
     */
    public void notifyDataChanged() {
        xMin = Float.POSITIVE_INFINITY;
        xMax = Float.NEGATIVE_INFINITY;
        for (int side = 0; side < 2; side++) {
            yMin[side] = Float.POSITIVE_INFINITY;
            yMax[side] = Float.NEGATIVE_INFINITY;
        }
        for (T dataSet : dataSets) {
            int side = dataSet.getAxisDependency().ordinal();
            for (Entry entry : dataSet.getEntries()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin[side] = Math.min(yMin[side], entry.getY());
                yMax[side] = Math.max(yMax[side], entry.getY());
            }
        }
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /**
     * Lowest x at the last count; above getXMax() when there are no entries.
     */
    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    /**
     * Lowest y of the sets on that axis; above getYMax() when they have no entries.
     */
    public float getYMin(YAxis.AxisDependency side) {
        // With no entries on this axis this gives positive infinity, whereas the library's
        // ChartData falls back to the other axis's bound, so its chart gets usable numbers for
        // both sides.
        return yMin[side.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency side) {
        return yMax[side.ordinal()];
    }
}
