package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's line chart: a chart of line data sets.
 */
public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<ChartData<?>> drawnData() {
        List<ChartData<?>> all = new ArrayList<>();
        all.add(data);
        return all;
    }
}
