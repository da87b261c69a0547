/*
 * Bridges a Cocos script layer to Android device services. start fetches the JsbBridgeWrapper
 * singleton into the static jsb field and registers one listener per script event name. Each
 * listener reads the string argument, either raw or parsed as JSON, and passes it to a helper for
 * billing, voice rooms, PAG playback, analytics, sharing, ads, clipboard or device info. Replies
 * go back through jsb.dispatchEventToScript, sometimes under a different event name than the
 * request. The static fields channel, jsb and fcmMessage are shared between start, its listeners
 * and any other native code that reads or writes them.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.cocos.game.facebook.FaceBookUtils;
import com.cocos.game.google.GoogleAdManager;
import com.cocos.game.google.GooglePayHelper;
import com.cocos.game.nativetool.ShareUtil;
import com.cocos.game.pag.PAGUtils;
import com.cocos.lib.JsbBridgeWrapper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so other native code can read channel, jsb and fcmMessage without an
 * instance.
 */
public class JsbGeneral {

    
    /**
     * Returned unchanged to script by the getChannelInfo listener; because it is public and
     * mutable, whatever value is set before that event arrives is the one reported, and "wap"
     * otherwise.
     */
    static public String channel = "wap"; // apk 渠道号

    /**
     * Stays null until start runs; every listener dispatches replies through this field rather
     * than a local, so all reply paths depend on start having assigned it.
     */
    static public JsbBridgeWrapper jsb;

