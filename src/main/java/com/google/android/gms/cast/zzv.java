/*
 * Session callbacks for a Cast remote display: when the display ends, the status code is logged
 * through zzaps.zzb and access$3500 is called with false.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class zzv implements CastRemoteDisplay.CastRemoteDisplaySessionCallbacks {
    zzv(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
    }

    @Override
    public final void onRemoteDisplayEnded(Status reason) {
        CastRemoteDisplayLocalService.zzaps.zzb(String.format("Cast screen has ended: %d", new Object[]{Integer.valueOf(reason.getStatusCode())}));
        CastRemoteDisplayLocalService.access$3500(false);
    }
}
