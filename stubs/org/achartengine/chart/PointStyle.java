/*
 * Stand-in for AChartEngine (org.achartengine), which no package registry serves: a small chart
 * library written for this app with only the members ChartWidget calls. Point marks of a series.
 */
package org.achartengine.chart;

public enum PointStyle {
    /** No mark: the line alone. */
    POINT,
    /** A square of the renderer's point size at each value. */
    SQUARE
}
