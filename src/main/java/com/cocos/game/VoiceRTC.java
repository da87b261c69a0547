/*
 * Wraps an Agora RtcEngine as a single voice-chat instance for the game. getInstance stores the
 * Activity, and startup records the app id and user id and then either creates the engine at once
 * or asks for runtime permissions; in the second case systemPermissionCallback creates the engine
 * once those permissions are granted. The shared flags activated, hasAuthority and inRoom gate
 * every later call: changeMicrophone needs both authority and an engine, and joinRoom and
 * leaveRoom do nothing until the engine exists. Engine events only write logs, and that logging is
 * handed to GlobalObject.runOnUiThread.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.GlobalObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

/**
 * 使用模式：
 * 1. 调用 getInstance 生成实例后，调用 startup 进行系统服务启动，接着按需调整下麦克风。
 * 2. 使用 joinRoom 凭 token 完成加入连麦流程。
 * 3. 在必要的情况下调用 leaveRoom 完成退出连麦的流程
 */
public class VoiceRTC {

    // Fill the App ID in Agora IM
    private String imAppId;

    // An integer that identifies the local user.
    private int userId;

    // Request code used for the runtime permission request
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * @brief This variable defines the current activity interface
     */
    private Activity activity = null;

     /**
     * @brief This variable check if the current service is started up
     */
    private boolean activated = false;

    /**
     * @brief This variable check if the user allow the service operation
     */
    private boolean hasAuthority = false;

    /**
     * @brief This variable check if the current user is in the room
     */
    private boolean inRoom = false;

     /**
     * @brief This variable holds a singleton instance of the VoiceRTC class
     */
    private static VoiceRTC _instance = null;

    // 现在持有的实际 引擎实例
    private RtcEngine rtcEngine;

    // Engine Event Handler
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        private static void logVoiceError(int errorCode) {
            Log.e("Cocos", "##### Voice Error:" + errorCode);
        }

        private static void logJoinChannelSuccess() {
            Log.w("Cocos", "----- 加入频道成功 -----");
        }

        private static void logLeaveChannelSuccess() {
            Log.w("Cocos", "----- 离开频道成功 -----");
        }

        private static void logUserJoined(int uid) {
            Log.w("Cocos", "其他用户:" + uid + "  加入!");
        }

        private static void logUserOffline(int uid) {
            Log.w("Cocos", "用户:" + uid + " 离开频道");
        }

        // Every override first calls the base implementation and then queues only a log call, so
        // none of them changes inRoom or any other VoiceRTC state.
        @Override
        public void onError(int error) {
            super.onError(error);

            GlobalObject.runOnUiThread(() -> logVoiceError(error));
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);

