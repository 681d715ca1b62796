/*
 * Robolectric tests that launch MainActivity, call each bridge method directly from Java, and read
 * the results from Android shadows: vibrator, alarm manager, notification manager, permission
 * requests and the WebView's evaluated scripts. launch runs before each test and finds the WebView
 * and its "Android" interface, which the tests share. Scheduling and receiving are tested both
 * separately and chained, with a fired alarm reaching NotifReceiver. Callbacks to the page are
 * checked by idling the main looper and then reading the last evaluated script.
 */
package com.brivira.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

/** Chaque tâche passe par le pont que tient l'activité lancée. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

  /**
   * Set again by launch before each test.
   */
  private MainActivity act;
  private WebView web;
  private AndroidBridge bridge;

  @Before
  public void launch() {
    act = Robolectric.setupActivity(MainActivity.class);
    // The activity's content view holds the WebView as its first child, and the bridge is fetched
    // by the name the page uses.
    web = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (AndroidBridge) shadowOf(web).getJavascriptInterface("Android");
  }

  @Test
  public void launchShowsPageWithBridge() {
    assertNotNull(bridge);
    assertFalse(act.getWindow().hasFeature(android.view.Window.FEATURE_ACTION_BAR));
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void vibrateClampsAndSkipsWithoutVibrator() {
    ShadowVibrator v = shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE));
    // Durations are clamped to 5..400 ms, so 1000 gives 400 and -3 gives 5. Once the device
    // reports no vibrator, the call is skipped and the last duration stays 5.
    bridge.vibrate(1000);
    assertEquals(400, v.getMilliseconds());
    bridge.vibrate(-3);
    assertEquals(5, v.getMilliseconds());
    v.setHasVibrator(false);
    bridge.vibrate(100);
    assertEquals(5, v.getMilliseconds());
  }

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void scheduledNotifReplacesSameIdAndWaitsOneSecond() {
    long now = System.currentTimeMillis();
    // Two calls with id 3 leave a single alarm, the second one. Its delay of 0 is raised to at
    // least 1000 ms, and the bound below 60000 shows the first alarm was not kept.
    bridge.scheduleNotif(3, 60000, "Vieux", "x");
    bridge.scheduleNotif(3, 0, "Butin", "Coffre plein");
    assertEquals(1, alarms().getScheduledAlarms().size());
    ScheduledAlarm a = alarms().getNextScheduledAlarm();
    assertTrue(a.isAllowWhileIdle());
    assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
    assertTrue(a.getTriggerAtMs() >= now + 1000 && a.getTriggerAtMs() < now + 60000);
    Intent i = shadowOf(a.operation).getSavedIntent();
    assertEquals(NotifReceiver.class.getName(), i.getComponent().getClassName());
    assertEquals("Butin", i.getStringExtra("title"));
  }

  @Test
  public void firedAlarmPostsLootNotification() {
    bridge.scheduleNotif(3, 5000, "Butin", "Coffre plein");
    // Firing the alarm sends its broadcast, and idling the main looper delivers it to
    // NotifReceiver, which posts under id 3.
    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    Notification n = notifs().getNotification(3);
    assertEquals(NotifReceiver.CHANNEL, n.getChannelId());
    assertEquals("Butin", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Coffre plein", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void receiverReplacesSameIdAndDefaultsToOne() {
    NotifReceiver r = new NotifReceiver();
    // A repeated id 4 replaces that notification, and an intent without an id posts under 1, so
    // two remain: 4 with "b" and 1 with "c".
    r.onReceive(act, new Intent().putExtra("id", 4).putExtra("title", "a"));
    r.onReceive(act, new Intent().putExtra("id", 4).putExtra("title", "b"));
    r.onReceive(act, new Intent().putExtra("title", "c"));
    assertEquals(2, notifs().size());
    assertEquals("b", notifs().getNotification(4).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("c", notifs().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
  }

  private ShadowNotificationManager notifs() {
    return shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void asksNotifPermissionUnlessGranted() {
    // While the permission is granted, no request is made; after it is denied, the bridge requests
    // it with code 7.
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.requestNotifPermission();
    assertNull(shadowOf(act).getLastRequestedPermission());
    shadowOf(act.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.requestNotifPermission();
    PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
    assertEquals(7, req.requestCode);
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, req.requestedPermissions);
  }

  /**
   * Idles the main looper so any pending script runs, then returns the last evaluated JavaScript,
   * or null if nothing was sent.
   */
  private String answer() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  @Test
  public void billingAlwaysAnswersUnpaid() {
    assertFalse(bridge.billingReady());
    // restorePurchases sends nothing to the page.
    bridge.restorePurchases();
    assertNull(answer());
    // The quote, parentheses, semicolon and slashes are stripped before the id enters the script,
    // so "gems_100');alert(1)//" becomes "gems_100alert1"; null becomes an empty id, and every
    // purchase reports false.
    bridge.purchase("gems_100');alert(1)//");
    assertEquals("window.mcOnPurchase('gems_100alert1', false)", answer());
    bridge.purchase(null);
    assertEquals("window.mcOnPurchase('', false)", answer());
  }

  @Test
  public void adsAnswerThePage() {
    assertFalse(bridge.adsReady());
    // Rewarded ads report false with the given placement, while interstitials report true under
    // the fixed name "interstitial".
    bridge.showRewarded("coffre-2");
    assertEquals("window.mcOnAd('coffre-2', false)", answer());
    bridge.showInterstitial();
    assertEquals("window.mcOnAd('interstitial', true)", answer());
  }
}
