/*
 * Robolectric tests for the banner, rewarded and interstitial ads of GoogleAdManager and the
 * interstitial of FacebookAdManager, driven by bridge events or direct calls. Before each test the
 * ad singleton is cleared by reflection so the launch builds a fresh one, and replies to the
 * script are reduced by d into stable strings compared with the constants. Network loss is
 * simulated by clearing the shadowed ConnectivityManager's active network and later restoring the
 * saved one. Waiting is done by polling with await, which also runs main-looper work.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cocos.game.facebook.FacebookAdManager;
import com.cocos.game.google.GoogleAdManager;
import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.lib.JsbBridgeWrapper.ScriptEvent;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Expected normalised replies of one successful rewarded show, in order: shown, reward
     * granted, dismissed; keys are sorted and strings quoted, as d produces them.
     */
    static final String SHOWN = "cbGoogleRewardVideoAdState{code=0, state='onAdShowedFullScreenContent'}";
    static final String REWARD = "cbGoogleRewardVideoAd{amount='10', code=0, type='coins'}";
    static final String GONE = "cbGoogleRewardVideoAdState{code=0, state='onAdDismissedFullScreenContent'}";
    static final List<String> SHOW = List.of(SHOWN, REWARD, GONE);

    static Field field(Object o, String name) throws Exception {
        // A Class argument means a static field of that class; getDeclaredField finds only fields
        // declared on that exact class, not inherited ones.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object v) throws Exception {
        // Static fields are set with a null receiver.
        field(o, name).set(o instanceof Class ? null : o, v);
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, running pending main-looper work between
     * checks; the assertion fails the test once the limit is passed. Events drained here are
     * discarded.
     */
    static void await(Game g, BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
            g.events();
        }
    }

    static Game google() throws Exception {
        set(GoogleAdManager.class, "_ins", null);
        Game g = Game.launch();
        await(g, () -> (Boolean) get(GoogleAdManager.Ins(), "inited"));
        return g;
    }

    static AdView banner(Game g) {
        // Fails if more than one AdView sits in the content view; returns null when none does.
        ViewGroup content = g.activity.findViewById(android.R.id.content);
        AdView found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                assertNull(found);
                found = (AdView) content.getChildAt(i);
            }
        }
        return found;
    }

    static int gravity(AdView v) {
        return ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity;
    }

    /**
     * Parses each JSON arg into a TreeMap so keys come out sorted, and wraps strings in single
     * quotes; e.g. cbGoogleRewardVideoAd with {"type":"coins","amount":"10","code":0} gives
     * REWARD.
     */
    static List<String> d(List<ScriptEvent> events) throws Exception {
        List<String> out = new ArrayList<>();
        for (ScriptEvent e : events) {
            JSONObject j = new JSONObject(e.arg);
            TreeMap<String, Object> m = new TreeMap<>();
            for (Iterator<String> k = j.keys(); k.hasNext(); ) {
                String key = k.next();
                Object v = j.get(key);
                m.put(key, v instanceof String ? "'" + v + "'" : v);
            }
            out.add(e.name + m);
        }
        return out;
    }

    static void dispatchAndLoad(String name, String arg) {
        JsbBridgeWrapper.getInstance().dispatchEventToNative(name, arg);
        // Runs exactly one posted main-looper task, so the test can inspect the loaded ad before
        // the rest of the queued work runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void bannerShowsMovesAndHides() throws Exception {
        Game g = google();
        // Position "2" puts the banner at bottom centre and "0" at top centre; the by-id request
        // replaces the first banner rather than adding a second one.
        g.send("ShowGoogleBannerAd", "2");
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, gravity(banner(g)));
        g.send("ShowGoogleBannerAdById", "{\"position\":\"0\",\"unitId\":\"u-b\"}");
        AdView top = banner(g);
        assertEquals("u-b", top.getAdUnitId());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, gravity(top));
        // A request whose JSON does not parse leaves the current banner in place.
        g.send("ShowGoogleBannerAdById", "{\"position\":\"2\"");
        assertSame(top, banner(g));
        g.send("HideGoogleBannerAd", "");
        assertNull(banner(g));
    }

    @Test
    public void rewardedAdShowsRewardsAndDismisses() throws Exception {
        Game g = google();
        assertEquals(SHOW, d(g.send("ShowGoogleRewardedAd", "")));
        // After one task the ad with unit u-r is loaded, and idling the looper then shows it.
        dispatchAndLoad("ShowGoogleRewardedAdByID", "u-r");
        assertEquals("u-r", ((RewardedAd) get(GoogleAdManager.Ins(), "rewardedAd")).getAdUnitId());
        assertEquals(SHOW, d(g.events()));
        GoogleAdManager.Ins().preloadRewardedAd();
        assertEquals(SHOW, d(g.send("ShowGoogleRewardedAd", "")));

        // With no active network the show is answered with code -1 and nothing is shown; after the
        // network returns, a preload sends no events of its own.
        NetworkInfo online = offline(g);
        assertEquals(List.of("cbGoogleRewardVideoAd{code=-1, message='Network error.'}"),
                d(g.send("ShowGoogleRewardedAd", "")));
        shadowOf(connectivity(g)).setActiveNetworkInfo(online);
        GoogleAdManager.Ins().preloadRewardedAd();
        assertEquals(List.of(), g.events());
        assertEquals(SHOW, d(g.send("ShowGoogleRewardedAd", "")));
    }

    static ConnectivityManager connectivity(Game g) {
        return (ConnectivityManager) g.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static NetworkInfo offline(Game g) {
        NetworkInfo online = connectivity(g).getActiveNetworkInfo();
        shadowOf(connectivity(g)).setActiveNetworkInfo(null);
        return online;
    }

    @Test
    public void interstitialLoadsUnitAndShows() throws Exception {
        Game g = google();
        dispatchAndLoad("ShowGoogleInterstitialAdByID", "u-i");
        // The interstitial is loaded with the requested unit; showing it sends no script events
        // and clears the field.
        assertEquals("u-i", ((com.google.android.gms.ads.interstitial.InterstitialAd)
                get(GoogleAdManager.Ins(), "interstitialAd")).getAdUnitId());
        assertEquals(List.of(), g.events());
        assertNull(get(GoogleAdManager.Ins(), "interstitialAd"));
    }

    @Test
    public void requestsBeforeInitAreRefused() throws Exception {
        Game g = google();
        set(GoogleAdManager.Ins(), "inited", false);
        g.send("ShowGoogleBannerAd", "2");
        g.send("ShowGoogleRewardedAd", "");
        g.send("ShowGoogleRewardedAdByID", "u-r");
        g.send("ShowGoogleInterstitialAdByID", "u-i");
        assertNull(banner(g));
        assertEquals(List.of(), g.events());
        assertEquals(4, ShadowLog.getLogsForTag("Cocos").stream()
                .filter(l -> l.msg.equals("GoogleAd not inited")).count());
    }

    static InterstitialAd fb() {
        return (InterstitialAd) get(FacebookAdManager.Ins(), "interstitialAd");
    }

    static Game facebook() throws Exception {
        set(AudienceNetworkAds.class, "initialized", false);
        set(FacebookAdManager.class, "_ins", null);
        Game g = Game.launch();
        assertTrue(AudienceNetworkAds.isInitialized(g.activity));
        return g;
    }

    @Test
    public void facebookInterstitialLoadsThenShowsOnNextCall() throws Exception {
        Game g = facebook();
        // The first call starts a load; a call made before the load finishes does not show it, and
        // the next call after it has loaded shows it and so invalidates it.
        FacebookAdManager.Ins().showInterstitialAd();
        InterstitialAd ad = fb();
        FacebookAdManager.Ins().showInterstitialAd();
        g.events();
        assertSame(ad, fb());
        assertTrue(ad.isAdLoaded());
        assertFalse(ad.isAdInvalidated());
        FacebookAdManager.Ins().showInterstitialAd();
        g.events();
        assertTrue(ad.isAdInvalidated());

        // A call made while offline does not keep a later online call from leaving a loaded ad.
        NetworkInfo online = offline(g);
        FacebookAdManager.Ins().showInterstitialAd();
        g.events();
        shadowOf(connectivity(g)).setActiveNetworkInfo(online);
        FacebookAdManager.Ins().showInterstitialAd();
        g.events();
        assertTrue(fb().isAdLoaded());
    }

    @Test
    public void facebookDelayedInterstitialLoadsThenShows() throws Exception {
        Game g = facebook();
        FacebookAdManager.Ins().showInterstitialAdDelay(1);
        // Waits until the delayed request posts work to the main looper; nothing is loaded before
        // that work runs.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
        }
        assertNull(fb());
        await(g, () -> fb() != null && fb().isAdLoaded());
        InterstitialAd ad = fb();
        FacebookAdManager.Ins().showInterstitialAdDelay(1);
        // After 300 ms the delayed show of the loaded ad has not happened yet; await then waits
        // for it.
        Thread.sleep(300);
        g.events();
        assertFalse(ad.isAdInvalidated());
        await(g, ad::isAdInvalidated);
    }
}
