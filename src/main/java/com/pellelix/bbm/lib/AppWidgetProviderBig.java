package com.pellelix.bbm.lib;

/**
 * Provider of the big battery widget (layout app_widget_big). As AppWidgetProviderBigCircle, it
 * only makes sure NotifyingService is running; the service draws the widget at its size.
 */
public class AppWidgetProviderBig extends AppWidgetProviderBigCircle {
}
