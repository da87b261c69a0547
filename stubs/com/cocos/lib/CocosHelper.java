/*
 * Stand-in for the Cocos engine's CocosHelper (com.cocos.lib). The engine has no separate game
 * thread here: work for it is queued on the main looper, in order.
 */
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
