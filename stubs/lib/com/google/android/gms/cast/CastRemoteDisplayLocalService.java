/*
 * Stand-in for Google Play services' CastRemoteDisplayLocalService (Cast, a device service not
 * served by any registry and not rebuilt here): only what zzu and zzv call. The logger logs,
 * access$3500 stops the running service and access$4000 applies notification settings to a
 * service by showing its notification while it runs in the foreground.
 */
package com.google.android.gms.cast;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class CastRemoteDisplayLocalService extends Service {

	private static final int NOTIFICATION_ID = 1;

	static final Logger zzaps = new Logger("CastRemoteDisplayLocalService");

	private static CastRemoteDisplayLocalService runningService;

	public static final class NotificationSettings {
		private final Notification notification;

		public NotificationSettings(Notification notification) {
			this.notification = notification;
		}
	}

	static final class Logger {
		private final String tag;

		Logger(String tag) {
			this.tag = tag;
		}

		void zzb(String message) {
			Log.d(tag, message);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static void access$4000(CastRemoteDisplayLocalService service, NotificationSettings settings) {
		if (settings.notification != null) {
			service.startForeground(NOTIFICATION_ID, settings.notification);
		}
	}

	/** stopSelf is false when the stop was not asked for by the service itself. */
	static void access$3500(boolean stopSelf) {
		zzaps.zzb("Stopping the remote display service, self: " + stopSelf);
		if (runningService != null) {
			runningService.stopForeground(true);
			runningService.stopSelf();
			runningService = null;
		}
	}
}