            GlobalObject.runOnUiThread(() -> logJoinChannelSuccess());
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);

            GlobalObject.runOnUiThread(() -> logLeaveChannelSuccess());
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);

            GlobalObject.runOnUiThread(() -> logUserJoined(uid));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);

            GlobalObject.runOnUiThread(() -> logUserOffline(uid));
        }
    };

    /**
     * Private so that instances come only from getInstance, which keeps the one Activity used for
     * permission checks, permission requests and the engine's application context.
     */
    private VoiceRTC(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null, after logging, when getInstance has not run yet, so the instance must be set
     * up before any caller uses this.
     */
    public static VoiceRTC Ins() {
        if (_instance == null) {
            Log.e("Cocos", "Context 未初始化");
        }

        return _instance;
    }

    /**
     * Returns true only if every permission from getRequiredPermissions is granted. On API 31 and
     * above that means both RECORD_AUDIO and READ_PHONE_STATE, and a single denied entry returns
     * false.
     */
    private boolean checkPermissions() {
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the engine from imAppId, the application context and rtcEventHandler, so startup must
     * have stored a non-empty app id first. It runs only while activated is false and an activity
     * is present; otherwise it just logs.
     */
    private void createEngine(boolean force) {
        if (!this.activated && this.activity != null) {
            try {
                if (TextUtils.isEmpty(imAppId)) {
                    Log.e("Cocos", "Agora AppId is empty!");
                    return;
                }
                
                RtcEngineConfig config = new RtcEngineConfig();
                config.mContext = activity.getApplicationContext();
                config.mAppId = imAppId;
                config.mEventHandler = rtcEventHandler;
                this.rtcEngine = RtcEngine.create(config);
                // The engine starts with the local microphone off, and audio is captured only
                // after changeMicrophone(true).
                this.rtcEngine.enableLocalAudio(false);
                this.activated = true;
                Log.v("Cocos", "Agora engine initialized successfully");
            } catch (Exception e) {
                Log.e("Cocos", "Agora initialization failed: " + e.getMessage());
                // A failed create leaves activated false, so a later startup or permission grant
                // can try again.
                this.activated = false;
            }
        } else {
            Log.e("Cocos", "Agora initialization failed: activated: " + this.activated + " activity is null: " + (this.activity == null));
        }
    }

    /**
     * Lazy singleton that keeps the activity only from the first call and ignores the argument on
     * later calls.
     */
    public static VoiceRTC getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new VoiceRTC(activity);
        }

        return _instance;
    }

    /**
     * checkPermissions and every permission request both use this list, so the check and the
     * request always cover the same permissions.
     */
    private String[] getRequiredPermissions() {
        // Android 12 (S) 及以上额外申请读取电话状态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        } else {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        }
    }

    /**
     * @brief 切换麦克风开启与关闭动作
     * @param isEnable 是否开启麦克风？true为开false为关闭
     */
    public void changeMicrophone(boolean isEnable) {
        try {
            // Without authority or an engine, the toggle is not applied and a permission request
            // is made instead. Even after systemPermissionCallback creates the engine, the caller
            // has to call this again to change the microphone.
            if (this.hasAuthority && this.activated) {
                rtcEngine.enableLocalAudio(isEnable);
            } else {
                ActivityCompat.requestPermissions(activity, getRequiredPermissions(), PERMISSION_REQ_ID);
            }
        } catch (Exception e) {
            // Failures are only logged at verbose level, and the caller gets no result.
            Log.v("Cocos", "切换麦克风开关出错！");
        }
    }

    public void joinRoom(String imToken, String channelName) {
        // Logs the token's length rather than its text.
        Log.v("Cocos", "加入频道:" + channelName + ", tokens.length=" + imToken.length());

        // Before the engine exists, the call does nothing and writes no log.
        if (this.activated && this.rtcEngine != null) {
            ChannelMediaOptions option = new ChannelMediaOptions();
            // Joining as broadcaster in a live-broadcasting channel, with microphone publishing
            // and automatic audio subscription, lets this user both speak and hear others. Whether
            // sound is actually sent still depends on enableLocalAudio.
            option.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
            option.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
            option.autoSubscribeAudio = true;
            option.publishMicrophoneTrack = true;

            if (this.inRoom) {
                Log.w("Cocos", "不调用加入房间,因为已经在房间");
            } else {
                Log.w("Cocos", "joinChannel:" + channelName);
                this.rtcEngine.joinChannel(imToken, channelName, this.userId, option);

                // inRoom is set as soon as joinChannel is called, without waiting for
                // onJoinChannelSuccess, and any further joinRoom is skipped until leaveRoom clears
                // the flag.
                this.inRoom = true;
            }
        }
    }

    public void leaveRoom() {
        if (this.activated && this.rtcEngine != null) {
            try {
                // leaveChannel is called only while inRoom is true, and the flag is cleared right
                // after it.
                if (this.inRoom) {
                    this.rtcEngine.leaveChannel();
                    this.inRoom = false;
                } else {
                    Log.w("Cocos", "不调用退出房间,因为本就不在房间");
                }
            }
            catch (Exception e) {
                Log.v("Cocos", "离开频道出错！");
            }
        }
    }

    public void startup(String imAppId, int userId) {
        // An empty or null app id stops the call here, before any state is changed.
        if (TextUtils.isEmpty(imAppId)) {
            Log.e("Cocos", "Invalid Agora AppId");
            return;
        }

        boolean force = false;

        // Once activated, later calls change nothing, so the app id and user id from the first
        // successful startup stay in use.
        if (!this.activated) {
            this.imAppId = imAppId;
            this.userId = userId;

            // With permissions already granted, the engine is made right away. Otherwise the
            // request goes out and engine creation waits for systemPermissionCallback, which
            // reuses the imAppId and userId stored above.
            if (checkPermissions()) {
                this.hasAuthority = true;
                createEngine(force);
            } else {
                ActivityCompat.requestPermissions(activity, getRequiredPermissions(), PERMISSION_REQ_ID);
            }
        }
    }

    /**
     * Expects the Activity's permission results and ignores results for any other request code.
     */
    public void systemPermissionCallback(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean force;

        Log.w("Cocos", "系统权限申请回调！" + "RequestCode:::" + requestCode);

        if (requestCode != PERMISSION_REQ_ID) {
            return;
        }

        // An empty result means the request was interrupted, which grants nothing.
        boolean allGranted = grantResults.length > 0;
        // Example: grantResults {GRANTED, DENIED} ends with allGranted false, hasAuthority false
        // and no engine, while {GRANTED, GRANTED} creates the engine.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        hasAuthority = allGranted;
        force = hasAuthority;

        if (force) {
            createEngine(force);
        } else {
            Log.w("Cocos", "Microphone permission denied by user");
            // Tells the script side about the denial through a ToastMessage event.
            JsbGeneral.jsb.dispatchEventToScript("ToastMessage", "Voice Permission Denied");
            Log.v("Cocos", "语聊权限 被用户拒绝！");
        }
    }
}
