/*
 * Stand-in for AChartEngine's XYSeriesRenderer (see org.achartengine.chart.PointStyle): how one
 * series is drawn, its colour, line width and dash, point marks, legend entry and area fills.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int mColor = 0xFF0000FF;
    private float mLineWidth = 1;
    private BasicStroke mStroke = null;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mFillPoints = false;
    private boolean mShowLegendItem = true;
    private final List<FillOutsideLine> mFills = new ArrayList<FillOutsideLine>();

    /**
     * Fills the area between the series line and the bottom of the chart, with a vertical
     * gradient from the stop colour at the top of the chart to the colour at its bottom.
     */
    public static class FillOutsideLine {
        public enum Type {
            BOUNDS_ALL
        }

        private final Type mType;
        private int mColor = 0x200000FF;
        private int mColorStop = 0x200000FF;

        public FillOutsideLine(Type type) {
            mType = type;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public int getColorStop() {
            return mColorStop;
        }

        public void setColorStop(int colorStop) {
            mColorStop = colorStop;
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public BasicStroke getStroke() {
        return mStroke;
    }

    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        mFillPoints = fillPoints;
    }

    public boolean isShowLegendItem() {
        return mShowLegendItem;
    }

    public void setShowLegendItem(boolean showLegendItem) {
        mShowLegendItem = showLegendItem;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        mFills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return mFills.toArray(new FillOutsideLine[mFills.size()]);
    }
}
