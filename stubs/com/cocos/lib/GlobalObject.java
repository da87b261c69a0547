/*
 * Stand-in for the Cocos engine's GlobalObject (com.cocos.lib): the engine's current activity and
 * a way to run work on the UI (main) thread.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class GlobalObject {
    private static Activity sActivity;

    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
