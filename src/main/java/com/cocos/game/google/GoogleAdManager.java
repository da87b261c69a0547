/*
 * Drives AdMob banner, interstitial and rewarded ads for the Cocos game through one lazily created
 * singleton, reporting results back to script as JSON events. initialize must finish its SDK
 * startup before any load method does anything, because each of them returns early while inited is
 * false. Ad work is posted to the Activity's UI thread, while every script event is sent through
 * CocosHelper.runOnGameThread. Rewarded ads go through preloadRewardedAd, whose load callback
 * installs the full-screen callbacks and, when rewardedAdAutoShow is set, calls showRewardedAd at
 * once. Requesting, showing and auto-show flags are shared by all these paths and decide whether a
 * new call loads, shows, queues a show or is ignored.
 */
package com.cocos.game.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.cocos.game.JsbGeneral;
import com.cocos.lib.CocosHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleAdManager {
    /**
     * Created on the first Ins call and kept for the life of the process.
     */
    private static GoogleAdManager _ins;

    private Activity mActivity;
    private Context context;
    /**
     * Becomes true only inside the MobileAds completion callback, so load calls made before the
     * SDK reports completion are dropped with a log line.
     */
    private boolean inited;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * True from the moment a banner request is sent until the AdView reports loaded or failed;
     * loadBannerAd ignores calls while it is set.
     */
    private Boolean bannerRequesting = false;
    /**
     * Set just before RewardedAd.load and cleared by either load callback or by a dismiss or show
     * failure; while it is true, loadRewardedAd and loadRewardedAdByID only arm auto-show instead
     * of starting a second load.
     */
    private Boolean rewardedAdRequesting = false;//广告正在请求
    /**
     * Set in showRewardedAd and cleared when the ad is dismissed or fails to show; every rewarded
     * entry point returns early while it is true.
     */
    private Boolean rewardedAdShowing = false;//广告正在展示
    /**
     * Set when script asks for a rewarded ad that is not loaded yet. onAdLoaded shows the ad and
     * clears the flag. A failed load clears it too, so a later plain preload does not show.
     */
    private Boolean rewardedAdAutoShow = false;//广告是否自动展示

    /**
     * Guards loadInterstitialAd against overlapping loads; cleared by both load callbacks and by
     * both dismiss and show-failure callbacks.
     */
    private Boolean interstitialAdRequesting = false;//广告正在请求
    /**
     * Set right before an interstitial is shown and cleared on dismiss, show failure or load
     * failure.
     */
    private Boolean interstitialAdShowing = false;//广告正在展示
    private Boolean interstitialAdAutoShow = false;//广告是否自动展示

    /**
     * Used in place of the configured unit IDs whenever isTestMode is true.
     */
    private String testBannerUnitId = "ca-app-pub-3940256099942544/6300978111";//google实例ID
    private String testRewardVideoUnitId = "ca-app-pub-3940256099942544/5224354917";//google实例ID
    private String testInterstitialUnitId = "ca-app-pub-3940256099942544/1033173712";//google实例ID
    /**
     * Used by loadBannerAd only when the script passes an empty unit ID.
     */
    private String bannerUnitId = "YOUR_BANNER_AD_UNIT_ID";
    /**
     * Overwritten by loadRewardedAdByID; loadRewardedAd and preloadRewardedAd load with whatever
     * value it holds at that moment.
     */
    private String rewardVideoUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    private String interstitialUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * When true, every load uses the matching test unit ID and ignores the ID passed in or stored.
     */
    private Boolean isTestMode = false;//是否是测试模式

    /**
     * Lazy singleton accessor; the null check is not synchronized, so it is meant to be called
     * from one thread at a time.
     */
    public static GoogleAdManager Ins() {
        if (_ins == null) {
            _ins = new GoogleAdManager();
        }
        return _ins;
    }

    /**
     * Requires rewardedAd to be non-null and already wired with the full-screen callback from
     * preloadRewardedAd, which sends the shown, dismissed and failed states. This method only
     * reports the earned reward, as cbGoogleRewardVideoAd with code 0.
     */
    private void showRewardedAd(){
        Log.v("Cocos", "GoogleAd Show RewardedAd");
        // Marked before show so that load calls arriving while the ad is on screen are refused.
        rewardedAdShowing = true;
        rewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                String type = rewardItem.getType();
                int amount = rewardItem.getAmount();
                Log.v("Cocos","The user earned the reward. type: " + type + " amound: " + amount);

                Map<String, Object> map = new HashMap<>();
                map.put("code", 0);//成功
                map.put("type", type);
                // The amount is sent as a string, so script receives for example "10" rather than
                // the number 10.
                map.put("amount", String.valueOf(amount));

                final JSONObject json = new JSONObject(map);
                // SDK callbacks run outside the game thread, so the event dispatch is handed to
                // the game thread before it reaches script.
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbGeneral.jsb.dispatchEventToScript("cbGoogleRewardVideoAd", json.toString());
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread because it changes the view hierarchy; calling it with no banner
     * present does nothing. mActivity must already be set by initialize.
     */
    public void closeBannerAd(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adView != null){
                    // The banner was added to the window's android.R.id.content FrameLayout, so it
                    // is removed from the same container.
                    FrameLayout contentLayout = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    contentLayout.removeView(adView);
                    adView.destroy();
                    adView = null;
                }
            }
        });
    }

    /**
     * Only the first call that runs after a successful SDK start is ignored; a second call before
     * the completion callback fires passes the inited check and starts another initialization.
     */
    public void initialize(final Activity activity){
        if(inited) return;
        this.mActivity = activity;
        context = activity;
        Log.v("Cocos", "GoogleAdMob initialize");
        try {
            // Initialize the Google Mobile Ads SDK on a background thread.
            new Thread(
                    () -> {
                        MobileAds.initialize(
                                context,
                                initializationStatus -> {
                                    // Written from the SDK completion callback; this is the only
                                    // place inited is set.
                                    inited = true;
                                    Log.v("Cocos", "GoogleAdMob initialize complete");
                                });
                    })
                    .start();
        }catch (Exception e){
            Log.e("Cocos", "GoogleAdMob initialization failed: " + e.getMessage());
        }
    }

    /**
     * align selects the vertical placement ("0", "1" or "2") and unitId may be empty to use
     * bannerUnitId; unitId must not be null because isEmpty is called on it. Any existing banner
     * is replaced, so there is at most one AdView in the content layout.
     */
    public void loadBannerAd(final String align, String unitId){
        if (mActivity == null){
            Log.v("Cocos", "GoogleAd Activity is null");
            return;
        }

        if(!inited){
            Log.v("Cocos", "GoogleAd not inited");
            return;
        }

        if(bannerRequesting){
            Log.v("Cocos", "GoogleAd banner is requesting");
            return;
        }

        // Empty string falls back to the configured banner ID; test mode then overrides either
        // choice.
        if (unitId.isEmpty()) {
            unitId = bannerUnitId;
        }
        if(isTestMode) unitId = testBannerUnitId;//驗證廣告實例ID
        final String adUnitId = unitId;

        Log.v("Cocos", "GoogleAd loadBannerAd: " + adUnitId);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing rather than reusing the view lets a new unit ID or alignment take
                // effect and keeps a single banner on screen.
                if(adView != null){
                    FrameLayout contentLayout = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    contentLayout.removeView(adView);
                    adView.destroy();
                    adView = null;
                }

                adView = new AdView(mActivity);
                adView.setAdUnitId(adUnitId);
                adView.setAdSize(AdSize.BANNER);

                FrameLayout.LayoutParams  adViewParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // "0" gives top-centre, "1" screen centre, "2" bottom-centre; any other value
                // leaves the gravity unset so FrameLayout uses its default placement.
                switch (align)
                {
                    case "0":
                        adViewParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                        break;
                    case "1":
                        adViewParams.gravity = Gravity.CENTER;
                        break;
                    case "2":
                        adViewParams.gravity = Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM;
                        break;
                }
                FrameLayout contentLayout = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                contentLayout.addView(adView, adViewParams);

                // Set on the UI thread just before the request; the listener below clears it on
                // both success and failure so a later call can load again.
                bannerRequesting = true;
                AdRequest adRequest = new AdRequest.Builder().build();
                Log.v("Cocos", "GoogleAdMob isTestDevice: " + adRequest.isTestDevice(mActivity));

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                        Log.v("Cocos", "Banner onAdClicked");
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        Log.v("Cocos", "Banner onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        Log.v("Cocos", "Banner onAdFailedToLoad:" + adError.toString());
                        bannerRequesting = false;
                    }

                    @Override
                    public void onAdImpression() {
                        // Code to be executed when an impression is recorded
                        // for an ad.
                        Log.v("Cocos", "Banner onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.v("Cocos", "Banner onAdLoaded");
                        bannerRequesting = false;
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                        Log.v("Cocos", "Banner onAdOpened");
                    }
                });

                adView.loadAd(adRequest);
            }
        });
    }

    /**
     * The ID passed in replaces the stored interstitialUnitId. A loaded interstitial is shown
     * immediately in onAdLoaded, so this method loads and shows in one step rather than caching an
     * ad for later.
     */
    public void loadInterstitialAd(String interstitialUnitId){
        if (mActivity == null){
            Log.v("Cocos", "GoogleAd Activity is null");
            return;
        }

        if(!inited){
            Log.v("Cocos", "GoogleAd not inited");
            return;
        }

        if(interstitialAdRequesting){
            Log.v("Cocos", "GoogleAd interstitialAd is requesting");
            return;
        }

        if(interstitialAdShowing){
            Log.v("Cocos", "GoogleAd interstitialAd is showing");
            return;
        }

        Log.v("Cocos", "GoogleAd interstitialAd");

        // Stored on the instance before the UI-thread post so the runnable reads it through
        // GoogleAdManager.this, because the parameter has the same name as the field.
        this.interstitialUnitId = interstitialUnitId;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAdRequesting = true;
                AdRequest adRequest = new AdRequest.Builder().build();
                Log.v("Cocos", "GoogleAdMob isTestDevice: " + adRequest.isTestDevice(mActivity));
                // The test ID wins when isTestMode is true, regardless of the ID just stored.
                InterstitialAd.load(context, isTestMode ? testInterstitialUnitId : GoogleAdManager.this.interstitialUnitId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd ad) {
                                interstitialAd = ad;
                                Log.v("Cocos", "GoogleAd InterstitialAd was loaded.");
                                interstitialAdRequesting = false;

                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        // Called when a click is recorded for an ad.
                                        Log.v("Cocos", "GoogleAd InterstitialAd was clicked.");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when ad is dismissed.
                                        // Set the ad reference to null so you don't show the ad a second time.
                                        Log.v("Cocos", "GoogleAd InterstitialAd dismissed fullscreen content.");
                                        // Clearing all three flags after a dismiss lets the next
                                        // loadInterstitialAd call start a fresh load.
                                        interstitialAd = null;
                                        interstitialAdRequesting = false;
                                        interstitialAdShowing = false;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when ad fails to show.
                                        Log.e("Cocos", "GoogleAd InterstitialAd failed to show fullscreen content." + adError.toString());
                                        interstitialAd = null;
                                        interstitialAdRequesting = false;
                                        interstitialAdShowing = false;
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                        Log.v("Cocos", "GoogleAd InterstitialAd recorded an impression.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when ad is shown.
                                        Log.v("Cocos", "GoogleAd InterstitialAd showed fullscreen content.");
                                    }
                                });

                                // interstitialAdShowing is set before show so a load request
                                // arriving during display is refused until dismiss or failure
                                // resets it.
                                if (interstitialAd != null) {
                                    interstitialAdShowing = true;
                                    interstitialAd.show(mActivity);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // Handle the error
                                Log.v("Cocos","InterstitialAd load error: " + loadAdError.toString());

                                interstitialAd = null;
                                interstitialAdRequesting = false;
                                interstitialAdShowing = false;

                                // The failure is reported on cbGoogleRewardVideoAd, the same event
                                // name rewarded ads use, with code -1 and the SDK message.
                                Map<String, Object> map = new HashMap<>();
                                map.put("code", -1);
                                map.put("message", loadAdError.getMessage());

                                final JSONObject json = new JSONObject(map);
                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsbGeneral.jsb.dispatchEventToScript("cbGoogleRewardVideoAd", json.toString());
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Shows a cached rewarded ad if one is loaded; otherwise requests one and shows it as soon as
     * it arrives. If a load is already in flight it only sets rewardedAdAutoShow, so that load's
     * onAdLoaded shows the ad instead of a second request being made.
     */
    public void loadRewardedAd(){
        if (mActivity == null){
            Log.v("Cocos", "GoogleAd Activity is null");
            return;
        }

        if(!inited){
            Log.v("Cocos", "GoogleAd not inited");
            return;
        }

        if(rewardedAdRequesting) {
            // Arming auto-show here means a script request made during a preload still ends with
            // the ad on screen, since onAdLoaded checks this flag.
            rewardedAdAutoShow = true;
            Log.v("Cocos", "GoogleAd rewardedAd is requesting");
            return;
        }

        if(rewardedAdShowing){
            Log.v("Cocos", "GoogleAd rewardedAd is showing");
            return;
        }

        Log.v("Cocos", "GoogleAd loadRewardedAd2 rewardedAd is null: " + (rewardedAd == null) + " UnitIdP: " + rewardVideoUnitId);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cached-ad check runs on the UI thread, where the load callbacks also run, so
                // it sees the reference set by the last onAdLoaded.
                if(rewardedAd != null){
                    showRewardedAd();
                }else {
                    // Set before preloadRewardedAd so the load it starts shows the ad on arrival;
                    // preloadRewardedAd's own checks pass because no request or display is active
                    // here.
                    rewardedAdAutoShow = true;
                    preloadRewardedAd();
                }
            }
        });
    }

    /**
     * Unlike loadRewardedAd, this always starts a fresh load with the given ID and shows it on
     * arrival, even when an ad is already cached; the new ad replaces the cached one in
     * onAdLoaded.
     */
    public void loadRewardedAdByID(String rewardVideoUnitId){
        if (mActivity == null){
            Log.v("Cocos", "GoogleAd Activity is null");
            return;
        }

        if(!inited){
            Log.v("Cocos", "GoogleAd not inited");
            return;
        }

        if(rewardedAdRequesting) {
            rewardedAdAutoShow = true;
            Log.v("Cocos", "GoogleAd rewardedAd is requesting");
            return;
        }

        if(rewardedAdShowing){
            Log.v("Cocos", "GoogleAd rewardedAd is showing");
            return;
        }

        // Stored so preloadRewardedAd, which takes no argument, loads with this ID; it remains the
        // ID for later loadRewardedAd and preloadRewardedAd calls too.
        this.rewardVideoUnitId = rewardVideoUnitId;
        Log.v("Cocos", "GoogleAd loadRewardedAd2 rewardedAd is null: " + (rewardedAd == null) + " UnitId: " + rewardVideoUnitId + " UnitIdP: " + this.rewardVideoUnitId);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    rewardedAdAutoShow = true;
                    preloadRewardedAd();
            }
        });
    }

    /**
     * Loads a rewarded ad without showing it unless rewardedAdAutoShow was set by a caller. It is
     * both the public preload entry and the load path used by the other two rewarded methods, and
     * it sets up every full-screen state event for the ad it loads.
     */
    public void preloadRewardedAd(){
        if (mActivity == null){
            Log.v("Cocos", "GoogleAd Activity is null");
            return;
        }

        if(!inited){
            Log.v("Cocos", "GoogleAd not inited");
            return;
        }

        if(rewardedAdRequesting) {
            Log.v("Cocos", "GoogleAd rewardedAd is requesting");
            return;
        }

        if(rewardedAdShowing){
            Log.v("Cocos", "GoogleAd rewardedAd is showing");
            return;
        }

        Log.v("Cocos", "GoogleAd loadRewardedAd1");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // Set on the UI thread, so a second preloadRewardedAd posted before this
                    // runnable executes can still pass the requesting check.
                    rewardedAdRequesting = true;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    Log.v("Cocos", "GoogleAdMob isTestDevice: " + adRequest.isTestDevice(mActivity) + " UnitId: " + rewardVideoUnitId);
                    RewardedAd.load(context, isTestMode ? testRewardVideoUnitId : rewardVideoUnitId, adRequest,
                            new RewardedAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull RewardedAd ad) {
                                    // Replaces any previously cached ad; the callback below is
                                    // attached to this instance only.
                                    rewardedAd = ad;
                                    Log.v("Cocos", "GoogleAd RewardAd was loaded.");
                                    rewardedAdRequesting = false;

                                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdClicked() {
                                            // Called when a click is recorded for an ad.
                                            Log.v("Cocos", "GoogleAd rewardedAd was clicked.");
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when ad is dismissed.
                                            // Set the ad reference to null so you don't show the ad a second time.
                                            Log.v("Cocos", "GoogleAd rewardedAd dismissed fullscreen content.");
                                            // Resetting every flag, including auto-show, after
                                            // dismissal means the next loadRewardedAd starts a new
                                            // load instead of reusing the shown ad.
                                            rewardedAd = null;
                                            rewardedAdRequesting = false;
                                            rewardedAdShowing = false;
                                            rewardedAdAutoShow = false;

                                            // Script learns of each state change on
                                            // cbGoogleRewardVideoAdState with code 0 and the state
                                            // name; reward delivery arrives separately on
                                            // cbGoogleRewardVideoAd.
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("code", 0);
                                            map.put("state", "onAdDismissedFullScreenContent");

                                            final JSONObject json = new JSONObject(map);
                                            CocosHelper.runOnGameThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JsbGeneral.jsb.dispatchEventToScript("cbGoogleRewardVideoAdState", json.toString());
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when ad fails to show.
                                            Log.e("Cocos", "GoogleAd rewardedAd failed to show fullscreen content." + adError.toString());
                                            // Dropping the ad after a show failure forces the next
                                            // request to load a new one.
                                            rewardedAd = null;
                                            rewardedAdRequesting = false;
                                            rewardedAdShowing = false;

                                            Map<String, Object> map = new HashMap<>();
                                            map.put("code", 0);
                                            map.put("state", "onAdFailedToShowFullScreenContent");

                                            final JSONObject json = new JSONObject(map);
                                            CocosHelper.runOnGameThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JsbGeneral.jsb.dispatchEventToScript("cbGoogleRewardVideoAdState", json.toString());
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdImpression() {
                                            // Called when an impression is recorded for an ad.
                                            Log.v("Cocos", "GoogleAd rewardedAd recorded an impression.");
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when ad is shown.
                                            Log.v("Cocos", "GoogleAd rewardedAd showed fullscreen content.");

                                            Map<String, Object> map = new HashMap<>();
                                            map.put("code", 0);
                                            map.put("state", "onAdShowedFullScreenContent");

                                            final JSONObject json = new JSONObject(map);
                                            CocosHelper.runOnGameThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JsbGeneral.jsb.dispatchEventToScript("cbGoogleRewardVideoAdState", json.toString());
                                                }
                                            });
                                        }
                                    });

                                    // Auto-show is cleared before showing so the same request
                                    // cannot trigger a second display when a later load completes.
                                    if (rewardedAdAutoShow) {
                                        rewardedAdAutoShow = false;
                                        showRewardedAd();
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error
                                    Log.v("Cocos","RewardAd load error: " + loadAdError.toString());

                                    // Auto-show is cleared on failure so a later plain preload
                                    // does not pop the ad up unasked; script gets code -1 with the
                                    // SDK message.
                                    rewardedAd = null;
                                    rewardedAdRequesting = false;
                                    rewardedAdShowing = false;
                                    rewardedAdAutoShow = false;

                                    Map<String, Object> map = new HashMap<>();
                                    map.put("code", -1);
                                    map.put("message", loadAdError.getMessage());

                                    final JSONObject json = new JSONObject(map);
                                    CocosHelper.runOnGameThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            JsbGeneral.jsb.dispatchEventToScript("cbGoogleRewardVideoAd", json.toString());
                                        }
                                    });
                                }
                            });
            }
        });
    }

}
