/*
 * Stand-in for AChartEngine's GraphicalView (see ChartFactory): a View that draws the dataset
 * with the renderer. Each series is a line in its renderer's colour, width and dash over the x/y
 * range of its y scale (a y of Double.MAX_VALUE is a gap), with its fills and point marks; then
 * the axes, the chart title, the time labels on x, number or text labels and a title for each
 * y scale in use (scale 0 on the left, scale 1 on the right), and a legend of the series whose
 * renderer shows a legend item.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

public class GraphicalView extends View {
    private static final double GAP = Double.MAX_VALUE;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final String mFormat;
    private final float mSmoothness;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This constructor is package-private and takes the dataset, renderer, date format and
     * smoothness directly, so only code in this package, such as ChartFactory, can build the view;
     * AChartEngine's GraphicalView has a public constructor that takes a chart object instead.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String format, float smoothness) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mFormat = format;
        mSmoothness = smoothness;
    }

    /** Draws the chart again, from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This stub does not override touch handling, so the renderer's pan and zoom settings
        // never move or scale the chart. AChartEngine's GraphicalView pans and zooms on touch when
        // those settings are enabled.
        super.onDraw(canvas);
        final XYMultipleSeriesRenderer r = mRenderer;
        final int scales = r.getScalesCount();
        final int seriesCount = mDataset.getSeriesCount();

        boolean[] scaleUsed = new boolean[scales];
        double[][] range = new double[scales][];
        for (int s = 0; s < scales; s++) {
            range[s] = rangeOf(s);
        }
        for (int i = 0; i < seriesCount; i++) {
            scaleUsed[scaleOf(mDataset.getSeriesAt(i))] = true;
        }
        scaleUsed[0] = true;

        // Label texts of each y scale, to measure the room they need
        List<List<Object[]>> yLabels = new ArrayList<List<Object[]>>();
        float[] yLabelWidth = new float[scales];
        mPaint.setTextSize(r.getLabelsTextSize());
        for (int s = 0; s < scales; s++) {
            List<Object[]> labels = scaleUsed[s] ? yLabelsOf(s, range[s]) : new ArrayList<Object[]>();
            yLabels.add(labels);
            for (Object[] label : labels) {
                yLabelWidth[s] = Math.max(yLabelWidth[s], mPaint.measureText((String) label[1]));
            }
        }

        // Legend rows
        List<Integer> legendItems = new ArrayList<Integer>();
        if (r.isShowLegend()) {
            for (int i = 0; i < seriesCount && i < r.getSeriesRendererCount(); i++) {
                String title = mDataset.getSeriesAt(i).getTitle();
                if (r.getSeriesRendererAt(i).isShowLegendItem() && title != null && title.length() > 0) {
                    legendItems.add(i);
                }
            }
        }
        final float legendSize = r.getLegendTextSize();
        final float legendSwatch = legendSize * 1.5f;
        final int[] margins = r.getMargins();
        final float labelSize = r.getLabelsTextSize();
        final float titleSize = r.getAxisTitleTextSize();
        final float outerLeft = getPaddingLeft() + Math.max(margins[1], 0);
        final float outerRight = getWidth() - getPaddingRight() - Math.max(margins[3], 0);
        mPaint.setTextSize(legendSize);
        // Legend items wrap into rows that fit the width between the outer margins whatever the
        // renderer's fit-legend setting, which this stub stores but never reads.
        List<List<Integer>> legendRows = new ArrayList<List<Integer>>();
        float rowWidth = 0;
        for (int i : legendItems) {
            float w = legendSwatch + legendSize * 0.5f + mPaint.measureText(mDataset.getSeriesAt(i).getTitle()) + legendSize;
            if (legendRows.isEmpty() || rowWidth + w > outerRight - outerLeft) {
                legendRows.add(new ArrayList<Integer>());
                rowWidth = 0;
            }
            legendRows.get(legendRows.size() - 1).add(i);
            rowWidth += w;
        }
        final float legendHeight = legendRows.size() * legendSize * 1.5f;

        // The plot area
        final boolean hasTitle = r.getChartTitle() != null && r.getChartTitle().length() > 0;
        float top = getPaddingTop() + (hasTitle ? r.getChartTitleTextSize() * 1.5f : 0) + Math.max(margins[0], labelSize);
        float bottom = getHeight() - getPaddingBottom() - Math.max(margins[2], 0) - labelSize * 1.8f - legendHeight
                - (r.getXTitle() != null && r.getXTitle().length() > 0 ? titleSize * 1.5f : 0);
        float left = outerLeft + yLabelWidth[0] + labelSize * 0.5f + (r.getYTitle(0).length() > 0 ? titleSize * 1.5f : 0);
        float right = outerRight;
        for (int s = 1; s < scales; s++) {
            if (scaleUsed[s]) {
                right -= yLabelWidth[s] + labelSize * 0.5f + (r.getYTitle(s).length() > 0 ? titleSize * 1.5f : 0);
            }
        }
        if (right - left < 1 || bottom - top < 1) {
            return;
        }
        // Nothing is painted outside this plot area: the renderer's margins colour is stored but
        // never read here, whereas AChartEngine fills the chart margins with that colour.
        final RectF area = new RectF(left, top, right, bottom);

        // Series
        canvas.save();
        canvas.clipRect(area);
        for (int i = 0; i < seriesCount && i < r.getSeriesRendererCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            drawSeries(canvas, series, r.getSeriesRendererAt(i), range[scaleOf(series)], area);
        }
        canvas.restore();

        // Axes and grid
        mPaint.setShader(null);
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(r.getAxesColor());
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        for (int s = 1; s < scales; s++) {
            if (scaleUsed[s]) {
                canvas.drawLine(right, top, right, bottom, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);

        // x labels: times, evenly spread over the range of scale 0
        final SimpleDateFormat format = new SimpleDateFormat(mFormat != null ? mFormat : "H:mm");
        mPaint.setTextSize(labelSize);
        mPaint.setColor(r.getXLabelsColor());
        mPaint.setTextAlign(r.getXLabelsAlign());
        int xLabels = Math.max(r.getXLabels(), 1);
        for (int k = 0; k <= xLabels; k++) {
            double x = range[0][0] + (range[0][1] - range[0][0]) * k / xLabels;
            float px = left + (right - left) * k / xLabels;
            canvas.drawText(format.format(new Date((long) x)), px, bottom + labelSize * 1.2f, mPaint);
            if (r.isShowGrid()) {
                drawGridLine(canvas, px, top, px, bottom);
            }
        }
        if (r.getXTitle() != null && r.getXTitle().length() > 0) {
            mPaint.setTextSize(titleSize);
            mPaint.setColor(r.getLabelsColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(r.getXTitle(), (left + right) / 2, bottom + labelSize * 1.8f + titleSize * 1.2f, mPaint);
        }

        // y labels and titles
        float rightEdge = right;
        for (int s = 0; s < scales; s++) {
            if (!scaleUsed[s]) {
                continue;
            }
            final boolean onRight = r.getYAxisAlign(s) == Paint.Align.RIGHT;
            final float labelCentre;
            final float titleX;
            if (onRight) {
                labelCentre = rightEdge + labelSize * 0.5f + yLabelWidth[s] / 2;
                titleX = rightEdge + labelSize * 0.5f + yLabelWidth[s] + titleSize;
                rightEdge += yLabelWidth[s] + labelSize * 0.5f + (r.getYTitle(s).length() > 0 ? titleSize * 1.5f : 0);
            } else {
                labelCentre = left - labelSize * 0.5f - yLabelWidth[s] / 2;
                titleX = left - labelSize * 0.5f - yLabelWidth[s] - titleSize * 0.5f;
            }
            mPaint.setTextSize(labelSize);
            mPaint.setColor(r.getYLabelsColor(s));
            Paint.Align align = r.getYLabelsAlign(s);
            mPaint.setTextAlign(align);
            float labelX = align == Paint.Align.CENTER ? labelCentre
                    : align == Paint.Align.LEFT ? labelCentre - yLabelWidth[s] / 2 : labelCentre + yLabelWidth[s] / 2;
            for (Object[] label : yLabels.get(s)) {
                float py = toY((Double) label[0], range[s], area);
                canvas.drawText((String) label[1], labelX, py + labelSize / 2 - r.getYLabelsVerticalPadding(), mPaint);
                if (s == 0 && r.isShowGrid()) {
                    drawGridLine(canvas, left, py, right, py);
                }
            }
            String title = r.getYTitle(s);
            if (title.length() > 0) {
                mPaint.setTextSize(titleSize);
                mPaint.setColor(r.getLabelsColor());
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.save();
                canvas.rotate(onRight ? 90 : -90, titleX, (top + bottom) / 2);
                canvas.drawText(title, titleX, (top + bottom) / 2 + titleSize / 3, mPaint);
                canvas.restore();
            }
        }

        // Chart title
        if (hasTitle) {
            mPaint.setTextSize(r.getChartTitleTextSize());
            mPaint.setColor(r.getLabelsColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(r.getChartTitle(), (outerLeft + outerRight) / 2, getPaddingTop() + r.getChartTitleTextSize() * 1.1f, mPaint);
        }

        // Legend
        mPaint.setTextSize(legendSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        float legendY = getHeight() - getPaddingBottom() - Math.max(margins[2], 0) - legendHeight + legendSize;
        for (List<Integer> row : legendRows) {
            float x = outerLeft;
            for (int i : row) {
                XYSeriesRenderer sr = r.getSeriesRendererAt(i);
                mPaint.setColor(sr.getColor());
                mPaint.setStrokeWidth(Math.max(sr.getLineWidth(), 2));
                canvas.drawLine(x, legendY - legendSize / 3, x + legendSwatch, legendY - legendSize / 3, mPaint);
                x += legendSwatch + legendSize * 0.5f;
                mPaint.setColor(r.getLabelsColor());
                String title = mDataset.getSeriesAt(i).getTitle();
                canvas.drawText(title, x, legendY, mPaint);
                x += mPaint.measureText(title) + legendSize;
            }
            legendY += legendSize * 1.5f;
        }
    }

    private int scaleOf(XYSeries series) {
        return Math.min(Math.max(series.getScaleNumber(), 0), mRenderer.getScalesCount() - 1);
    }

    /**
     * {minX, maxX, minY, maxY} of a scale: the renderer's values, x falling back to scale 0's,
     * and anything not set taken from the data of the series on that scale.
     */
    private double[] rangeOf(int scale) {
        final XYMultipleSeriesRenderer r = mRenderer;
        double[] range = new double[]{r.getXAxisMin(scale), r.getXAxisMax(scale), r.getYAxisMin(scale), r.getYAxisMax(scale)};
        if (range[0] == GAP) {
            range[0] = r.getXAxisMin(0);
        }
        if (range[1] == GAP) {
            range[1] = r.getXAxisMax(0);
        }
        double[] data = new double[]{GAP, -GAP, GAP, -GAP};
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            if (scaleOf(series) != scale && scale != 0) {
                continue;
            }
            for (int k = 0; k < series.getItemCount(); k++) {
                double y = series.getY(k);
                data[0] = Math.min(data[0], series.getX(k));
                data[1] = Math.max(data[1], series.getX(k));
                if (y != GAP && !Double.isNaN(y) && scaleOf(series) == scale) {
                    data[2] = Math.min(data[2], y);
                    data[3] = Math.max(data[3], y);
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            if (range[k] == GAP) {
                range[k] = Math.abs(data[k]) == GAP ? 0 : data[k];
            }
        }
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }

    /**
     * {value, text} pairs of a y scale: about getYLabels() round numbers in its range, less those
     * where a text label sits, then the non-empty text labels in the range.
     */
    private List<Object[]> yLabelsOf(int scale, double[] range) {
        List<Object[]> labels = new ArrayList<Object[]>();
        NavigableMap<Double, String> texts = mRenderer.getYTextLabels(scale);
        int count = Math.max(mRenderer.getYLabels(), 1);
        double rawStep = (range[3] - range[2]) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double norm = rawStep / magnitude;
        double step = (norm < 1.5 ? 1 : norm < 3 ? 2 : norm < 7 ? 5 : 10) * magnitude;
        DecimalFormat numberFormat = new DecimalFormat("#.##");
        for (double v = Math.ceil(range[2] / step) * step; v <= range[3] + step / 1e6; v += step) {
            double value = Math.round(v / step) * step;
            if (!texts.containsKey(value)) {
                labels.add(new Object[]{value, numberFormat.format(value)});
            }
        }
        for (Map.Entry<Double, String> text : texts.subMap(range[2], true, range[3], true).entrySet()) {
            if (text.getValue() != null && text.getValue().length() > 0) {
                labels.add(new Object[]{text.getKey(), text.getValue()});
            }
        }
        return labels;
    }

    private static float toX(double x, double[] range, RectF area) {
        return (float) (area.left + (x - range[0]) / (range[1] - range[0]) * area.width());
    }

    private static float toY(double y, double[] range, RectF area) {
        return (float) (area.bottom - (y - range[2]) / (range[3] - range[2]) * area.height());
    }

    private void drawGridLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        int color = mPaint.getColor();
        mPaint.setColor((mRenderer.getAxesColor() & 0x00FFFFFF) | 0x40000000);
        canvas.drawLine(x1, y1, x2, y2, mPaint);
        mPaint.setColor(color);
    }

    /** Each run of points between gaps becomes one path, with its fills below it. */
    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer sr, double[] range, RectF area) {
        List<PointF> run = new ArrayList<PointF>();
        for (int k = 0; k <= series.getItemCount(); k++) {
            double y = k < series.getItemCount() ? series.getY(k) : GAP;
            if (y == GAP || Double.isNaN(y)) {
                drawRun(canvas, run, sr, area);
                run.clear();
            } else {
                run.add(new PointF(toX(series.getX(k), range, area), toY(y, range, area)));
            }
        }
    }

    private void drawRun(Canvas canvas, List<PointF> run, XYSeriesRenderer sr, RectF area) {
        if (run.isEmpty()) {
            return;
        }
        Path line = new Path();
        line.moveTo(run.get(0).x, run.get(0).y);
        for (int k = 1; k < run.size(); k++) {
            PointF p0 = run.get(Math.max(k - 2, 0));
            PointF p1 = run.get(k - 1);
            PointF p2 = run.get(k);
            PointF p3 = run.get(Math.min(k + 1, run.size() - 1));
            if (mSmoothness <= 0) {
                line.lineTo(p2.x, p2.y);
                continue;
            }
            // Bezier handles along the neighbours' direction, kept within the segment's height
            // so the curve never overshoots its two points.
            float s = mSmoothness / 2;
            float lowY = Math.min(p1.y, p2.y);
            float highY = Math.max(p1.y, p2.y);
            float c1x = p1.x + (p2.x - p0.x) * s;
            float c1y = Math.min(Math.max(p1.y + (p2.y - p0.y) * s, lowY), highY);
            float c2x = p2.x - (p3.x - p1.x) * s;
            float c2y = Math.min(Math.max(p2.y - (p3.y - p1.y) * s, lowY), highY);
            line.cubicTo(Math.min(c1x, p2.x), c1y, Math.max(c2x, p1.x), c2y, p2.x, p2.y);
        }

        for (XYSeriesRenderer.FillOutsideLine fill : sr.getFillOutsideLine()) {
            Path area2 = new Path(line);
            area2.lineTo(run.get(run.size() - 1).x, area.bottom);
            area2.lineTo(run.get(0).x, area.bottom);
            area2.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setPathEffect(null);
            mPaint.setShader(new LinearGradient(0, area.top, 0, area.bottom, fill.getColorStop(), fill.getColor(), Shader.TileMode.CLAMP));
            canvas.drawPath(area2, mPaint);
            mPaint.setShader(null);
        }

        mPaint.setColor(sr.getColor());
        mPaint.setStrokeWidth(sr.getLineWidth());
        if (run.size() == 1) {
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(run.get(0).x, run.get(0).y, Math.max(sr.getLineWidth() / 2, 1), mPaint);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(sr.getStroke() != null ? new DashPathEffect(sr.getStroke().getIntervals(), 0) : null);
            canvas.drawPath(line, mPaint);
            mPaint.setPathEffect(null);
        }

        // Only SQUARE draws marks here, at the renderer's point size. POINT draws nothing, unlike
        // AChartEngine, where POINT draws a small dot at each value.
        if (sr.getPointStyle() == PointStyle.SQUARE) {
            float half = mRenderer.getPointSize();
            mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            for (PointF p : run) {
                canvas.drawRect(p.x - half, p.y - half, p.x + half, p.y + half, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
    }
}
