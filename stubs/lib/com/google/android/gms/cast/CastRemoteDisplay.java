/*
 * Stand-in for Google Play services' CastRemoteDisplay (Cast, a device service not served by any
 * registry and not rebuilt here): only the session callbacks that zzv implements.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

public final class CastRemoteDisplay {

	private CastRemoteDisplay() {
	}

	public interface CastRemoteDisplaySessionCallbacks {
		void onRemoteDisplayEnded(Status reason);
	}
}
