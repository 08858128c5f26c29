/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (see org.achartengine.chart.PointStyle):
 * the look of a whole chart, titles, label counts, colours and sizes, the x/y range of each y
 * scale, the text labels that replace numbers on a scale, and one series renderer per series.
 * A range value of Double.MAX_VALUE means "not set": the chart then takes it from the data.
 * Settings the stand-in does not draw (zoom buttons, pan, bar spacing) only keep their value.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private static final double NOT_SET = Double.MAX_VALUE;

    private final int mScalesCount;
    private final double[] mMinX;
    private final double[] mMaxX;
    private final double[] mMinY;
    private final double[] mMaxY;
    private final String[] mYTitle;
    private final int[] mYLabelsColor;
    private final Paint.Align[] mYAxisAlign;
    private final Paint.Align[] mYLabelsAlign;
    private final List<TreeMap<Double, String>> mYTextLabels = new ArrayList<TreeMap<Double, String>>();
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

    private String mChartTitle = "";
    private String mXTitle = "";
    private int mAxesColor = 0xFF888888;
    private int mLabelsColor = 0xFF888888;
    private int mXLabelsColor = 0xFF888888;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private boolean mShowGrid = false;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private float mYLabelsVerticalPadding = 2;
    private boolean mZoomButtonsVisible = false;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;
    private float mZoomButtonWidth = 0;
    private float mZoomButtonHeight = 0;
    private float mAxisTitleTextSize = 12;
    private float mChartTitleTextSize = 15;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private float mPointSize = 3;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    /**
     * Kept only: this stub has no getter for it and the view never reads it, while AChartEngine
     * paints the chart margins in this colour.
     */
    private int mMarginsColor = 0;
    private double mBarSpacing = 0;
    /**
     * Kept only: the view reads no fit-legend setting, so legend layout never depends on this
     * value, unlike AChartEngine, where fitting the legend changes how the legend area is sized.
     */
    private boolean mFitLegend = false;
    private boolean mShowLegend = true;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        mScalesCount = scaleNumber;
        mMinX = new double[scaleNumber];
        mMaxX = new double[scaleNumber];
        mMinY = new double[scaleNumber];
        mMaxY = new double[scaleNumber];
        mYTitle = new String[scaleNumber];
        mYLabelsColor = new int[scaleNumber];
        mYAxisAlign = new Paint.Align[scaleNumber];
        mYLabelsAlign = new Paint.Align[scaleNumber];
        for (int i = 0; i < scaleNumber; i++) {
            mMinX[i] = NOT_SET;
            mMaxX[i] = NOT_SET;
            mMinY[i] = NOT_SET;
            mMaxY[i] = NOT_SET;
            mYTitle[i] = "";
            mYLabelsColor[i] = mLabelsColor;
            mYAxisAlign[i] = i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT;
            mYLabelsAlign[i] = Paint.Align.CENTER;
            mYTextLabels.add(new TreeMap<Double, String>());
        }
    }

    public int getScalesCount() {
        return mScalesCount;
    }

    // Series renderers

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeAllRenderers() {
        mRenderers.clear();
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    // Ranges

    public double getXAxisMin() {
        return getXAxisMin(0);
    }

    public double getXAxisMin(int scale) {
        return mMinX[scale];
    }

    public void setXAxisMin(double min) {
        mMinX[0] = min;
    }

    public double getXAxisMax() {
        return getXAxisMax(0);
    }

    public double getXAxisMax(int scale) {
        return mMaxX[scale];
    }

    public void setXAxisMax(double max) {
        mMaxX[0] = max;
    }

    public double getYAxisMin(int scale) {
        return mMinY[scale];
    }

    public void setYAxisMin(double min) {
        mMinY[0] = min;
    }

    public double getYAxisMax(int scale) {
        return mMaxY[scale];
    }

    public void setYAxisMax(double max) {
        mMaxY[0] = max;
    }

    /** range is {minX, maxX, minY, maxY} of scale 0. */
    public void setRange(double[] range) {
        setRange(range, 0);
    }

    public void setRange(double[] range, int scale) {
        mMinX[scale] = range[0];
        mMaxX[scale] = range[1];
        mMinY[scale] = range[2];
        mMaxY[scale] = range[3];
    }

    // Titles and labels

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getYTitle(int scale) {
        return mYTitle[scale];
    }

    public void setYTitle(String title) {
        setYTitle(title, 0);
    }

    public void setYTitle(String title, int scale) {
        mYTitle[scale] = title;
    }

    /** A text label at a value replaces the number there, an empty one hides it. */
    public void addYTextLabel(double y, String text, int scale) {
        mYTextLabels.get(scale).put(y, text);
    }

    public TreeMap<Double, String> getYTextLabels(int scale) {
        return mYTextLabels.get(scale);
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setYLabelsAlign(Paint.Align align) {
        setYLabelsAlign(align, 0);
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public Paint.Align getYAxisAlign(int scale) {
        return mYAxisAlign[scale];
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    public float getYLabelsVerticalPadding() {
        return mYLabelsVerticalPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        mYLabelsVerticalPadding = padding;
    }

    // Colours

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    // Sizes

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    /** {top, left, bottom, right} in pixels. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public void setFitLegend(boolean fitLegend) {
        mFitLegend = fitLegend;
    }

    // Settings kept for the caller; the stand-in draws no zoom buttons, bars or pans.

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setZoomButtonWidth(float width) {
        mZoomButtonWidth = width;
    }

    public void setZoomButtonHeight(float height) {
        mZoomButtonHeight = height;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanXEnabled = enabledX;
        mPanYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomXEnabled = enabledX;
        mZoomYEnabled = enabledY;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }
}
