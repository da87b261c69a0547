/*
 * Robolectric tests for the Firebase jobs: analytics events, FCM tokens and messages, push
 * payloads from launch and new intents, and the notification permission flow. Each launch first
 * clears the FireUtils singleton, so the activity's initialize call works on a fresh instance.
 * Replies are read as the events sent to the script, and permission answers are fed by calling the
 * activity's onRequestPermissionsResult directly, which passes them on to FireUtils.
 */
package com.cocos.game;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseJobsTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    private static Game launch(Intent intent) throws Exception {
        Game.clearStatic(FireUtils.class, "_instance");
        return Game.launch(intent);
    }

    private static Game launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Drains all started activities and returns the last one that opens app notification settings,
     * or null if none did.
     */
    private static Intent settings(ShadowActivity sa) {
        Intent i, found = null;
        while ((i = sa.getNextStartedActivity()) != null)
            if (Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void analyticsLogsLoginEventsAndUserId() throws Exception {
        // The same list is read after launch, so clearing it here leaves only events logged from
        // this launch on.
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.loggedEvents();
        logged.clear();
        Game game = launch();
        // Launching logs a login event carrying packageName, the SDK level and the device model.
        Bundle login = logged.stream().filter(e -> e.first.equals("login")).findFirst().get().second;
        assertEquals(game.activity.getPackageName(), login.getString("packageName"));
        assertEquals(Build.VERSION.SDK_INT, login.getInt("sdkVersion"));
        assertEquals(Build.MODEL, login.getString("deviceModel"));
        logged.clear();
        ShadowLog.clear();
        // Without a group key nothing is logged, and an error mentioning JSON is written under the
        // Cocos tag.
        game.send("Analytics", "{\"data\":{\"level\":3}}");
        assertTrue(logged.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Cocos").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("JSON")));
        // The group becomes the event name and data values are logged as strings, so level 3 reads
        // back as "3"; an empty group falls back to custom_event.
        game.send("Analytics", "{\"group\":\"level_up\",\"data\":{\"level\":3}}");
        game.send("Analytics", "{\"group\":\"\"}");
        assertEquals(2, logged.size());
        assertEquals("level_up", logged.get(0).first);
        assertEquals("3", logged.get(0).second.getString("level"));
        assertEquals("custom_event", logged.get(1).first);
        game.send("AnalyticsSetUserId", "u42");
        assertEquals("u42", FirebaseAnalytics.loggedUserId());
    }

    @Test
    public void fcmTokenIsTheStandInsTokenEachTime() throws Exception {
        Game game = launch();
        // Each request is answered with the token FirebaseMessaging returns, the same on every
        // call.
        List<String> first = Game.args(game.send("getFCMToken", ""), "OnFCMTokenResult");
        assertEquals(List.of(FirebaseMessaging.getInstance().getToken().getResult()), first);
        assertEquals(first, Game.args(game.send("getFCMToken", ""), "OnFCMTokenResult"));
    }

    @Test
    public void messagingServiceSendsMessagesAndNewTokens() throws Exception {
        Game game = launch();
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        // A message with data reaches the script as OnFCMMessage with that data as JSON; a message
        // with no data sends nothing, and a new token goes out as OnFCMTokenResult.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "gift")));
        assertEquals("[OnFCMMessage({\"type\":\"gift\"})]", game.events().toString());
        service.onMessageReceived(new RemoteMessage(Map.of()));
        service.onNewToken("t2");
        assertEquals("[OnFCMTokenResult(t2)]", game.events().toString());
    }

    @Test
    public void pushPayloadOfLaunchAndNewIntentIsSentOnce() throws Exception {
        // Extras of the launch intent are kept by AppActivity and handed out once as
        // OnFCMNotification; a later new intent's extras replace them and are handed out once
        // again.
        Game game = launch(new Intent(Intent.ACTION_MAIN).putExtra("type", "gift"));
        assertEquals("[OnFCMNotification({\"type\":\"gift\"})]", game.send("getFCMMessage", "").toString());
        assertEquals("[]", game.send("getFCMMessage", "").toString());
        game.controller.newIntent(new Intent().putExtra("id", "7"));
        assertEquals("[OnFCMNotification({\"id\":\"7\"})]", game.send("getFCMMessage", "").toString());
    }

    @Test
    public void areNotificationsEnabledFollowsTheDevice() throws Exception {
        Game game = launch();
        ShadowNotificationManager nm = shadowOf(game.activity.getSystemService(NotificationManager.class));
        nm.setNotificationsEnabled(false);
        // The reply follows the NotificationManager's current setting each time it is asked.
        assertEquals("[OnNotificationsEnabled(false)]", game.send("areNotificationsEnabled", "").toString());
        nm.setNotificationsEnabled(true);
        assertEquals("[OnNotificationsEnabled(true)]", game.send("areNotificationsEnabled", "").toString());
    }

    @Test
    public void showNotificationAsksAndAGrantSendsSuccess() throws Exception {
        Game game = launch();
        ShadowActivity sa = shadowOf(game.activity);
        // showNotification replies nothing at once and asks for POST_NOTIFICATIONS; a grant then
        // sends OnNotifications(success).
        assertEquals("[]", game.send("showNotification", "").toString());
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        assertArrayEquals(new String[]{POST}, req.requestedPermissions);
        shadowOf(game.activity.getApplication()).grantPermissions(POST);
        game.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals("[OnNotifications(success)]", game.events().toString());
        game.send("showNotification", "");
        // Once the permission is granted, another showNotification does not ask again.
        assertSame(req, sa.getLastRequestedPermission());
    }

    @Test
    public void refusalsStoreTheRefusalAndAPermanentOneOpensSettings() throws Exception {
        Game game = launch();
        AppActivity a = game.activity;
        ShadowActivity sa = shadowOf(a);
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        String[] p = {POST};
        int[] denied = {PERMISSION_DENIED};
        // Rationale is false before the first request and true after the denial, a refusal the
        // user can still reverse: the test expects failed, the refuse preference stored and no
        // settings screen.
        pm.setShouldShowRequestPermissionRationale(POST, false);
        game.send("showNotification", "");
        pm.setShouldShowRequestPermissionRationale(POST, true);
        // 1001 is the request code the test expects showNotification to use.
        a.onRequestPermissionsResult(1001, p, denied);
        assertEquals("[OnNotifications(failed)]", game.events().toString());
        assertTrue(Utils.getSharedPreferencesBoolean(a, "Notification", "refuse"));
        assertNull(settings(sa));
        // Rationale staying false after a second denial marks it as permanent, and the app's
        // notification settings are then opened for this package.
        pm.setShouldShowRequestPermissionRationale(POST, false);
        game.send("showNotification", "");
        a.onRequestPermissionsResult(1001, p, denied);
        assertEquals("[OnNotifications(failed)]", game.events().toString());
        assertEquals(a.getPackageName(), settings(sa).getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
