/*
 * Starts the Audience Network ad SDK once per process and logs the message the SDK reports when
 * its initialization ends. The static initialize method is the entry point, and it creates a
 * listener instance to receive that callback.
 */
package com.cocos.game.facebook;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BuildConfig;

public class AudienceNetworkInitializeHelper implements AudienceNetworkAds.InitListener {
  private final Context mContext;

  public static void initialize(final Context context) {
    Log.v("Cocos", "facebookad initialize");
    try {
      if (!AudienceNetworkAds.isInitialized(context)) {
        // BuildConfig here is the ad library's imported class, so its debug flag decides whether
        // the SDK debugger is turned on.
        if (BuildConfig.DEBUG) {
          AdSettings.turnOnSDKDebugger(context);
        }
        AudienceNetworkAds.buildInitSettings(context)
            .withInitListener(new AudienceNetworkInitializeHelper(context))
            .initialize();
      }
    } catch (Exception e) {
      Log.e("Cocos", "facebookad initialization failed: " + e.getMessage());
    }
  }

  private AudienceNetworkInitializeHelper(Context context) {
    mContext = context;
  }

  @Override
  public void onInitialized(AudienceNetworkAds.InitResult initResult) {
    Log.v("Cocos", "facebookad" + initResult.getMessage());
  }
}
