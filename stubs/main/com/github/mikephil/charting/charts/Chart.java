package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.List;

/**
 * Stand-in for the chart library's chart view, a plain renderer: it keeps the data, the x axis,
 * the left and right y axes, the legend and the description, and draws each line data set as a
 * line and each scatter data set as squares, scaled to the axes' ranges. There are no gestures,
 * zoom or animation.
 */
public abstract class Chart<T> extends View {
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 400;
    /**
     * Axis labels are always six evenly spread values from the low to the high end. The library
     * starts from the same default count of six but picks rounded intervals.
     */
    private static final int LABEL_COUNT = 6;
    /** Share of the data span added above and below an automatic y range. */
    private static final float Y_SPACE = 0.1f;

    protected T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis rightAxis = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * The description is kept only for its shown flag and never drawn. The library draws the
     * description text in the bottom-right corner while it is enabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private float visibleXRange = Float.NaN;
    private float viewX = Float.NaN;

    private final float dp;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Plot area and ranges of the drawing in progress. */
    private final RectF area = new RectF();
    private float[] xRange;
    private final float[][] yRanges = new float[2][];

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * dp);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(Math.max(1f, 0.5f * dp));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10f * dp);
    }

    /**
     * The data sets to draw, in drawing order.
     */
    protected abstract List<ChartData<?>> drawnData();

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return leftAxis;
    }

    public YAxis getAxisRight() {
        return rightAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Turns touch gestures on or off: the stand-in has none, so there is nothing to change.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    /**
     * Shows at most this span of x at once; the window starts at the data's start or at moveViewToX.
     */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        invalidate();
    }

    /**
     * Moves the visible x window to start at x (kept inside the data).
     */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /**
     * Fits the chart to the screen: drops the visible window so the whole x range shows.
     */
    public void fitScreen() {
        visibleXRange = Float.NaN;
        viewX = Float.NaN;
        invalidate();
    }

    /**
     * Removes the data; the chart draws empty until new data is set.
     */
    public void clear() {
        data = null;
        invalidate();
    }

    /**
     * Tells the chart its data changed: redraws it.
     */
    public void notifyDataSetChanged() {
        // The library recomputes minima, maxima and the legend here. This stub works out its
        // ranges again on every draw, so a redraw is all it does.
        invalidate();
    }

    /**
     * The chart drawn at the view's size (600 x 400 before layout) on its background, or white.
     */
    public Bitmap getChartBitmap() {
        // The library sizes the bitmap from getWidth() and getHeight() alone, so before layout
        // Bitmap.createBitmap gets a zero size and throws. This stub falls back to a default size
        // instead.
        int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
        int height = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        drawChart(canvas, width, height);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas, getWidth(), getHeight());
    }

    private void drawChart(Canvas canvas, int width, int height) {
        // With no data this stub draws nothing, while the library's chart draws its no-data text
        // in the view instead.
        if (data == null || width <= 0 || height <= 0) {
            return;
        }
        List<ChartData<?>> all = drawnData();

        float xMin = Float.POSITIVE_INFINITY;
        float xMax = Float.NEGATIVE_INFINITY;
        float[] yMin = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] yMax = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (ChartData<?> chartData : all) {
            xMin = Math.min(xMin, chartData.getXMin());
            xMax = Math.max(xMax, chartData.getXMax());
            for (YAxis.AxisDependency side : YAxis.AxisDependency.values()) {
                int ix = side.ordinal();
                yMin[ix] = Math.min(yMin[ix], chartData.getYMin(side));
                yMax[ix] = Math.max(yMax[ix], chartData.getYMax(side));
            }
        }
        // An axis without data of its own shows the range of the other one.
        for (int ix = 0; ix < 2; ix++) {
            if (yMin[ix] > yMax[ix]) {
                yMin[ix] = yMin[1 - ix];
                yMax[ix] = yMax[1 - ix];
            }
        }

        xRange = xAxis.range(xMin, xMax, 0f);
        float span = xRange[1] - xRange[0];
        if (visibleXRange > 0 && visibleXRange < span) {
            float start = Float.isNaN(viewX) ? xRange[0]
                : Math.max(xRange[0], Math.min(viewX, xRange[1] - visibleXRange));
            xRange = new float[] {start, start + visibleXRange};
        }
        yRanges[0] = leftAxis.range(yMin[0], yMax[0], Y_SPACE);
        yRanges[1] = rightAxis.range(yMin[1], yMax[1], Y_SPACE);

        float text = textPaint.getTextSize();
        float pad = 4f * dp;
        float legendHeight = legend.isEnabled() && hasLabels(all) ? text * 1.8f : 0f;
        boolean legendTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float xLabels = xAxis.isEnabled() ? text * 1.6f : 0f;
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        area.set(pad + labelWidth(leftAxis, yRanges[0]),
            pad + (legendTop ? legendHeight : 0f) + (xTop ? xLabels : 0f),
            width - pad - labelWidth(rightAxis, yRanges[1]),
            height - pad - (legendTop ? 0f : legendHeight) - (xTop ? 0f : xLabels));
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }

        drawYAxis(canvas, leftAxis, yRanges[0], area.left - pad, Paint.Align.RIGHT);
        drawYAxis(canvas, rightAxis, yRanges[1], area.right + pad, Paint.Align.LEFT);
        if (xAxis.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            float labelY = xTop ? area.top - pad : area.bottom + pad + text;
            for (int ix = 0; ix < LABEL_COUNT; ix++) {
                float value = xRange[0] + (xRange[1] - xRange[0]) * ix / (LABEL_COUNT - 1);
                float x = scaleX(value);
                if (xAxis.isDrawGridLinesEnabled()) {
                    gridPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, area.top, x, area.bottom, gridPaint);
                }
                canvas.drawText(xAxis.format(value), x, labelY, textPaint);
            }
            gridPaint.setColor(Color.GRAY);
            float lineY = xTop ? area.top : area.bottom;
            canvas.drawLine(area.left, lineY, area.right, lineY, gridPaint);
        }

        canvas.save();
        canvas.clipRect(area);
        for (ChartData<?> chartData : all) {
            for (DataSet dataSet : chartData.getDataSets()) {
                if (dataSet instanceof LineDataSet) {
                    drawLine(canvas, (LineDataSet) dataSet);
                } else if (dataSet instanceof ScatterDataSet) {
                    drawPoints(canvas, (ScatterDataSet) dataSet);
                }
            }
        }
        canvas.restore();

        if (legendHeight > 0) {
            drawLegend(canvas, all, legendTop ? pad + text : height - pad - text * 0.4f);
        }
    }

    private boolean hasLabels(List<ChartData<?>> all) {
        for (ChartData<?> chartData : all) {
            for (DataSet dataSet : chartData.getDataSets()) {
                if (dataSet.getLabel() != null && !dataSet.getLabel().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private float labelWidth(YAxis axis, float[] range) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        return Math.max(textPaint.measureText(axis.format(range[0])),
            textPaint.measureText(axis.format(range[1]))) + 4f * dp;
    }

    private float scaleX(float x) {
        return area.left + (x - xRange[0]) / (xRange[1] - xRange[0]) * area.width();
    }

    private float scaleY(float y, YAxis.AxisDependency side) {
        float[] range = yRanges[side.ordinal()];
        return area.bottom - (y - range[0]) / (range[1] - range[0]) * area.height();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float labelX,
            Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        textPaint.setTextAlign(align);
        for (int ix = 0; ix < LABEL_COUNT; ix++) {
            float value = range[0] + (range[1] - range[0]) * ix / (LABEL_COUNT - 1);
            float y = scaleY(value, axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) {
                gridPaint.setColor(Color.LTGRAY);
                canvas.drawLine(area.left, y, area.right, y, gridPaint);
            }
            canvas.drawText(axis.format(value), labelX, y + textPaint.getTextSize() / 3f,
                textPaint);
        }
        gridPaint.setColor(Color.GRAY);
        if (axis.isDrawZeroLineEnabled() && range[0] <= 0f && range[1] >= 0f) {
            float y = scaleY(0f, axis.getAxisDependency());
            canvas.drawLine(area.left, y, area.right, y, gridPaint);
        }
        float lineX = align == Paint.Align.RIGHT ? area.left : area.right;
        canvas.drawLine(lineX, area.top, lineX, area.bottom, gridPaint);
    }

    private void drawLine(Canvas canvas, LineDataSet dataSet) {
        List<Entry> entries = dataSet.getEntries();
        if (entries.isEmpty()) {
            return;
        }
        YAxis.AxisDependency side = dataSet.getAxisDependency();
        int count = entries.size();
        float[] xs = new float[count];
        float[] ys = new float[count];
        Path path = new Path();
        for (int ix = 0; ix < count; ix++) {
            xs[ix] = scaleX(entries.get(ix).getX());
            ys[ix] = scaleY(entries.get(ix).getY(), side);
            if (ix == 0) {
                path.moveTo(xs[0], ys[0]);
            } else {
                path.lineTo(xs[ix], ys[ix]);
            }
        }
        if (dataSet.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(xs[count - 1], area.bottom);
            fill.lineTo(xs[0], area.bottom);
            fill.close();
            fillPaint.setColor(dataSet.getFillColor());
            fillPaint.setAlpha(dataSet.getFillAlpha());
            canvas.drawPath(fill, fillPaint);
        }
        linePaint.setColor(dataSet.getColor(0));
        canvas.drawPath(path, linePaint);
        for (int ix = 0; ix < count; ix++) {
            // Circles are filled dots in the line's own colour. The library instead takes the data
            // set's circle colours and draws a hole in each circle by default.
            if (dataSet.isDrawCirclesEnabled()) {
                fillPaint.setColor(dataSet.getColor(0));
                canvas.drawCircle(xs[ix], ys[ix], 3f * dp, fillPaint);
            }
            drawValue(canvas, dataSet, entries.get(ix), xs[ix], ys[ix] - 5f * dp);
        }
    }

    private void drawPoints(Canvas canvas, ScatterDataSet dataSet) {
        List<Entry> entries = dataSet.getEntries();
        // Every scatter set is drawn as squares here, whatever shape the library would give it.
        float half = dataSet.getShapeSize() * dp / 2f;
        for (int ix = 0; ix < entries.size(); ix++) {
            Entry entry = entries.get(ix);
            float x = scaleX(entry.getX());
            float y = scaleY(entry.getY(), dataSet.getAxisDependency());
            fillPaint.setColor(dataSet.getColor(ix));
            canvas.drawRect(x - half, y - half, x + half, y + half, fillPaint);
            drawValue(canvas, dataSet, entry, x, y - half - 3f * dp);
        }
    }

    private void drawValue(Canvas canvas, DataSet dataSet, Entry entry, float x, float y) {
        if (dataSet.isDrawValuesEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(AxisBase.formatNumber(entry.getY()), x, y, textPaint);
        }
    }

    private void drawLegend(Canvas canvas, List<ChartData<?>> all, float baseline) {
        float text = textPaint.getTextSize();
        float x = 4f * dp;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ChartData<?> chartData : all) {
            for (DataSet dataSet : chartData.getDataSets()) {
                String label = dataSet.getLabel();
                if (label == null || label.isEmpty()) {
                    continue;
                }
                fillPaint.setColor(dataSet.getColor(0));
                canvas.drawRect(x, baseline - text * 0.8f, x + text * 0.8f, baseline, fillPaint);
                x += text * 1.2f;
                canvas.drawText(label, x, baseline, textPaint);
                x += textPaint.measureText(label) + text;
            }
        }
    }
}
