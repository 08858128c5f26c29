package com.pellelix.bbm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only acts when registered by NotifyingService itself, since the context is cast to that service
 * below.
 */
public class BatteryBroadcastReciever extends BroadcastReceiver {
	@Override
	public void onReceive(final Context theContext, final Intent theIntent) {
		if(!(theContext instanceof  NotifyingService))
		{
			Log.d(NotifyingService.TAG,"BroadcastReceiver got an instance of something other than a NotifyingService: "+theContext);
			return;
		}

		//We're going to add the date as an extra to the intent
		//That way, we know how old the battery intent is
		theIntent.putExtra("BBM_DATE",System.currentTimeMillis());

		// A positive value replaces level and scale, so the notification shows that percentage out
		// of 100.
		int theMotoDrain = Utilities.getMotorolaPercentDrain();

		if(theMotoDrain > 0)
		{
			//Motorola: report the drain as the level out of 100
			theIntent.putExtra("level", theMotoDrain);
			theIntent.putExtra("scale",100);
		}

		// The notification is built off the receiver thread so onReceive returns quickly.
		new Thread(new Runnable() {
			@Override
			public void run() {
				((NotifyingService)theContext).showNotification(theIntent,true);
			}
		}).start();
	}
};
