/*
 * Keeps a resource version string in private SharedPreferences and decides whether a server
 * version is newer by comparing dot-separated numeric parts. shouldUpdateResources reads the
 * stored value, defaulting to 1.0.0, and compares it with the server's. Nothing here stores the
 * server version, so a caller must call saveResourceVersion after updating or the check keeps
 * answering true.
 */
package com.cocos.game.pag;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PagVersionManager {
    private static final String TAG = "Cocos";
    private static final String PREFS_NAME = "pag_version_prefs";
    private static final String KEY_RESOURCE_VERSION = "pag_resource_version";

    /**
     * 比较两个版本号。
     * 返回值:
     * > 0: v1 > v2
     * == 0: v1 == v2
     * < 0: v1 < v2
     */
    private static int compareVersions(String v1, String v2) {
        // Missing parts count as 0, so 1.2 equals 1.2.0, and parts compare as numbers, so 1.10
        // beats 1.9. A non-numeric part returns 1 only if it is reached. 2.x against 1.0 is
        // decided at the first part, while 1.0-beta against 1.0 returns 1 in either order.
        if (v1.equals(v2)) {
            return 0;
        }

        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < length; i++) {
            try {
                int num1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
                int num2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;

                if (num1 > num2) {
                    return 1;
                }
                if (num1 < num2) {
                    return -1;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "版本号格式错误: v1=" + v1 + ", v2=" + v2, e);
                // 格式错误时视为需要更新
                return 1;
            }
        }

        return 0; // 如果所有部分都相等
    }

    /**
     * 从SharedPreferences获取本地资源版本
     */
    public static String getLocalResourceVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 默认版本设为 "1.0.0"
        return prefs.getString(KEY_RESOURCE_VERSION, "1.0.0");
    }

    /**
     * 保存新的资源版本到SharedPreferences
     */
    public static void saveResourceVersion(Context context, String version) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putString(KEY_RESOURCE_VERSION, version).apply();
        Log.i(TAG, "保存资源版本号: " + version);
    }

    /**
     * 判断是否需要更新资源
     * @param context 上下文
     * @param serverVersion 从服务器获取的版本号
     * @return true: 需要更新, false: 不需要更新
     */
    public static boolean shouldUpdateResources(Context context, String serverVersion) {
        // A stored version higher than the server's also returns false, so resources are never
        // rolled back here.
        String localVersion = getLocalResourceVersion(context);
        // 如果服务器版本号大于本地版本号，则需要更新
        if (compareVersions(serverVersion, localVersion) > 0) {
            Log.i(TAG, "需要更新资源: 服务器版本 " + serverVersion + " > 本地版本 " + localVersion);
            return true;
        } else {
            Log.i(TAG, "无需更新资源: 本地版本 " + localVersion + " 已是最新或高于服务器版本 " + serverVersion);
            return false;
        }
    }
}
