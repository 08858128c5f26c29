/*
 * Stand-in for AChartEngine's XYSeries (see org.achartengine.chart.PointStyle): a titled list of
 * (x, y) values drawn against one y scale. A y of Double.MAX_VALUE is a gap.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String mTitle;
    private final int mScaleNumber;
    private final List<Double> mX = new ArrayList<Double>();
    private final List<Double> mY = new ArrayList<Double>();

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public synchronized void add(double x, double y) {
        mX.add(x);
        mY.add(y);
    }

    public String getTitle() {
        return mTitle;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public synchronized int getItemCount() {
        return mX.size();
    }

    public synchronized double getX(int index) {
        return mX.get(index);
    }

    public synchronized double getY(int index) {
        return mY.get(index);
    }
}
