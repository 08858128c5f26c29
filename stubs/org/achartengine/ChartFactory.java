/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves: a small chart
 * library written for this app with only the members ChartWidget calls. The real library is not
 * used or copied; see GraphicalView for what is drawn.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * A line chart over time: x values are milliseconds since the epoch, labelled with the
     * SimpleDateFormat pattern format. smoothness (0 = straight segments) bends each line through
     * its points.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format, float smoothness) {
        return new GraphicalView(context, dataset, renderer, format, smoothness);
    }
}
