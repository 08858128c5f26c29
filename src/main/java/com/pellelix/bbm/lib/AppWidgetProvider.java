package com.pellelix.bbm.lib;

/**
 * Provider of the small icon widget (layout app_widget). As AppWidgetProviderBigCircle, it only
 * makes sure NotifyingService is running; the service draws the widget.
 */
public class AppWidgetProvider extends AppWidgetProviderBigCircle {
}
