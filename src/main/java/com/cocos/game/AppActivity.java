/*
 * Starts the engine activity, then hands the activity to the native helpers in a fixed sequence
 * and forwards lifecycle, activity-result and permission callbacks to the helpers that take them.
 * Launch and new intents both pass through keepPushPayload, which leaves notification extras as
 * JSON for the script to fetch. New intents also reach OasisRealize. GooglePayHelper.checkConnect
 * runs on each resume.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos.game.facebook.AudienceNetworkInitializeHelper;
import com.cocos.game.facebook.FaceBookUtils;
import com.cocos.game.facebook.FacebookAdManager;
import com.cocos.game.google.GoogleAdManager;
import com.cocos.game.google.GoogleLoginBridge;
import com.cocos.game.google.GoogleLoginHelper;
import com.cocos.game.google.GooglePayHelper;
import com.cocos.game.nativetool.ShareUtil;
import com.cocos.game.pag.PAGUtils;
import com.cocos.lib.CocosActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's start: hosts the engine and joins every native helper to it.
 */
public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtils.setAppContext(this);
        JsbGeneral.start(this, this);
        GoogleLoginBridge.start(this, this);
        OasisRealize.getInstance(this).enterApp();
        FireUtils.getInstance(this).initialize();
        VoiceRTC.getInstance(this);
        GoogleAdManager.Ins().initialize(this);
        GoogleLoginHelper.Ins().initGoogleLoginHelper(this);
        FacebookAdManager.Ins().initManager(this);
        AudienceNetworkInitializeHelper.initialize(this);
        // FaceBookUtils.init has to run before any loginFacebook call; until then loginFacebook
        // only logs and returns, and its onActivityResult reports false.
        FaceBookUtils.getInstance().init(this);
        PAGUtils.getInstance().initPAG(this);
        // Runs after the helpers are set up; a launch intent with no extras leaves fcmMessage as
        // it was.
        keepPushPayload(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link or push that arrives while the activity runs goes to relinkApp and then replaces
        // the stored payload, so the script sees the newest one.
        OasisRealize.Ins().relinkApp(intent);
        keepPushPayload(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GooglePayHelper.Ins().checkConnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three helpers get each result; FaceBookUtils reports whether its callback manager
        // took it, but that return value is not used here.
        GoogleLoginHelper.Ins().handleActivityResult(requestCode, resultCode, data);
        ShareUtil.handleActivityResult(requestCode, resultCode, data);
        FaceBookUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FireUtils.Ins().onRequestPermissionsResult(requestCode, permissions, grantResults);
        VoiceRTC.Ins().systemPermissionCallback(requestCode, permissions, grantResults);
    }

    /**
     * A tapped notification opens the app with its data as extras; they wait as JSON in
     * JsbGeneral.fcmMessage until the script asks with getFCMMessage.
     */
    private void keepPushPayload(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                // JSONObject.wrap keeps strings and boxed primitives and turns arrays, collections
                // and maps into JSON types; for other objects it can return null, and put with a
                // null value leaves that key out.
                payload.put(key, JSONObject.wrap(extras.get(key)));
            }
        } catch (JSONException e) {
            // A failing put ends the loop, but the keys copied so far are still stored below.
            Log.e("Cocos", "push payload JSON error: " + e.getMessage());
        }
        // Overwrites any payload the script has not fetched yet; e.g. extras type=gift become
        // {"type":"gift"}.
        JsbGeneral.fcmMessage = payload.toString();
    }
}
