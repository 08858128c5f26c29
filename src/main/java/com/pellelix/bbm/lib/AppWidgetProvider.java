package com.pellelix.bbm.lib;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * Provider of the small icon widget (layout app_widget). Like AppWidgetProviderBigCircle it only
 * makes sure NotifyingService is running; the service draws the widget.
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
		try
		{
			Intent theIntent = new Intent(context,NotifyingService.class);
			if(Utilities.isAndroidOorLater())
			{
				context.startForegroundService(theIntent);
			}
			else
			{
				context.startService(theIntent);	
			}
		}
		catch(Exception e)
		{
			Log.d(NotifyingService.TAG,"Widget Start Service Failed!",e);
		}
    }

}
