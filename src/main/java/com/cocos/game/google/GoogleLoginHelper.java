/*
 * Wraps Google Sign-In for one Activity and reports results as JSON strings to GoogleLoginBridge.
 * initGoogleLoginHelper must run first: it stores the Activity and builds a client that requests
 * email, ID, profile and an ID token. signIn then starts the sign-in screen, and the host Activity
 * must pass its onActivityResult calls to handleActivityResult. That method turns the returned
 * account, or the ApiException, into a success or failure payload for
 * GoogleLoginBridge.onSignInResult. signOut notifies GoogleLoginBridge.onSignOutSuccess only when
 * the sign-out task succeeds.
 */
package com.cocos.game.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google 登录帮助类
 * 提供简洁的 API 接口，用于登录和登出操作
 */
public class GoogleLoginHelper {
    private static final String TAG = "GoogleLoginHelper";
    /**
     * Request code that signIn passes to startActivityForResult and that handleActivityResult
     * compares against to recognise the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Created on the first Ins() call without synchronization, then returned on every later call.
     */
    private static GoogleLoginHelper _ins;
    private Activity activity;
    private GoogleSignInClient googleSignInClient;

    private String webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    public static GoogleLoginHelper Ins() {
        if(null == _ins) {
            _ins = new GoogleLoginHelper();
        }
        return _ins;
    }

    /**
     * 初始化 Google 登录客户端
     */
    private void initializeGoogleSignIn() {
        // 配置 Google 登录选项
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()              // 请求邮箱
                .requestId()                 // 请求用户ID
                .requestProfile()            // 请求用户资料（名称、头像等）
                .requestIdToken(webClientId) // 请求 idToken
                .build();

        // 创建 Google Sign-In Client
        googleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
        Log.i(TAG, "[Google] Google sign in");
    }

    /**
     * 初始化 Google 登录帮助类（使用 Web Client ID）
     * @param activity 调用此方法的 Activity
     */
    public void initGoogleLoginHelper(Activity activity) {
        // Stored before initializeGoogleSignIn runs, because GoogleSignIn.getClient uses it as its
        // context and signIn and signOut later start activities and listeners on it.
        this.activity = activity;
        initializeGoogleSignIn();
        Log.i(TAG, "[Google] Google sign init");
    }

    /**
     * 开始登录流程
     */
    public void signIn() {
        // Uses the client built during init, so calling this before initGoogleLoginHelper throws a
        // NullPointerException on the null client.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * 登出当前用户
     */
    public void signOut() {
        googleSignInClient.signOut()
                .addOnCompleteListener(activity, task -> {
                    // A failed sign-out returns without logging or notifying the bridge, so script
                    // code gets no callback in that case.
                    if (!task.isSuccessful()) return;
                    Log.d(TAG, "[Google] Google sign out successful");

                    // 通知登出成功
                    GoogleLoginBridge.onSignOutSuccess();
                });
    }

    /**
     * 处理登录结果
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            Log.i("Cocos", "[Google] Google Sign In Suc");
            // getResult throws ApiException when sign-in failed or was cancelled, which routes to
            // onSignInFailed with the status code instead of onSignInSuccess.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            onSignInSuccess(account);
        } catch (ApiException e) {
            Log.i(TAG, "[Google] Google sign in failed: " + e.getStatusCode(), e);
            onSignInFailed(e.getStatusCode(), e.getMessage());
        }
    }

    /**
     * 登录成功处理
     */
    private void onSignInSuccess(GoogleSignInAccount account) {
        // The "code" field in the success payload is the account object's hashCode, not a status
        // code.
        int code = account.hashCode();
        String id = account.getId();
        // A null display name, photo URL or ID token becomes an empty string so the payload
        // carries "" instead of omitting the key.
        String name = (account.getDisplayName() != null) ? account.getDisplayName() : "";
        String avatar = (account.getPhotoUrl() != null) ? account.getPhotoUrl().toString() : "";
        String idToken = (account.getIdToken() != null) ? account.getIdToken() : "";

        // idToken 不写入日志
        String info = String.format("{\"code\":\"%s\",\"id\":\"%s\",\"name\":\"%s\",\"avatar\":\"%s\"}",
                code, id, name, avatar);
        Log.i("Cocos", info);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("avatar", avatar);
            jsonObject.put("idToken", idToken);
            // Success is sent as the string "1", and onSignInFailed sends "0", so the script side
            // has to compare strings, not booleans.
            jsonObject.put("success", "1");

            // 调用 GoogleLoginBridge onSignInResult
            GoogleLoginBridge.onSignInResult(jsonObject.toString());
            Log.i("Cocos", "[Google] sign in suc 创建JSON成功");
        } catch (JSONException e) {
            Log.e("Cocos", "[Google] sign in suc 创建JSON失败: " + e.getMessage());
        }
    }

    /**
     * 登录失败处理
     */
    private void onSignInFailed(int errorCode, String errorMessage) {

        try {
            JSONObject jsonObject = new JSONObject();
            // The failure payload has the ApiException status code under "code" plus its message,
            // and no account fields.
            jsonObject.put("code", errorCode);
            jsonObject.put("message", errorMessage);
            jsonObject.put("success", "0");

            // 调用 GoogleLoginBridge onSignInResult
            GoogleLoginBridge.onSignInResult(jsonObject.toString());
            Log.i("Cocos", "[Google] sign in fail 创建JSON成功");
        } catch (JSONException e) {
            Log.e("Cocos", "[Google] sign in fail  创建JSON失败: " + e.getMessage());
        }
    }

    /**
     * 在 Activity 的 onActivityResult 中调用此方法处理登录结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     * @return true 如果处理了登录结果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code returns false without touching the data, so the caller can route
        // that result to another handler.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
            return true;
        }
        return false;
    }
}
