/*
 * Runnable that, when run, logs whether the local display service has been started (its zzce flag)
 * and calls stopSelf on that service if the flag is still false.
 */
package com.google.android.gms.cast;

final class zzw implements Runnable {

    private final CastRemoteDisplayLocalService zzcj;

    zzw(CastRemoteDisplayLocalService service) {
        this.zzcj = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$20800(this.zzcj, new StringBuilder(59).append(
                "onCreate after delay. The local service been started: ").append(
                this.zzcj.zzce).toString());
        if (!this.zzcj.zzce) {
            this.zzcj.zze("The local service has not been been started, stopping it");
            this.zzcj.stopSelf();
        }
    }
}
