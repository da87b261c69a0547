/*
 * Exercises the share and store helpers reached through the game's script events and through the
 * static ShareUtil calls: text and image sharing through a chooser, result callbacks that carry a
 * callbackId back to the script, installed-app checks, and opening an app or its store page. Each
 * test starts from a launched game whose queued started activities are cleared, prepares the
 * shadow package manager with installed packages or resolvable activities, sends an event, and
 * then inspects the next started intent or the reply event. Shared images are written under the
 * activity's files folder so that they can be handed out through the app's file provider as
 * content URIs.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.cocos.game.nativetool.ShareUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {

    /**
     * Game.launch itself starts an activity (the splash intent read in PagTest), so the queue is
     * cleared to make getNextStartedActivity return only what the test triggered.
     */
    private static Game launch() {
        Game game = Game.launch();
        shadowOf(game.activity).clearNextStartedActivities();
        return game;
    }

    /**
     * Requires exactly one reply event and parses its argument as JSON, so a duplicated callback
     * fails the test.
     */
    private static JSONObject reply(List<String> args) throws Exception {
        assertEquals(1, args.size());
        return new JSONObject(args.get(0));
    }

    /**
     * Asserts the started intent is an ACTION_CHOOSER and returns the inner intent stored under
     * EXTRA_INTENT, which carries the actual text or stream being shared.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static ShadowPackageManager pm(Activity a) {
        return shadowOf(a.getPackageManager());
    }

    /**
     * The activity name is pkg + ".Main", which is the component the launch case expects to be
     * started.
     */
    private static ResolveInfo resolve(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        return ri;
    }

    /**
     * Three bytes under getFilesDir(); the provider query later expects size 3 and the URI path
     * /files/shot.png.
     */
    private static File image(Activity a) throws Exception {
        File f = new File(a.getFilesDir(), "shot.png");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test
    public void androidShareTextOpensChooserWithText() {
        Game game = launch();
        game.send("androidShareText", "come play");
        assertEquals("come play", shared(shadowOf(game.activity).getNextStartedActivity())
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextWithCallbackReportsChooserResult() throws Exception {
        Game game = launch();
        game.send("shareTextWithCallback", "{\"text\":\"hi\",\"callbackId\":\"c1\"}");
        IntentForResult req = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals("hi", shared(req.intent).getStringExtra(Intent.EXTRA_TEXT));
        // The chooser must be started without FLAG_ACTIVITY_NEW_TASK, because the callback depends
        // on the result coming back to this activity.
        assertEquals(0, req.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The reported platform is the package of the component in the result intent, here
        // "com.chat" from com.chat/com.chat.Send.
        shadowOf(game.activity).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.chat", "com.chat.Send")));
        JSONObject r = reply(Game.args(game.events(), "handleShareCallback"));
        assertEquals("c1", r.getString("callbackId"));
        assertTrue(r.getBoolean("success"));
        assertEquals("com.chat", r.getString("platform"));

        game.send("shareTextWithCallback", "{\"text\":\"hi\",\"callbackId\":\"c2\"}");
        req = shadowOf(game.activity).getNextStartedActivityForResult();
        // A cancelled result with no data gives success false and platform "unknown", still tagged
        // with the second callbackId "c2".
        shadowOf(game.activity).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        r = reply(Game.args(game.events(), "handleShareCallback"));
        assertEquals("c2", r.getString("callbackId"));
        assertFalse(r.getBoolean("success"));
        assertEquals("unknown", r.getString("platform"));
    }

    @Test
    public void shareImageWithCallbackSharesContentUri() throws Exception {
        Game game = launch();
        File f = image(game.activity);
        game.send("shareImageWithCallback", new JSONObject().put("image", f.getPath())
                .put("callbackId", "i1").toString());
        IntentForResult req = shadowOf(game.activity).getNextStartedActivityForResult();
        Uri uri = shared(req.intent).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(0, req.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The stream is a content URI from the com.cocos.game.fileprovider authority rather than a
        // file path, with the files folder entry mapped to /files/shot.png.
        assertEquals("content", uri.getScheme());
        assertEquals("com.cocos.game.fileprovider", uri.getAuthority());
        assertEquals("/files/shot.png", uri.getPath());
        // Querying the URI yields the display name in column 0 and the size in column 1,
        // "shot.png" and 3.
        try (Cursor c = game.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shot.png", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        shadowOf(game.activity).receiveResult(req.intent, Activity.RESULT_OK, null);
        JSONObject r = reply(Game.args(game.events(), "handleShareCallback"));
        assertEquals("i1", r.getString("callbackId"));
        assertTrue(r.getBoolean("success"));

        // For a file that does not exist, no reply event is returned and no chooser is started.
        assertTrue(game.send("shareImageWithCallback", new JSONObject()
                .put("image", f.getPath() + ".gone").put("callbackId", "i2").toString()).isEmpty());
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }

    @Test
    public void checkAppInstalledAnswersAsDevice() throws Exception {
        Game game = launch();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.friend.app";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // Only a package installed in the shadow package manager answers true; com.absent.app is
        // never registered, so it answers false.
        pm(game.activity).installPackage(pi);
        JSONObject r = reply(Game.args(game.send("checkAppInstalled",
                "{\"packageName\":\"com.friend.app\",\"callbackId\":\"k1\"}"), "handleCheckInstalledCallback"));
        assertEquals("k1", r.getString("callbackId"));
        assertTrue(r.getBoolean("installed"));
        r = reply(Game.args(game.send("checkAppInstalled",
                "{\"packageName\":\"com.absent.app\",\"callbackId\":\"k2\"}"), "handleCheckInstalledCallback"));
        assertEquals("k2", r.getString("callbackId"));
        assertFalse(r.getBoolean("installed"));
        // Without packageName nothing at all is sent back, not even installed false.
        assertTrue(game.send("checkAppInstalled", "{\"callbackId\":\"k3\"}").isEmpty());
    }

    @Test
    public void openOrInstallAppLaunchesOrOpensStore() {
        Game game = launch();
        // Registers a launcher activity for the package so that its launch intent resolves to
        // com.friend.app.Main.
        pm(game.activity).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.friend.app"), resolve("com.friend.app"));
        game.send("openOrInstallApp", "{\"packageName\":\"com.friend.app\",\"isInstalled\":true}");
        assertEquals(new ComponentName("com.friend.app", "com.friend.app.Main"),
                shadowOf(game.activity).getNextStartedActivity().getComponent());

        // With activity checking on, Robolectric only starts intents that a registered activity
        // resolves, so each store case below depends on the resolver added just before it.
        shadowOf(game.activity.getApplication()).checkActivities(true);
        pm(game.activity).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.a")), resolve("com.store"));
        // isInstalled false sends the user to the store, and with a market handler present the
        // market details URI is what gets started.
        game.send("openOrInstallApp", "{\"packageName\":\"com.a\",\"isInstalled\":false}");
        assertEquals("market://details?id=com.a",
                shadowOf(game.activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.b";
        pm(game.activity).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), resolve("com.browser"));
        // For com.b only the https Play web page has a handler, and that web URL is what gets
        // started.
        game.send("openOrInstallApp", "{\"packageName\":\"com.b\",\"isInstalled\":false}");
        assertEquals(web, shadowOf(game.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openInGooglePlayOpensStoreOrWebPage() {
        Game game = launch();
        shadowOf(game.activity.getApplication()).checkActivities(true);
        pm(game.activity).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.a")), resolve("com.store"));
        // openInGooglePlay takes the bare package name as its argument and picks market or web the
        // same way as openOrInstallApp.
        game.send("openInGooglePlay", "com.a");
        assertEquals("market://details?id=com.a",
                shadowOf(game.activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.b";
        pm(game.activity).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), resolve("com.browser"));
        game.send("openInGooglePlay", "com.b");
        assertEquals(web, shadowOf(game.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void staticCallsAnswerAsDevice() throws Exception {
        Game game = launch();
        File f = image(game.activity);
        // Each static call is followed by game.events() before the started activity is read.
        ShareUtil.shareImage(f.getPath());
        game.events();
        Uri uri = shared(shadowOf(game.activity).getNextStartedActivity())
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.cocos.game.fileprovider", uri.getAuthority());
        // A missing file starts nothing.
        ShareUtil.shareImage(f.getPath() + ".gone");
        game.events();
        assertNull(shadowOf(game.activity).getNextStartedActivity());
        // A file that exists but lies in the system temp folder, outside the files folder, also
        // starts nothing.
        File outside = File.createTempFile("outside", ".png");
        ShareUtil.shareImage(outside.getPath());
        game.events();
        assertNull(shadowOf(game.activity).getNextStartedActivity());

        assertTrue(ShareUtil.isFileExists(f.getPath()));
        assertFalse(ShareUtil.isFileExists(f.getPath() + ".gone"));
        // The permission reads false until WRITE_EXTERNAL_STORAGE is granted on the application
        // shadow.
        assertFalse(ShareUtil.hasStoragePermission());
        shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(ShareUtil.hasStoragePermission());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), ShareUtil.getExternalStoragePath());
    }
}
