/*
 * Robolectric tests for the device jobs the script requests over the bridge: channel and ping
 * replies, vibration, device info, opening links, clipboard copies, room links and room sharing,
 * and a forced crash. Each test launches AppActivity through Game, sends one or more events and
 * checks the replies or the shadowed system services and started activities. Room tests clear the
 * OasisRealize singleton first so a room from an earlier launch cannot answer.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static Game launchWithFreshRooms(Intent intent) throws Exception {
        // Clears the singleton so the launch below creates OasisRealize anew for this intent.
        Game.clearStatic(OasisRealize.class, "_instance");
        return Game.launch(intent);
    }

    @Test
    public void channelAndPing() {
        Game game = Game.launch();
        assertEquals(List.of("wap"), Game.args(game.send("getChannelInfo", ""), "getChannelInfo"));
        // ping is answered with a pong event whose argument is "!!!".
        assertEquals(List.of("!!!"), Game.args(game.send("ping", ""), "pong"));
    }

    @Test
    public void vibrateTakesTimeAndLogsBadJson() {
        Game game = Game.launch();
        Vibrator vibrator = (Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // An argument that is not JSON starts no vibration and logs a message beginning "vibrate
        // JSON"; the time key is the length in milliseconds, 200 here.
        game.send("vibrate", "not json");
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowLog.getLogsForTag("Cocos").stream().anyMatch(l -> l.msg.startsWith("vibrate JSON")));
        game.send("vibrate", "{\"time\":200}");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void mobileInfoSendsDeviceJson() throws Exception {
        Game game = Game.launch();
        // The single mobileInfo reply is JSON with os, country, language, versionCode and a device
        // object holding apiLevel and manufacturer joined to model.
        JSONObject info = new JSONObject(Game.args(game.send("mobileInfo", ""), "mobileInfo").get(0));
        assertEquals("android", info.getString("os"));
        assertEquals(Locale.getDefault().getCountry(), info.getString("country"));
        assertEquals(Locale.getDefault().getLanguage(), info.getString("language"));
        assertEquals("1", info.getString("versionCode"));
        assertEquals(Build.VERSION.SDK_INT, info.getJSONObject("device").getInt("apiLevel"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getJSONObject("device").getString("manufacturer"));
    }

    @Test
    public void openWebStartsView() {
        Game game = Game.launch();
        game.send("openWeb", "https://example.com/a");
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/a"), started.getData());
    }

    @Test
    public void openWhatsAppUsesWhatsAppWhenInstalled() {
        Game game = Game.launch();
        String link = "https://wa.me/123";
        // With no app able to take the link, the view intent goes out without a package.
        game.send("openWhatsApp", link);
        Intent any = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Uri.parse(link), any.getData());
        assertNull(any.getPackage());

        ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Once an activity in the com.whatsapp package declares a filter for https view intents,
        // the intent is pinned to that package.
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(wa);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(wa, filter);
        game.send("openWhatsApp", link);
        Intent pinned = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("com.whatsapp", pinned.getPackage());
        assertEquals(Uri.parse(link), pinned.getData());

        shadowOf(game.activity).clearNextStartedActivities();
        // checkActivities makes Robolectric refuse intents that no activity resolves, so this link
        // starts nothing and the call must not throw out of send.
        shadowOf(game.activity.getApplication()).checkActivities(true);
        game.send("openWhatsApp", "whatsapp://send?phone=123");
        assertNull(shadowOf(game.activity).getNextStartedActivity());
    }

    @Test
    public void clipboardCopiesAndReplies() {
        Game game = Game.launch();
        ClipboardManager cm = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // clipboard copies and sends one clipboard reply; clipboard2 copies without any reply.
        List<com.cocos.lib.JsbBridgeWrapper.ScriptEvent> events = game.send("clipboard", "one");
        assertEquals("one", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, events.size());
        assertEquals("clipboard", events.get(0).name);
        assertTrue(game.send("clipboard2", "two").isEmpty());
        assertEquals("two", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void roomLinksAnswerOnce() throws Exception {
        Game game = launchWithFreshRooms(new Intent(Intent.ACTION_VIEW, Uri.parse("cocosgame://join?room=42")));
        // The room number from the launch link is answered once; later requests get nothing until
        // a new link arrives through onNewIntent.
        assertEquals(List.of("42"), Game.args(game.send("RequestRoom", ""), "ResponseRoom"));
        assertTrue(game.send("RequestRoom", "").isEmpty());
        game.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cocosgame://join?room=77")));
        assertEquals(List.of("77"), Game.args(game.send("RequestRoom", ""), "ResponseRoom"));
        assertTrue(game.send("RequestRoom", "").isEmpty());
    }

    @Test
    public void shareRoomStartsChooser() throws Exception {
        Game game = launchWithFreshRooms(new Intent(Intent.ACTION_MAIN));
        game.send("ShareRoom", "join room 42");
        Intent chooser = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text is the argument as given.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("join room 42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void forceACrashSendsReportsThenThrows() {
        Game game = Game.launch();
        int before = FirebaseCrashlytics.sendUnsentReportsCount();
        // The crash job first sends unsent Crashlytics reports, raising the count by one, then
        // throws a RuntimeException with message "Test Crash" that escapes send.
        assertEquals("Test Crash", assertThrows(RuntimeException.class, () -> game.send("forceACrash", "")).getMessage());
        assertEquals(before + 1, FirebaseCrashlytics.sendUnsentReportsCount());
    }
}
