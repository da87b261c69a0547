/*
 * Connects Google sign-in to the Cocos script layer in both directions. start registers the
 * loginGoogle and logoutGoogle script events, which forward to the GoogleLoginHelper singleton.
 * onSignInResult and onSignOutSuccess post the outcome back to script on the game thread.
 */
package com.cocos.game.google;

import android.content.Context;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.JsbGeneral;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

public class GoogleLoginBridge {
    private static final String TAG = "Cocos";

    /**
     * Filled by start and used only to register listeners; the static callbacks below dispatch
     * through JsbGeneral.jsb, not this field.
     */
    public static JsbBridgeWrapper jsb;

    /**
     * The access code is passed to script unchanged as the googleLoginInfo event payload.
     */
    public static void onSignInResult(String accessCode){
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbGeneral.jsb.dispatchEventToScript("googleLoginInfo", accessCode);
                Log.d(TAG, "Google login success");
            }
        });
    }

    /**
     * Sends googleSignOutSuc with no payload on the game thread.
     */
    public static void onSignOutSuccess(){
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbGeneral.jsb.dispatchEventToScript("googleSignOutSuc");
                Log.d(TAG, "Google sign out suc");
            }
        });
    }

    /** Initialize */
    public static void start(Context context, AppActivity activity) {

        // Obtain the JsbBridgeWrapper instance
        jsb = JsbBridgeWrapper.getInstance();
        // Set the listener to receive messages from the script layer
        jsb.addScriptEventListener("loginGoogle", arg -> {
            Log.v(TAG, "Native:::loginGoogle " + arg);
            // The script argument is only logged; sign-in does not depend on it.
            GoogleLoginHelper.Ins().signIn();
        });
        jsb.addScriptEventListener("logoutGoogle", arg -> {
            Log.v(TAG, "Native:::logoutGoogle " + arg);
            GoogleLoginHelper.Ins().signOut();
        });
    }
}
