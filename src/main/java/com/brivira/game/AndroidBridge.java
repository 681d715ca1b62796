package com.brivira.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Pont JS↔natif. Les appels JS arrivent sur un thread de fond : tout ce qui
 * touche l'UI ou la WebView est reposté sur le thread UI.
 *
 * Le billing et les pubs sont des STUBS : ils ne sont jamais prêts et
 * répondent toujours à la page par un échec.
 */
public class AndroidBridge {

  private final Context ctx;
  private final WebView web;

  public AndroidBridge(Context ctx, WebView web) {
    this.ctx = ctx;
    this.web = web;
  }

  // ---- Haptique ---------------------------------------------------------

  @JavascriptInterface
  public void vibrate(int ms) {
    // Clamps to 5–400 ms, so 1000 gives 400 and 0 or a negative value gives 5; createOneShot
    // rejects durations that are not positive.
    Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    if (v == null || !v.hasVibrator()) return;
    int d = Math.max(5, Math.min(ms, 400));
    v.vibrate(VibrationEffect.createOneShot(d, VibrationEffect.DEFAULT_AMPLITUDE));
  }

  // ---- Notifications locales --------------------------------------------

  /** Planifie une notification locale, au plus tôt dans une seconde. */
  @JavascriptInterface
  public void scheduleNotif(int id, long delayMs, String title, String text) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    Intent i = new Intent(ctx, NotifReceiver.class)
        .putExtra("id", id).putExtra("title", title).putExtra("text", text);
    // The id doubles as request code, so scheduling the same id again replaces the pending alarm
    // and its extras instead of adding one.
    PendingIntent pi = PendingIntent.getBroadcast(ctx, id, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Delays under one second, zero and negative included, fire after 1000 ms; allow-while-idle
    // still fires in Doze.
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + Math.max(1000L, delayMs), pi);
  }

  /** Android 13+ exige la permission runtime avant d'afficher la moindre notif. */
  @JavascriptInterface
  public void requestNotifPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (!(ctx instanceof Activity)) return;
    Activity a = (Activity) ctx;
    // Déjà accordée : rien à demander.
    if (a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    // The permission dialog must be started from the UI thread.
    a.runOnUiThread(() -> a.requestPermissions(
        new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 7));
  }

  // ---- Play Billing (stub) ----------------------------------------------

  @JavascriptInterface
  public boolean billingReady() {
    // Stub : jamais prêt.
    return false;
  }

  @JavascriptInterface
  public boolean adsReady() {
    return false;
  }

  @JavascriptInterface
  public void purchase(String productId) {
    // Stub : signale un échec d'achat à la page.
    notify("window.mcOnPurchase('" + safe(productId) + "', false)");
  }

  @JavascriptInterface
  public void showRewarded(String placement) {
    notify("window.mcOnAd('" + safe(placement) + "', false)");
  }

  @JavascriptInterface
  public void showInterstitial() {
    notify("window.mcOnAd('interstitial', true)");
  }

  @JavascriptInterface
  public void restorePurchases() {
    // stub : rien à restaurer
  }

  // ---- Callbacks natif → JS (toujours sur le thread UI) -----------------

  private void notify(final String js) {
    // evaluateJavascript needs the UI thread, and bridge calls arrive elsewhere.
    web.post(() -> web.evaluateJavascript(js, null));
  }

  private static String safe(String s) {
    // Keeps only letters, digits, underscore and hyphen so the value cannot close the
    // single-quoted JS literal; null becomes an empty string.
    return s == null ? "" : s.replaceAll("[^A-Za-z0-9_\\-]", "");
  }
}
