/*
 * Takes only line and scatter parts; the library's combined data also takes bar, candle and bubble
 * data.
 */
package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library's combined data: the line data and the scatter data drawn
 * together by a combined chart.
 */
public class CombinedData {
    private LineData lineData;
    private ScatterData scatterData;

    /**
     * Sets the line part.
     */
    public void setData(LineData lineData) {
        this.lineData = lineData;
    }

    /**
     * Sets the scatter part.
     */
    public void setData(ScatterData scatterData) {
        this.scatterData = scatterData;
    }

    /**
     * Tells the data its entries changed: both parts work out their bounds again.
     */
    public void notifyDataChanged() {
        if (lineData != null) {
            lineData.notifyDataChanged();
        }
        if (scatterData != null) {
            scatterData.notifyDataChanged();
        }
    }

    public LineData getLineData() {
        return lineData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }
}
