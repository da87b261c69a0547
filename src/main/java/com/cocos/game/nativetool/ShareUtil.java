/*
 * Carries out native sharing, app-install checks and store links for the Cocos script layer. Each
 * method gets the current CocosActivity from GlobalObject and builds Android intents, which it
 * starts on the UI thread. Results go back to script as JSON events dispatched through
 * JsbGeneral.jsb on the game thread. The callback variants read a JSON argument that holds a
 * callbackId and store one pending ShareCallback in a static field. When the activity is an
 * AppActivity, they start the chooser with SHARE_REQUEST_CODE. The host must pass its
 * onActivityResult calls to handleActivityResult, which fires that callback and clears it. A newer
 * request replaces a callback that is still pending.
 */
package com.cocos.game.nativetool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.game.JsbGeneral;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.GlobalObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {
    private static final String TAG = "Cocos";
    /**
     * Request code that the callback share methods use for startActivityForResult and that
     * handleActivityResult compares against.
     */
    private static final int SHARE_REQUEST_CODE = 10001;

    /**
     * Builds {"callbackId","success","platform"} and dispatches it as the "handleShareCallback"
     * script event on the game thread via CocosHelper.runOnGameThread. If no activity is
     * available, nothing is dispatched and no error is logged.
     */
    private static void sendShareResult(final String callbackId, boolean success, String platform) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callbackId", callbackId);
            jsonObject.put("success", success);
            jsonObject.put("platform", platform);

            // 通过 JsbGeneral 发送结果
            if (getActivity() != null) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbGeneral.jsb.dispatchEventToScript("handleShareCallback",jsonObject.toString());
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "创建JSON失败: " + e.getMessage());
        }
    }

    /**
     * 在您的Activity的onActivityResult方法中添加此方法调用
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no callback is pending, are ignored.
        if (requestCode == SHARE_REQUEST_CODE && currentCallback != null) {
            // Success means the chooser returned RESULT_OK. The platform is the package of the
            // component set on the returned intent, for example "com.example.app", and falls back
            // to "unknown".
            boolean success = (resultCode == Activity.RESULT_OK);
            String platform = "unknown";
            if (data != null) {
                ComponentName componentName = data.getComponent();
                if (componentName != null) {
                    platform = componentName.getPackageName();
                }
            }
            currentCallback.onShareResult(success, platform);
            // Cleared after firing so that a later result with the same request code cannot report
            // to the same callbackId twice.
            currentCallback = null;
        }
    }

    public static void shareText(String message) {
        try {
            final CocosActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "无法获取Activity实例");
                return;
            }
            // The intent is built and started later on the UI thread, so the outer catch only
            // covers getting the activity and posting the runnable, not errors from startActivity.
            activity.runOnUiThread(() -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");

                Intent chooserIntent = Intent.createChooser(intent, "分享到");
                // NEW_TASK lets the chooser start as a plain startActivity call with no result
                // expected.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(chooserIntent);
            });
        } catch (Exception e) {
            Log.e(TAG, "分享文本失败: " + e.getMessage());
        }
    }

    public static void shareImage(String path) {
        try {
            final CocosActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "无法获取Activity实例");
                return;
            }
            // The file is checked on the calling thread before anything is posted, so a missing
            // file only logs and returns.
            final File file = new File(path);
            if (!file.exists()) {
                Log.e(TAG, "图片文件不存在: " + path);
                return;
            }
            activity.runOnUiThread(() -> {
                try {
                    // The authority is the app package name plus ".fileprovider". It must match a
                    // FileProvider declared in the manifest whose paths cover the file, otherwise
                    // getUriForFile throws and the inner catch logs it.
                    Uri fileUri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".fileprovider",
                            file);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.setType("image/*");
                    // Lets the receiving app read the content URI without needing storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent, "分享图片");
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    activity.startActivity(chooserIntent);
                } catch (Exception e) {
                    Log.e(TAG, "分享图片异常: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "分享图片失败: " + e.getMessage());
        }
    }

    /**
     * The cast throws ClassCastException if the global activity is not a CocosActivity. A null
     * activity passes through, and callers check for it.
     */
    private static CocosActivity getActivity() {
        return (CocosActivity) GlobalObject.getActivity();
    }

    /**
     * 获取外部存储根目录路径
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 检查是否有存储权限
     */
    public static boolean hasStoragePermission() {
        CocosActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // Checks only WRITE_EXTERNAL_STORAGE. The method returns false when there is no activity
        // rather than throwing.
        int permissionCheck = activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查指定路径的文件是否存在
     * @param filePath 文件路径
     * @return 文件是否存在
     */
    public static boolean isFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    // 当前等待分享结果的回调
    private static ShareCallback currentCallback;

    // 回调接口

    public interface ShareCallback {
        void onShareResult(boolean success, String platform);
    }
    /**
     * Expects JSON with "image" (file path) and "callbackId". A missing key throws JSONException
     * into the outer catch. That error, no activity, or a missing file each return after logging,
     * without sending any result to script.
     */
    public static void shareImageWithCallback(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            final String path = jsonObject.getString("image");
            final String callbackId = jsonObject.getString("callbackId");

            final CocosActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "无法获取Activity实例");
                return;
            }
            final File file = new File(path);
            if (!file.exists()) {
                Log.e(TAG, "图片文件不存在: " + path);
                return;
            }

            // Set before the chooser is posted, so it is already in place when
            // handleActivityResult receives the chooser's result.
            currentCallback = (success, platform) -> {
                sendShareResult(callbackId, success, platform);
            };

            activity.runOnUiThread(() -> {
                try {
                    Uri fileUri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".fileprovider",
                            file);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent, "分享图片");

                    // Only an AppActivity gets the result-tracked chooser. Any other activity
                    // starts it untracked and reports failure with platform "unknown" right away,
                    // while the pending callback stays set.
                    if (activity instanceof AppActivity) {
                        activity.startActivityForResult(chooserIntent, SHARE_REQUEST_CODE);
                    }else{
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooserIntent);
                        Log.e(TAG, "分享图片结果: " + "失败");
                        sendShareResult(callbackId, false, "unknown");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "分享图片异常: " + e.getMessage());
                    // Exceptions inside the UI runnable, such as a FileProvider URI failure, are
                    // reported to script as failure with platform "unknown".
                    sendShareResult(callbackId, false, "unknown");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "分享图片失败: " + e.getMessage());
        }
    }
    /**
     * Expects JSON with "text" and "callbackId". Unlike the image variant, a missing activity is
     * reported to script as failure with platform "no_activity". The runnable has no inner try, so
     * errors while starting the chooser are not reported.
     */
    public static void shareTextWithCallback(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            final String message = jsonObject.getString("text");
            final String callbackId = jsonObject.getString("callbackId");

            final CocosActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "无法获取Activity实例");
                sendShareResult(callbackId, false, "no_activity");
                return;
            }

            currentCallback = (success, platform) -> {
                sendShareResult(callbackId, success, platform);
            };

            activity.runOnUiThread(() -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");

                Intent chooserIntent = Intent.createChooser(intent, "分享到");
                if (activity instanceof AppActivity) {
                    activity.startActivityForResult(chooserIntent, SHARE_REQUEST_CODE);
                }else{
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(chooserIntent);
                    sendShareResult(callbackId, false, "unknown");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "分享文本失败: " + e.getMessage());
        }
    }

    /**
     * Copies each map entry into a JSONObject and dispatches the JSON string as the named script
     * event on the game thread. Values JSONObject rejects, such as NaN doubles, throw
     * JSONException, which is logged, and nothing is sent. Unlike sendShareResult, this does not
     * check for an activity.
     */
    public static void sendJsonToTS(final String eventName, final Map<String, Object> map) {
        try {
            final JSONObject jsonObject = new JSONObject();
            for (String key : map.keySet()){
                Object value = map.get(key);
                jsonObject.put(key,value);
            }
            // 通过 JsbGeneral 发送结果
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbGeneral.jsb.dispatchEventToScript(eventName, jsonObject.toString());
                }
            });
        } catch (JSONException e) {
            Log.d(TAG, "sendJsonToTS error: " + e.getMessage());
        }
    }


    public static void openInGooglePlay(final String appId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 尝试打开Google Play应用
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 如果Google Play应用不存在，打开浏览器
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                        getActivity().startActivity(browserIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 检查应用是否已安装
     */
    public static void checkAppInstalled(String jsonString) {
        // Runs synchronously on the calling thread. getPackageInfo either succeeds, meaning
        // installed, or throws NameNotFoundException, meaning not installed. Both paths send
        // "handleCheckInstalledCallback" with "installed" and "callbackId", while invalid input
        // JSON only logs.
        try {
            JSONObject params = new JSONObject(jsonString);
            String packageName = params.getString("packageName");
            String callbackId = params.getString("callbackId");

            boolean isInstalled = false;
            try {
                getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                isInstalled = true;
                Map<String, Object> map = new HashMap<>();
                map.put("installed",isInstalled);
                map.put("callbackId",callbackId);
                sendJsonToTS("handleCheckInstalledCallback",map);
            } catch (PackageManager.NameNotFoundException e) {
                Map<String, Object> map = new HashMap<>();
                map.put("installed",isInstalled);
                map.put("callbackId",callbackId);
                sendJsonToTS("handleCheckInstalledCallback",map);
            }
        } catch (JSONException e) {
            Log.d(TAG, "checkAppInstalled error: " + e.getMessage());
        }

    }

    /**
     * 打开或安装应用
     */
    public static void openOrInstallApp(String jsonString) {
        try {
            JSONObject params = new JSONObject(jsonString);
            final String packageName = params.getString("packageName");
            // The caller decides between launching and installing, typically from an earlier
            // checkAppInstalled result. The package is not re-checked here.
            final boolean isInstalled = params.getBoolean("isInstalled");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isInstalled) {
                            // 尝试打开应用
                            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                            // If the package has no launcher intent, nothing is started and
                            // nothing is reported back.
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(launchIntent);
                            }
                        } else {
                            // 跳转到Google Play安装
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            try {
                                getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // 如果Google Play应用不存在，打开浏览器
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                getActivity().startActivity(browserIntent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "openOrInstallApp error: " + e.getMessage());
        }

    }
}
