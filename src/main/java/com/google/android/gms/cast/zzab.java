/*
 * Keeps a CastRemoteDisplayLocalService and its NotificationSettings from construction, then
 * passes both to CastRemoteDisplayLocalService.access$36400 when whatever thread runs it calls
 * run.
 */
package com.google.android.gms.cast;

final class zzab implements Runnable {
  private final CastRemoteDisplayLocalService zzcj;
  private final CastRemoteDisplayLocalService.NotificationSettings zzcn;
  
  zzab(
      final CastRemoteDisplayLocalService service,
      final CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
    this.zzcj = service;
    this.zzcn = notificationSettings;
  }

  @Override
  public final void run() {
    CastRemoteDisplayLocalService.access$36400(zzcj, zzcn);
  }
}
