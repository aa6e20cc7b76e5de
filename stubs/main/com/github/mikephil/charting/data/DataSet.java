package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's common part of data sets: the entries (the caller's own list,
 * shared, not copied), a label, colours, the value text flag and the y axis the set is scaled to.
 */
public abstract class DataSet {
    private static final int DEFAULT_COLOR = 0xFF8CEAFF;

    private final List<Entry> entries;
    private final String label;
    protected int[] colors = {DEFAULT_COLOR};
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<Entry>();
        this.label = label;
    }

    /**
     * Appends an entry to the set.
     */
    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    /**
     * Removes all entries of the set.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Draws (true, the default) or omits the y value as text at each entry.
     */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /**
     * Scales the set to the left (the default) or the right y axis.
     */
    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Colour of the entry at index; the colours repeat when there are fewer than entries.
     */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }
}
