/*
 * Runnable that keeps a CastRemoteDisplayLocalService and its NotificationSettings and, when run,
 * passes both to the static CastRemoteDisplayLocalService.access$4000.
 */
package com.google.android.gms.cast;

final class zzu implements Runnable {
    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    zzu(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$4000(this.service, this.settings);
    }
}
