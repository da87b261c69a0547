/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the game script on the game
 * thread: data messages as OnFCMMessage, and refreshed registration tokens as OnFCMTokenResult,
 * the same event FireUtils uses.
 */
package com.cocos.game;

import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

/*
Firebase 云消息推送
 */
public class FirebaseMessageService extends FirebaseMessagingService {
    // 接收到消息时的回调方法  
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 在这里可以处理接收到的推送消息  
        if (remoteMessage.getData().size() > 0) {
            // The data map is serialized to a JSON object string. Messages without a data payload
            // are not forwarded.
            String strData = new Gson().toJson(remoteMessage.getData());
            CocosHelper.runOnGameThread(() -> {
                // 处理自定义数据
                Log.d("Cocos", "onMessageReceived OnFCMMessage: " + strData);
                JsbGeneral.jsb.dispatchEventToScript("OnFCMMessage", strData);
            });
        }
    }

    // 新令牌生成时的回调方法  
    @Override
    public void onNewToken(@NonNull String s) {
        CocosHelper.runOnGameThread(() -> {
            Log.d("Cocos", "onNewToken OnFCMTokenResult: "+ s);
            JsbGeneral.jsb.dispatchEventToScript("OnFCMTokenResult", s);
        });
    }



}
