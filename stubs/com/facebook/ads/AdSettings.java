/* Stand-in for Audience Network's AdSettings: the SDK debugger has nothing to turn on here. */
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    public static void turnOnSDKDebugger(Context context) {
    }
}
