package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's combined chart: line and scatter data in one plot, drawn in
 * the set order.
 */
public class CombinedChart extends Chart<CombinedData> {
    /**
     * Only LINE and SCATTER exist here. The library's DrawOrder also has BAR, BUBBLE and CANDLE.
     */
    public enum DrawOrder {
        LINE,
        SCATTER
    }

    private DrawOrder[] drawOrder = {DrawOrder.LINE, DrawOrder.SCATTER};

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets which kind of data is drawn first; later kinds are drawn on top.
     */
    public void setDrawOrder(DrawOrder[] order) {
        if (order != null) {
            drawOrder = order;
        }
        invalidate();
    }

    @Override
    protected List<ChartData<?>> drawnData() {
        List<ChartData<?>> all = new ArrayList<>();
        for (DrawOrder kind : drawOrder) {
            ChartData<?> part = kind == DrawOrder.LINE ? data.getLineData() : data.getScatterData();
            if (part != null) {
                all.add(part);
            }
        }
        return all;
    }
}
