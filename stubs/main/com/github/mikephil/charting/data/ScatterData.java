package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library's scatter data: the scatter data sets of a chart.
 */
public class ScatterData extends ChartData<ScatterDataSet> {
}
