package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library's line data: the line data sets of a chart.
 */
public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        for (LineDataSet dataSet : dataSets) {
            addDataSet(dataSet);
        }
    }
}
