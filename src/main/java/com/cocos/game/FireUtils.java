/*
 * Bridges the game's script layer to Firebase on Android: analytics events, the user id, a
 * Crashlytics test crash, FCM token lookup and the notification-permission flow. getInstance
 * creates the single instance with the activity and also initializes the Firebase app. initialize
 * then checks Google Play services and creates the analytics handle only if they are available, so
 * each analytics method logs or skips until that has happened. Results return to script through
 * JsbGeneral.jsb.dispatchEventToScript, several of them posted onto the game thread. The
 * permission flow runs from showNotificationPermissionDialog, which requests code 1001, to
 * onRequestPermissionsResult, which the activity must forward here and which reads
 * shouldShowNotification and a stored refuse flag.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FireUtils {
    /**
     * Created only by getInstance, and the same object is kept for the life of the process.
     */
    private static FireUtils _instance = null;
    private Activity activity;
    private FirebaseAnalytics analytics;
    /**
     * Set by initialize from the Google Play services check. Other methods gate on analytics
     * instead.
     */
    private boolean isSupport = false;
    /**
     * The rationale state captured just before the permission prompt, so the result handler can
     * compare it with the state after the user answers.
     */
    private boolean shouldShowNotification;

    private FireUtils(Activity activity){
        this.activity=activity;
    }

    /**
     * Returns null, and logs an error, if getInstance has not been called yet.
     */
    public static FireUtils Ins(){
        if (_instance == null)
        {
            Log.e("Cocos", "Context 未初始化");
        }
        return _instance;
    }

    /**
     * The first call wins: a later call with another activity still returns the instance bound to
     * the first activity, and FirebaseApp is initialized only that first time.
     */
    public static FireUtils getInstance(Activity activity){
        if (_instance == null){
            _instance = new FireUtils(activity);
            FirebaseApp.initializeApp(activity);
        }
        return _instance;
    }

    /**
     * Runtime notification permission exists only from API 33 (TIRAMISU). Below that this method
     * does nothing, and the caller opens settings instead.
     */
    private void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int check = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS);
            Log.d("Cocos", "[Notify] check: " + check);
            Log.d("Cocos", "[Notify] check compare: " + PackageManager.PERMISSION_GRANTED);

            if (check != PackageManager.PERMISSION_GRANTED) {
                Log.d("Cocos", "[Notify] requestPermissions");
                shouldShowNotification = shouldShowPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS);
                // Request code 1001 must match the check in onRequestPermissionsResult, or the
                // answer is ignored.
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        1001);
            }
        }
    }

    private boolean shouldShowPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Opens this app's page in the system notification settings, identified by package name.
     */
    private void showNotificationPermissionDialogBySelf() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    //判断Android系统下通知是否开启
    public void areNotificationsEnabled(Context context) {
        // Sends the result to script as the text "true" or "false", directly on the calling
        // thread.
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        Log.d("Cocos", "[Java Notify]" +enabled);
        JsbGeneral.jsb.dispatchEventToScript("OnNotificationsEnabled", String.valueOf(enabled));
    }

    /**
     * Expects JSON such as {"group":"","data":{"level":3}}. Each data value is read with
     * getString, so 3 is stored as "3", and that example logs custom_event with level="3". A
     * missing group, or data that is not an object, raises JSONException and nothing is logged.
     */
    public void logAnalyticsEvent(String jsonString) {
        if (analytics != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                Bundle params = new Bundle();
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = data.getString(key);
                        params.putString(key, value);
                    }
                }

                String group = jsonObject.getString("group");
                //基准事件
                if (group.equals("")) {
                    analytics.logEvent("custom_event", params);
                } else {
                    analytics.logEvent(group, params);
                }
            } catch (JSONException e) {
                Log.e("Cocos", "JSON 解析失败: " + e.getMessage());
            }
        } else {
            Log.e("Cocos", "Firebase 未初始化");
        }
    }

    /**
     * Logged as the "login" event each time initialize finds Play services. Keys missing from
     * Utils.mobileInfo fall back to "" or 0, so the event always carries every parameter.
     */
    public void deviceInfo() {
        if (analytics != null) {
            Bundle params = new Bundle();
            JSONObject info = Utils.mobileInfo(activity);
            try {
                params.putString("deviceBrand", info.optString("deviceBrand", ""));
                params.putString("deviceHardware", info.optString("deviceHardware", ""));
                params.putString("deviceModel", info.optString("deviceModel", ""));
                params.putString("deviceManufacturer", info.optString("deviceManufacturer", ""));
                params.putString("osVersion", info.optString("osVersion", ""));
                params.putInt("sdkVersion", info.optInt("sdkVersion", 0));
                params.putString("androidId", info.optString("androidId", ""));
                params.putString("packageName", info.optString("packageName", ""));
                params.putString("appVersion", info.optString("appVersion", ""));
                params.putLong("codeVersion", info.optLong("codeVersion", 0));
                params.putString("language", info.optString("language", ""));
                params.putString("country", info.optString("country", ""));

                analytics.logEvent("login", params);
                Log.v("Cocos", "Login埋点:设备信息");
            } catch (Exception e) {
                Log.e("DeviceInfo", "Error logging Firebase event", e);
            }
        } else {
            Log.e("DeviceInfo", "FirebaseAnalytics is not initialized.");
        }
    }

    /**
     * Pending reports are sent first so earlier reports are not held back. The throw then crashes
     * the app for a Crashlytics test.
     */
    public void forceACrash() {
        FirebaseCrashlytics.getInstance().sendUnsentReports();
        throw new RuntimeException("Test Crash");
    }

    /**
     * The token arrives asynchronously in the listener, not when this method returns. Script
     * receives OnFCMTokenResult later, with the token or an empty string on failure.
     */
    public void getFCMToken(){
        Log.d("FCM", "getFCMToken 1");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        Log.d("FCM", "getFCMToken 2");
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            Log.d("FCM", "Token 获取成功: " + token);
                        } else {
                            Log.e("FCM", "Token 获取失败", task.getException());
                        }
                        // A successful task with a null result is treated as a failure, so script
                        // never receives null.
                        if (task.isSuccessful() && task.getResult() != null) {
                            String fcmToken = task.getResult();
                            // Dispatch is posted to the game thread rather than run on the task
                            // listener's thread.
                            CocosHelper.runOnGameThread(() -> FireUtils.sendTokenResult(fcmToken));
                        } else {
                            CocosHelper.runOnGameThread(FireUtils::sendTokenFailure);
                        }
                    }
                });
    }

    private static void sendTokenResult(String token) {
        JsbGeneral.jsb.dispatchEventToScript("OnFCMTokenResult", token);
    }

    private static void sendTokenFailure() {
        JsbGeneral.jsb.dispatchEventToScript("OnFCMTokenResult", "");
    }

    /**
     * Must run after getInstance and before any analytics call. Without Play services, analytics
     * stays null for the whole session.
     */
    public void initialize() {
        isSupport = isGooglePlayServicesAvailable(activity);
        if (isSupport)
        {
            analytics = FirebaseAnalytics.getInstance(activity);
            Log.d("Firebase", "FirebaseInit");
            deviceInfo();
        }
        else
        {
            Log.e("Cocos", "Google Play Services 不支持");
        }
    }


    /**
     * Only ConnectionResult.SUCCESS counts. Any other code, such as missing or outdated services,
     * gives false.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Logs an event with a single parameter named by message. For example,
     * logEvent("shop","item","sword") logs event "shop" with item="sword". Does nothing, without
     * logging, before initialize.
     */
    public void logEvent(String group, String message, String params) {
        if (analytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString(message, params);
                analytics.logEvent(group, bundle);
            } catch (Exception e) {
                Log.e("logEvent", "Error logging Firebase event", e);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1001) {
            // Read after the user has answered, so it reflects the new state, unlike
            // shouldShowNotification.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.POST_NOTIFICATIONS);
            // An empty grantResults, as when the prompt is interrupted, is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户授予了通知权限
                Log.d("Cocos", "[Notify] onRequestPermissionsResult OK");
                CocosHelper.runOnGameThread(() ->JsbGeneral.jsb.dispatchEventToScript("OnNotifications", "success"));
            } else {
                // 权限被拒绝，可以选择再次请求或提示用户手动开启
                if (shouldShowRationale) {
                    // Once the system reports that a rationale is due, the refusal is persisted,
                    // so later calls know the user has denied at least once.
                    Utils.setSharedPreferencesBoolean(activity, Utils.NOTIFICATION_PREFS_NAME, "refuse", true);
                }
                // If no refusal has been stored yet, a denial only logs and sends nothing to
                // script.
                if (Utils.getSharedPreferencesBoolean(activity, Utils.NOTIFICATION_PREFS_NAME, "refuse")) {
                    //用户永久拒绝(! & !)
                    if (!shouldShowRationale && !shouldShowNotification) {
                        showNotificationPermissionDialogBySelf();
                    }
                    CocosHelper.runOnGameThread(() ->JsbGeneral.jsb.dispatchEventToScript("OnNotifications", "failed"));
                }
                Log.d("Cocos", "[Notify] onRequestPermissionsResult Fail");
            }
        }

    }
    /**
     * Before initialize, the id is only logged and never reaches analytics.
     */
    public void setUserId(String userId) {
        if (analytics != null) {
            try {
                Log.d("Cocos", "setUserId："+userId);
                analytics.setUserId(userId);
            } catch (Exception e) {
                Log.e("Cocos", "setUserId Error logging Firebase event", e);
            }
        } else {
            Log.d("Cocos", "setUserId analytics is null"+userId);
        }
    }


    public void showNotificationPermissionDialog(final Activity activity) {
        Log.d("Cocos", "[Java Notify] 调用弹窗");
        // Posted to the UI thread because both the permission request and startActivity are made
        // from here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int sdkInt = Build.VERSION.SDK_INT;
                Log.d("Cocos", "[Notify] showNotificationPermissionDialog run sdkInt: " + sdkInt);
                Log.d("Cocos", "[Notify] sdk: " + sdkInt);
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission(activity);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);
                }
            }
        });
    }

}
