/*
 * Stand-in for AChartEngine's BasicStroke (see org.achartengine.chart.PointStyle): the dash
 * pattern of a series line.
 */
package org.achartengine.renderer;

public class BasicStroke {
    /** 10 px dashes with 10 px gaps. */
    public static final BasicStroke DASHED = new BasicStroke(new float[]{10, 10});

    private final float[] mIntervals;

    private BasicStroke(float[] intervals) {
        mIntervals = intervals;
    }

    public float[] getIntervals() {
        return mIntervals;
    }
}