    /**
     * Replaces the current primary clip with a plain-text clip labelled "label" holding message.
     */
    static public void clipboard(Context context, String message) {

        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", message);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Builds a compact JSON string with top-level id, os, country, language and versionCode plus a
     * nested device object, e.g.
     * {"id":"…","os":"android","country":"US","language":"en","versionCode":"42","device":{…,"apiLevel":33}}.
     */
    static public String mobileInfo(Context context){
        // ANDROID_ID can come back null, which is mapped to "" below so the key is still written.
        String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        String brandName = android.os.Build.BRAND; //手机厂商（salung） MEIZU
        String hardwareName = android.os.Build.HARDWARE; // 设备名 samsung6830s
        String deviceType = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL; // 设备型号（xGT-S6805）
        String systemVersion = android.os.Build.VERSION.RELEASE; // 操作系统版本 4.1
        // apiLevel is later stored as a JSON number, while every other device field is stored as a
        // string.
        int apiLevel = android.os.Build.VERSION.SDK_INT; // 操作系统版本接口级别

        // 获取版本号
        int versionCode = 0; //应用versionCode
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode; // 版本号
            Log.d("VersionCode", "Version Code: " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        JSONObject deviceJson = new JSONObject();
        try {
            json.put("id", uid != null ? uid : "");
            json.put("os", "android");
            json.put("country", country != null ? country : "");
            json.put("language", lang != null ? lang : "");
            // A code of 42 becomes "42"; 0, whether from a failed lookup or a real code of 0,
            // becomes "" so script sees no version.
            json.put("versionCode", versionCode != 0 ? String.valueOf(versionCode) : "");

            deviceJson.put("brand", brandName != null ? brandName : "");
            deviceJson.put("hardware", hardwareName != null ? hardwareName : "");
            deviceJson.put("manufacturer", deviceType != null ? deviceType : "");
            deviceJson.put("osVersion", systemVersion != null ? systemVersion : "");
            deviceJson.put("apiLevel", apiLevel);

            // The device object is nested only after all its fields are filled, so it appears
            // under the "device" key as a sub-object.
            json.put("device", deviceJson);
        } catch (Exception e) {
            // Any exception from put is only logged, so whatever keys were added before the
            // failure are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * phone is parsed as a full URI rather than a bare number, and the view intent is first
     * limited to the com.whatsapp package.
     */
    static public void openWhatsApp(Activity activity, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
            // 设置包名
            intent.setPackage("com.whatsapp");

            // When no activity in that package resolves, the same URI is started without a package
            // so any app that handles it can open it.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                //可以接收
                activity.startActivity(intent);
                Log.v("Cocos", "whatsapp installed");
            } else {
                // 没有应用可以接收
                Log.v("Cocos", "whatsapp not install");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(phone)));
            }
        } catch (Exception e) {
            // If the first start throws, for example because no activity matches, the unrestricted
            // URI is tried once more.
            Log.v("Cocos", "Exception installed" + e.toString());
            e.printStackTrace();
            // The fallback start has its own try, so a URI that no app can open is only logged.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(phone)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds one pending notification payload for script to pull via getFCMMessage; an empty string
     * means nothing is pending, and volatile makes a write from another thread visible to the
     * listener.
     */
    static volatile public String fcmMessage = "";

    //接收处理js触发的动作
    static public void start(final Context context, final AppActivity activity) {

        // context is cast to Activity by the GoogleApp and showNotification listeners, so it must
        // be an Activity or those events throw ClassCastException; activity is used only by
        // openWhatsApp.
        jsb = JsbBridgeWrapper.getInstance();

        // Ignores arg and replies under the same event name with the current channel value.
        jsb.addScriptEventListener("getChannelInfo", (String  arg) -> {
            Log.v("Cocos", "Native:::getChannelInfo " + arg);
            Log.v("Cocos", "Native Channel Value: " + channel);
            jsb.dispatchEventToScript("getChannelInfo", channel);
        });

        // The reply uses the name "pong" with payload "!!!", so script must listen for "pong", not
        // "ping".
        jsb.addScriptEventListener("ping", (String arg) -> {
            jsb.dispatchEventToScript("pong", "!!!");
        });

        jsb.addScriptEventListener("vibrate", (String arg) -> {

            try {
                // Expects {"time": ms}; {"time":200} vibrates for 200 ms, while a missing or
                // non-numeric time throws JSONException, which is logged and no vibration happens.
                int duration = new JSONObject(arg).getInt("time");
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Devices with no vibrator service or no vibrator hardware skip the call silently.
                if (vibrator != null && vibrator.hasVibrator()) {
                     vibrator.vibrate(duration);
                }
            } catch (JSONException e) {
                Log.e("Cocos", "vibrate JSON 解析错误: " + e.getMessage());
            }
        });

        jsb.addScriptEventListener("mobileInfo", (String arg) -> {
            // Replies under the same event name with the JSON string built by mobileInfo.
            jsb.dispatchEventToScript("mobileInfo", mobileInfo(context));
        });

        // Here arg is the raw URL, not JSON; it is wrapped in an immutable PendingIntent with
        // request code 0 and sent, and a CanceledException is only printed.
        jsb.addScriptEventListener("openWeb", (String url) -> {
            //开始跳转url
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    PendingIntent.FLAG_IMMUTABLE);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        });

        jsb.addScriptEventListener("clipboard", (String arg) -> {
            //set Clipboard and notify js
            clipboard(context, arg);
            // Dispatches "clipboard" with no payload as an acknowledgement; the clipboard2
            // listener below does the same copy without replying.
            jsb.dispatchEventToScript("clipboard");
        });

        //have no dispatch to script
        jsb.addScriptEventListener("clipboard2", (String arg) -> {
            //set Clipboard
            clipboard(context, arg);
        });

        jsb.addScriptEventListener("loginFacebook", (String arg) -> {
            FaceBookUtils.getInstance().loginFacebook();
        });

        //谷歌内购
        jsb.addScriptEventListener("GoogleApp", (String arg) -> {
            // Passes context cast to Activity into the billing helper; the argument is ignored.
            GooglePayHelper.Ins().initHelper((Activity) context);
        });
        jsb.addScriptEventListener("GoogleBuy", (String arg) -> {
            //谷歌内购
            Log.v("Cocos", "jsb 通知: GoogleBuy 内购::: " + arg);
            try {
                // Expects {"pid","userId","trade"}, e.g.
                // {"pid":"coin_100","userId":"u1","trade":"t1"}; any missing key throws, which is
                // logged, and no purchase is started.
                JSONObject json = new JSONObject(arg);

                // 使用 getString 方法提取字符串值
                String pid = json.getString("pid");
                String userId = json.getString("userId");
                String trade = json.getString("trade");
                // 使用提取的变量
                GooglePayHelper.Ins().googleBuy(pid, userId, trade);
            } catch (JSONException e) {
                Log.e("Cocos", "GooglePay JSON 解析错误: " + e.getMessage());
            }
        });

        // Ignores arg; the catch covers any Exception so a helper failure is logged rather than
        // propagated back into the bridge.
        jsb.addScriptEventListener("queryPurchases", (String arg) -> {
            Log.v("Cocos", "jsb 通知: queryPurchases 查询购买记录::: " + arg);
            try {
                // 调用支付助手的查询购买记录方法
                GooglePayHelper.Ins().queryPurchases();
            } catch (Exception e) {
                Log.e("Cocos", "queryPurchases 错误: " + e.getMessage());
            }
        });

        jsb.addScriptEventListener("queryProductInfo", (String arg) -> {

            Log.v("Cocos", "jsb 通知: " + " [查询商品信息] queryProductInfo::: " + arg);
            try {
                // The whole parsed object is handed to the helper; an argument that is not a JSON
                // object is logged and the query is skipped.
                JSONObject json = new JSONObject(arg);
                GooglePayHelper.Ins().queryProductsInfo(json);
            } catch (JSONException e) {
                Log.e("Cocos", "[查询商品信息] JSON 解析错误0: " + e.getMessage());
            }

        });

        // Unlike queryProductInfo, the raw string is passed on unparsed.
        jsb.addScriptEventListener("queryAvailableProducts", (String arg) -> {
            Log.v("Cocos", "jsb 通知: queryAvailableProducts 查询商品::: " + arg);
            try {
                // 调用支付助手的查询商品方法
                GooglePayHelper.Ins().queryAvailableProduct(arg);
            } catch (Exception e) {
                Log.e("Cocos", "queryAvailableProducts 错误: " + e.getMessage());
            }
        });

        // Ignores arg and consumes through the helper, logging any exception.
        jsb.addScriptEventListener("handlePurchase", (String arg) -> {
            Log.v("Cocos", "jsb 通知: handlePurchase 消耗商品::: " + arg);
            try {
                // 调用支付助手的消耗商品方法
                GooglePayHelper.Ins().acknowledgeConsume();
            } catch (Exception e) {
                Log.e("Cocos", "handlePurchase 错误: " + e.getMessage());
            }
        });

        //声网
        jsb.addScriptEventListener("VoiceStartup", (String arg) -> {
            //声网 啟動
            try {
                // Expects {"imAppId": string, "userId": number}, e.g.
                // {"imAppId":"abc","userId":1001}; a missing key or a non-numeric userId is logged
                // and startup is skipped.
                JSONObject json = new JSONObject(arg);

                // 提取参数值
                String imAppId = json.getString("imAppId");
                int userId = json.getInt("userId");

                // 使用提取的变量
                VoiceRTC.Ins().startup(imAppId,userId);

            } catch (JSONException e) {
                Log.e("Cocos", "VoiceStartup JSON 解析错误: " + e.getMessage());
            }

        });

        jsb.addScriptEventListener("JoinVoiceRoom", (String arg) -> {
            //聲網連接房間
            //连接语音房间
            try {
                // Expects {"imToken","imChannel"} as strings; a missing key skips the join and is
                // logged.
                JSONObject json = new JSONObject(arg);

                // 使用 getString 方法提取字符串值
                String imToken = json.getString("imToken");
                String imChannel = json.getString("imChannel");

                // 使用提取的变量
                VoiceRTC.Ins().joinRoom(imToken,imChannel);
            } catch (JSONException e) {
                Log.e("Cocos", "JoinVoiceRoom JSON 解析错误: " + e.getMessage());
            }
        });

        // Ignores arg and leaves the current voice room.
        jsb.addScriptEventListener("LeaveVoiceRoom", (String arg) -> {
            //声网断开连接
            VoiceRTC.Ins().leaveRoom();
        });

        jsb.addScriptEventListener("VoiceMicrophone", (String arg) -> {

            //声网麦克风控制 { mike: true or false }
            try {
                // Expects {"mike": true} or {"mike": false}; a missing or non-boolean value is
                // logged and the microphone state stays as it was.
                JSONObject json = new JSONObject(arg);

                // 使用 getBoolean 方法提取布尔值
                boolean isMike = json.getBoolean("mike");

                // 使用提取的变量
                VoiceRTC.Ins().changeMicrophone(isMike);
            } catch (JSONException e) {
                Log.e("Cocos", "VoiceMicrophone JSON 解析错误: " + e.getMessage());
            }
        });

        // Passes arg unparsed to the room share; RequestRoom below ignores its argument.
        jsb.addScriptEventListener("ShareRoom", (String arg) -> {
            //开始分享房间
            OasisRealize.Ins().roomShare(arg);
        });

        jsb.addScriptEventListener("RequestRoom", (String arg) -> {
            //请求房间
            OasisRealize.Ins().carriedQuery();
        });

        //PAG监听事件
        jsb.addScriptEventListener("playPAG", (String arg) -> {
            Log.d("Cocos", "PAG 开始播放PAG");
            // Plays without an identifier; playPAGById and initPagAsset pass the raw arg instead.
            PAGUtils.getInstance().playPag();
        });

        jsb.addScriptEventListener("playPAGById", (String arg) -> {
            Log.d("Cocos", "PAG 开始播放PAG："+arg);
            PAGUtils.getInstance().playPAGById(arg);
        });

        jsb.addScriptEventListener("initPagAsset", (String arg) -> {
            Log.d("Cocos", "PAG initPagAsset："+arg);
            PAGUtils.getInstance().initPagAsset(arg);
        });

        //Analytics
        jsb.addScriptEventListener("Analytics", (String arg) -> {
            Log.d("Cocos", "开始埋点");
            // The event payload is passed as the raw string, with no parsing here.
            FireUtils.Ins().logAnalyticsEvent(arg);
        });

        //AnalyticsSetUserId
        jsb.addScriptEventListener("AnalyticsSetUserId", (String arg) -> {
            Log.d("Cocos", "设置用户ID" + ": " + arg);
            // arg is used directly as the analytics user id.
            FireUtils.Ins().setUserId(arg);
        });

        //getFCMToken
        jsb.addScriptEventListener("getFCMToken", (String arg) -> {
            Log.d("Cocos", "获取FCM Token");
            // Ignores arg; any token result is produced by the helper, not dispatched here.
            FireUtils.Ins().getFCMToken();
        });

        //areNotificationsEnabled
        jsb.addScriptEventListener("areNotificationsEnabled", (String arg) -> {
            Log.d("Cocos", "监听获取通知权限是否开启");
            // Passes context rather than an Activity, so this check works with any Context.
            FireUtils.Ins().areNotificationsEnabled(context);
        });

        //showNotification
        jsb.addScriptEventListener("showNotification", (String arg) -> {
            Log.d("Cocos", "监听获取通知权限是否开启");
            // Casts context to Activity to show the permission dialog.
            FireUtils.Ins().showNotificationPermissionDialog(((Activity) context));
        });

        //forceACrash
        jsb.addScriptEventListener("forceACrash", (String arg) -> {
            Log.d("Cocos", "强制造成一次崩溃");
            // Ignores arg and asks the helper to crash the app.
            FireUtils.Ins().forceACrash();
        });

        //androidShareText
        jsb.addScriptEventListener("androidShareText", (String arg) -> {
            Log.d("Cocos", "Android:arg");
            // Each sharing event passes arg unparsed to a static ShareUtil method, which must read
            // whatever format script sends.
            ShareUtil.shareText( arg);
        });

        //shareTextWithCallback
        jsb.addScriptEventListener("shareTextWithCallback", (String arg) -> {
            Log.d("Cocos", "shareTextWithCallback:arg");
            ShareUtil.shareTextWithCallback(arg);
        });

        //shareImageWithCallback
        jsb.addScriptEventListener("shareImageWithCallback", (String arg) -> {
            Log.d("Cocos", "shareImageWithCallback:" + arg);
            ShareUtil.shareImageWithCallback(arg);
        });

        //checkAppInstalled
        jsb.addScriptEventListener("checkAppInstalled", (String arg) -> {
            Log.d("Cocos", "checkAppInstalled:arg");
            ShareUtil.checkAppInstalled( arg);
        });

        //openOrInstallApp
        jsb.addScriptEventListener("openOrInstallApp", (String arg) -> {
            Log.d("Cocos", "openOrInstallApp:arg");
            ShareUtil.openOrInstallApp( arg);
        });

        //openInGooglePlay
        jsb.addScriptEventListener("openInGooglePlay", (String arg) -> {
            Log.d("Cocos", "openInGooglePlay:arg");
            ShareUtil.openInGooglePlay( arg);
        });

        //ShowGoogleBannerAd
        jsb.addScriptEventListener("ShowGoogleBannerAd", (String arg) -> {
            Log.d("Cocos", "ShowGoogleBannerAd:"+arg);
            // Uses arg as the position and "" as the unit id; ShowGoogleBannerAdById supplies both
            // from JSON.
            GoogleAdManager.Ins().loadBannerAd(arg,"");
        });

        //ShowGoogleBannerAdById
        jsb.addScriptEventListener("ShowGoogleBannerAdById", (String arg) -> {
            try {
                // Expects {"position","unitId"}; a missing key is logged and no banner is loaded.
                JSONObject json = new JSONObject(arg);
                // 使用 getString 方法提取字符串值
                String position = json.getString("position");
                String unitId = json.getString("unitId");
                Log.d("Cocos", "ShowGoogleBannerAdById:" + " position: " + position + " unitId: " + unitId);
                GoogleAdManager.Ins().loadBannerAd(position, unitId);
            } catch (JSONException e) {
                Log.e("Cocos", "ShowGoogleBannerAdById JSON 解析错误: " + e.getMessage());
            }
        });

        //HideGoogleBannerAd
        jsb.addScriptEventListener("HideGoogleBannerAd", (String arg) -> {
            Log.d("Cocos", "HideGoogleBannerAd:"+arg);
            // Ignores arg and closes the banner.
            GoogleAdManager.Ins().closeBannerAd();
        });

        //ShowGoogleRewardedAd
        jsb.addScriptEventListener("ShowGoogleRewardedAd", (String arg) -> {
            Log.d("Cocos", "ShowGoogleRewardedAd:"+arg);
            // Loads a rewarded ad without an id, while ShowGoogleRewardedAdByID passes arg as the
            // id.
            GoogleAdManager.Ins().loadRewardedAd();
        });

        //ShowGoogleRewardedAdByID
        jsb.addScriptEventListener("ShowGoogleRewardedAdByID", (String arg) -> {
            Log.d("Cocos", "ShowGoogleRewardedAdByID:"+arg);

            GoogleAdManager.Ins().loadRewardedAdByID(arg);
        });

        //ShowGoogleInterstitialAdByID
        jsb.addScriptEventListener("ShowGoogleInterstitialAdByID", (String arg) -> {
            Log.d("Cocos", "ShowGoogleInterstitialAdByID:"+arg);
            // arg is passed as the interstitial ad unit id.
            GoogleAdManager.Ins().loadInterstitialAd(arg);
        });

        jsb.addScriptEventListener("openWhatsApp", (String arg) -> {
            Log.d("Cocos", "openWhatsApp:"+arg);
            // Uses the activity parameter rather than context to start the intent.
            openWhatsApp(activity,arg);
        });

        jsb.addScriptEventListener("getFCMMessage",
                (String arg) -> {
                    Log.d("Cocos", "getFCMMessage:"+arg);

                    // With nothing pending the listener returns without dispatching, so script
                    // gets no event at all rather than an empty one.
                    if(fcmMessage .isEmpty() )
                    {
                        return;
                    }

                    // Delivers the payload under "OnFCMNotification" and then clears the field, so
                    // each stored message is sent to script at most once.
                    jsb.dispatchEventToScript("OnFCMNotification", fcmMessage );
                    fcmMessage = "";
                });
    }
}
