/*
 * Runs Facebook login for the script. init stores the activity and registers one login callback on
 * a fresh callback manager, and loginFacebook starts a public_profile read login on the UI thread.
 * The activity's onActivityResult then feeds the SDK's answer back through that manager. The
 * callback turns success, cancel or error into a JSON string and posts it to the game thread.
 */
package com.cocos.game.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cocos.game.JsbGeneral;
import com.cocos.lib.CocosHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 登录
 * Results reach the script as "facebookLoginInfo", shaped like googleLoginInfo.
 */
public class FaceBookUtils {
    private static final String TAG = "Cocos";
    /** "code" of a failure payload: the user backed out, or the SDK reported an error. */
    private static final int CODE_CANCEL = 1;
    private static final int CODE_ERROR = 2;

    /**
     * Created lazily by the first getInstance; init must still be called on it before login works.
     */
    private static FaceBookUtils _ins;
    private Activity activity;
    private CallbackManager callbackManager;

    public static FaceBookUtils getInstance() {
        if (null == _ins) {
            _ins = new FaceBookUtils();
        }
        return _ins;
    }

    /**
     * 初始化 callback manager 并注册登录回调
     */
    public void init(Activity activity) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        // Each init creates a new callback manager and registers on it, and onActivityResult uses
        // only the manager from the latest init.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoginSuccess(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "[Facebook] login cancel");
                onLoginFailed(CODE_CANCEL, "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "[Facebook] login error: " + error.getMessage());
                // An error without a message is sent with message "" so the payload still carries
                // that key.
                onLoginFailed(CODE_ERROR, error.getMessage() != null ? error.getMessage() : "");
            }
        });
        Log.i(TAG, "[Facebook] init");
    }

    /**
     * 开始登录流程. The result comes back through the activity's onActivityResult.
     */
    public void loginFacebook() {
        // activity is set only by init, so a call before init is refused.
        if (activity == null) {
            Log.e(TAG, "[Facebook] 未初始化");
            return;
        }
        // The login screen starts from the UI thread; the outcome arrives later through
        // onActivityResult, not from this call.
        activity.runOnUiThread(() -> LoginManager.getInstance()
                .logInWithReadPermissions(activity, Collections.singletonList("public_profile")));
    }

    /**
     * 在 Activity 的 onActivityResult 中调用
     * @return true 如果处理了登录结果
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before init, otherwise what the callback manager reports about handling
        // this result.
        return callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void onLoginSuccess(AccessToken accessToken) {
        // token 不写入日志
        Log.i(TAG, "[Facebook] login suc, id: " + accessToken.getUserId());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", accessToken.getUserId());
            jsonObject.put("token", accessToken.getToken());
            // success is the string "1", not a boolean; failures use "0".
            jsonObject.put("success", "1");
            sendResult(jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "[Facebook] login suc 创建JSON失败: " + e.getMessage());
        }
    }

    private void onLoginFailed(int code, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            // A cancel, for example, sends {"code":1,"message":"cancel","success":"0"}.
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            jsonObject.put("success", "0");
            sendResult(jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "[Facebook] login fail 创建JSON失败: " + e.getMessage());
        }
    }

    private static void sendResult(String json) {
        // The dispatch is posted to the game thread rather than made from the SDK callback's
        // thread.
        CocosHelper.runOnGameThread(() -> JsbGeneral.jsb.dispatchEventToScript("facebookLoginInfo", json));
    }
}
