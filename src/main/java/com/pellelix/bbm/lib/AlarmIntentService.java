package com.pellelix.bbm.lib;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AlarmIntentService extends IntentService {

	/**
	 * Written by the connection callbacks on the main thread and read by the polling worker
	 * thread, so it is volatile for the worker to see the write.
	 */
	volatile NotifyingService m_NotifyingService = null;
	boolean mIsBound = false;


	/**
	 * Creates an IntentService.
	 *
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public AlarmIntentService(String name) {
		super(name);
	}

	public AlarmIntentService() {
		super(AlarmIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (!mIsBound) doBindNotifyingService();
		// Until service binds... A bind that failed leaves nothing to wait for.
		while (mIsBound && m_NotifyingService == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		if (m_NotifyingService != null) m_NotifyingService.handleAlarmEvent();
	}

	void doBindNotifyingService() {
		mIsBound = bindService(new Intent(this, NotifyingService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindNotifyingService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			m_NotifyingService = ((NotifyingService.NotifyingServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			m_NotifyingService = null;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only if a bind was made, so a destroy without any handled intent, or after a
		// failed bind, skips unbindService.
		doUnbindNotifyingService();
	}
}
