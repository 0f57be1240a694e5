/*
 * Reacts when a Task<Void> finishes. It passes a success or failure message to access$20800,
 * reports a failure to the registered callbacks as Status 2202, and then calls access$47600 with
 * null in both cases.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzac implements OnCompleteListener<Void> {
  private final CastRemoteDisplayLocalService zzcj;

  zzac(final CastRemoteDisplayLocalService service) {
    this.zzcj = service;
  }

  @Override
  public final void onComplete(final Task<Void> task) {
    if (!task.isSuccessful()) {
      CastRemoteDisplayLocalService.access$20800(
          this.zzcj, "Unable to stop the remote display, result unsuccessful");
      // Callbacks are optional: when zzbt yields null, the failure only reaches access$20800.
      if (this.zzcj.zzbt.get() != null) {
        ((CastRemoteDisplayLocalService.Callbacks) this.zzcj.zzbt.get())
            .onRemoteDisplaySessionError(new Status(2202));
      }
    } else {
      CastRemoteDisplayLocalService.access$20800(this.zzcj, "remote display stopped");
    }

    CastRemoteDisplayLocalService.access$47600(this.zzcj, null);
  }
}
