/*
 * Stand-in for Google Play services' InstanceIDListenerService (a push service, not served by
 * any registry and not rebuilt here). The push service starts it with the action
 * com.google.android.gms.iid.InstanceID when this app's token changes; it then calls
 * onTokenRefresh().
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
			onTokenRefresh();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
