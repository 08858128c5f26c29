package com.pellelix.bbm.lib;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Provider of the big battery widget (layout app_widget_big), whose only job is to make sure
 * NotifyingService is running whenever the widget updates or is resized; the service draws the
 * widget at its size.
 */
public class AppWidgetProviderBig extends android.appwidget.AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
		try
		{
			Intent theIntent = new Intent(context,NotifyingService.class);
			// From Android O on, a background start must go through startForegroundService, and
			// the service is then expected to promote itself to the foreground.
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
			// Failure to start is only logged, so a widget update never crashes the provider.
			Log.d(NotifyingService.TAG,"Widget Start Service Failed!",e);
		}
    }


    /**
     * A size change restarts the service the same way as onUpdate, so the service gets a chance to
     * redraw the widget.
     */
    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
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
