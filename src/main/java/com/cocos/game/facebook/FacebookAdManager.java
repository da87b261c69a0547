/*
 * Keeps one interstitial ad at a time for the game. initManager stores the application context,
 * loadInterstitialAd replaces any earlier ad with a fresh one and starts its load, and the show
 * methods either display a loaded ad or trigger a new load. The ad field is shared by all methods
 * and by the listener, which drops the ad on error so that the next show request reloads.
 */
package com.cocos.game.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Timer;
import java.util.TimerTask;

public class FacebookAdManager {
  private static FacebookAdManager _ins = null;
  private Context                  context;
  private String interstitialAdPlacementId = "";
  private InterstitialAd interstitialAd;

  public static FacebookAdManager Ins() {
    if (_ins == null) {
      _ins = new FacebookAdManager();
    }

    return _ins;
  }

  public void initManager(Context context) {
    // Must run before any load, since the stored application context is passed to every new
    // InterstitialAd.
    this.context = context.getApplicationContext();
  }

  public void loadInterstitialAd() {
    Log.v("Cocos", "loadInterstitialAd");
    // The previous ad is destroyed before the field is replaced, so only one ad object is live at
    // a time.
    if (this.interstitialAd != null) {
      this.interstitialAd.destroy();
    }

    this.interstitialAd = new InterstitialAd(
            this.context,
            this.interstitialAdPlacementId
    );

    InterstitialAdListener adListener = new InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(Ad ad) {
        Log.v("Cocos", "插屏广告展示回传");
      }

      @Override
      public void onInterstitialDismissed(Ad ad) {
        Log.v("Cocos", "插页式 被驳回 回调");
      }

      @Override
      public void onError(Ad ad, AdError adError) {
        Log.v("Cocos", "广告初始化错误回调");
        // Dropped so the next show starts a new load.
        interstitialAd.destroy();
        interstitialAd = null;
      }

      @Override
      public void onAdLoaded(Ad ad) {
        Log.v("Cocos", "插页式广告已加载并准备好展示");
      }

      @Override
      public void onAdClicked(Ad ad) {
        Log.v("Cocos", "广告点击回传");
      }

      @Override
      public void onLoggingImpression(Ad ad) {
        Log.v("Cocos", "广告展示记录的回传");
      }
    };

    InterstitialAd.InterstitialLoadAdConfig loadAdConfig = this.interstitialAd
            .buildLoadAdConfig()
            .withAdListener(adListener)
            .build();

    this.interstitialAd.loadAd(loadAdConfig);
  }

  public void showInterstitialAd() {
    Log.v("Cocos", "showInterstitialAd");
    // The first call with no ad only starts a load and shows nothing. A later call shows the ad
    // once onAdLoaded has happened, and a call made while the load is still running returns
    // quietly.
    if (this.interstitialAd == null || this.interstitialAd.isAdInvalidated()) {
      this.loadInterstitialAd();
    } else {
      if (!this.interstitialAd.isAdLoaded()) return;
      this.interstitialAd.show();
    }
  }

  public void showInterstitialAdDelay(int seconds) {
    Log.v("Cocos", "showInterstitialAdDelay");
    Timer timer = new Timer();
    // Each call creates its own Timer, which ends after its one task. The task hands the ad work
    // to the main thread, where the ad's listener runs too.
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        new Handler(Looper.getMainLooper()).post(() -> {
          // Makes the same choice as showInterstitialAd, but on the main thread once the delay
          // ends.
          if (interstitialAd == null || interstitialAd.isAdInvalidated()) {
            loadInterstitialAd();
          } else {
            if (!interstitialAd.isAdLoaded()) return;
            interstitialAd.show();
          }
        });
      }
    };
    // The long constant keeps the product in long arithmetic, so 5 seconds gives 5000 ms. A
    // negative value makes Timer.schedule throw IllegalArgumentException.
    long delay = seconds * 1000L;

    timer.schedule(task, delay);
  }
}
