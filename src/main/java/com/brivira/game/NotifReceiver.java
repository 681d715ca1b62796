/*
 * Posts a local notification when an alarm broadcast arrives, taking its title, text and id from
 * the intent's extras; tapping it reopens MainActivity.
 */
package com.brivira.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Émet la notification "loot en attente" locale — aucun serveur de push. */
public class NotifReceiver extends BroadcastReceiver {

  static final String CHANNEL = "loot";

  @Override
  public void onReceive(Context ctx, Intent in) {
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    // The channel must exist before posting, so it is created on every broadcast; doing this again
    // for an existing channel id does not create a duplicate.
    nm.createNotificationChannel(new NotificationChannel(
        CHANNEL, "Butin", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(ctx, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 means all these notifications share one tap intent.
    PendingIntent tap = PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification n = new Notification.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_notif)
        .setContentTitle(in.getStringExtra("title"))
        .setContentText(in.getStringExtra("text"))
        .setColor(0xFFFF6A12)
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build();
    // A missing id falls back to 1, and reusing an id replaces the shown notification.
    nm.notify(in.getIntExtra("id", 1), n);
  }
}
