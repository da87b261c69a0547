/*
 * Robolectric tests for Play billing through GooglePayHelper, driven by bridge events against
 * products and purchases set up in DeviceStore. setUp ends the billing connection of any earlier
 * helper, clears the singleton, registers two products and launches, then sends GoogleApp
 * expecting no replies and clears analytics so each test sees only its own events. Replies are
 * reduced by sum to one key value per event, and logged gives the analytics event names in order.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.DeviceStore;
import com.android.billingclient.api.Purchase;
import com.cocos.game.google.GooglePayHelper;
import com.cocos.lib.JsbBridgeWrapper.ScriptEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private static final String BUY = "{\"pid\":\"gem_100\",\"userId\":\"u1\",\"trade\":\"T1\"}";
    private Game game;

    @Before
    public void setUp() throws Exception {
        Field ins = GooglePayHelper.class.getDeclaredField("_ins");
        ins.setAccessible(true);
        Object old = ins.get(null);
        if (old != null) {
            Field c = GooglePayHelper.class.getDeclaredField("billingClient");
            c.setAccessible(true);
            if (c.get(old) != null) {
                ((BillingClient) c.get(old)).endConnection();
            }
            ins.set(null, null);
        }
        DeviceStore.clear();
        // Prices are given as display text, currency and micros, so $0.99 is 990000.
        DeviceStore.addProduct("gem_100", "$0.99", "USD", 990000);
        DeviceStore.addProduct("coin_50", "$0.49", "USD", 490000);
        game = Game.launch();
        assertEquals(List.of(), game.send("GoogleApp", ""));
        FirebaseAnalytics.loggedEvents().clear();
    }

    /** Each event as "name value": the process state, result code, trade number, token or plain arg. */
    private static List<String> sum(List<ScriptEvent> events) throws Exception {
        List<String> out = new ArrayList<>();
        for (ScriptEvent e : events) {
            // Args that do not start with { become an empty object, so the fallback chain ends
            // with the raw arg; e.g. PayProcessState with {"payProcessState":0} reads
            // "PayProcessState 0".
            JSONObject j = e.arg != null && e.arg.startsWith("{") ? new JSONObject(e.arg) : new JSONObject();
            // Keys are tried in the order payProcessState, resultCode, tradeNo, purchaseToken, and
            // the first one present wins.
            out.add(e.name + " " + j.optString("payProcessState", j.optString("resultCode",
                    j.optString("tradeNo", j.optString("purchaseToken", e.arg)))));
        }
        return out;
    }

    private static List<String> logged() {
        List<String> names = new ArrayList<>();
        for (Pair<String, ?> p : FirebaseAnalytics.loggedEvents()) {
            names.add(p.first);
        }
        return names;
    }

    private static String fields(JSONObject j) throws Exception {
        return j.getString("productId") + " " + j.getString("price") + " "
                + j.getString("currencyCode") + " " + j.getString("amountMicros");
    }

    @Test
    public void productInfoAnswersEachKey() throws Exception {
        assertTrue(GooglePayHelper.Ins().isBillingConnected());
        // Each key of the request names a product id, and one reply holds each product's details
        // under the same key; an empty or unreadable request gets no reply.
        List<String> args = Game.args(game.send("queryProductInfo",
                "{\"gems\":\"gem_100\",\"coins\":\"coin_50\"}"), "queryProductInfoCallback");
        assertEquals(1, args.size());
        JSONObject o = new JSONObject(args.get(0));
        assertEquals(2, o.length());
        assertEquals("gem_100 $0.99 USD 990000", fields(o.getJSONObject("gems")));
        assertEquals("coin_50 $0.49 USD 490000", fields(o.getJSONObject("coins")));
        assertEquals(List.of(), game.send("queryProductInfo", "{}"));
        assertEquals(List.of(), game.send("queryProductInfo", "not json"));
    }

    @Test
    public void availableProductCreatesOrder() throws Exception {
        // A known product id is answered with createOrder; an unknown one gets no reply.
        assertEquals(List.of("createOrder gem_100"), sum(game.send("queryAvailableProducts", "gem_100")));
        assertEquals(List.of(), game.send("queryAvailableProducts", "unknown_1"));
    }

    @Test
    public void launchedBuyEndsUnpaid() throws Exception {
        game.send("queryAvailableProducts", "gem_100");
        // Without a completed purchase the buy reports process state 0, cancels trade T1, then
        // sends PayState 1 and PayProcessState 101, and analytics records the query, the start and
        // a cancel end.
        assertEquals(List.of("PayProcessState 0", "cancelOrder T1", "PayState 1", "PayProcessState 101"),
                sum(game.send("GoogleBuy", BUY)));
        assertEquals(List.of("purchaseQueryProductsSuc", "purchaseStartOk", "purchaseEndFail_Cancel"), logged());
    }

    @Test
    public void buyNeedsQueriedProductAndEveryKey() throws Exception {
        // A buy before the product was queried, or one without the trade key, is dropped with no
        // replies and no purchase analytics.
        assertEquals(List.of(), game.send("GoogleBuy", BUY));
        game.send("queryAvailableProducts", "gem_100");
        assertEquals(List.of(), game.send("GoogleBuy", "{\"pid\":\"gem_100\",\"userId\":\"u1\"}"));
        assertEquals(List.of("purchaseQueryProductsSuc"), logged());
    }

    @Test
    public void completedPurchaseIsGrantedThenConsumed() throws Exception {
        game.send("queryAvailableProducts", "gem_100");
        game.send("GoogleBuy", BUY);
        // completePurchase returns the token of the purchase it finishes; the success reply
        // carries it and PayProcessState 100 follows.
        String token = DeviceStore.completePurchase("gem_100", Purchase.PurchaseState.PURCHASED);
        List<ScriptEvent> events = game.events();
        assertEquals(List.of("GoogleBuy_SUCCESS " + token, "PayProcessState 100"), sum(events));
        assertEquals("u1#T1", new JSONObject(events.get(0).arg).getString("obfuscatedAccountId"));
        // handlePurchase consumes the purchase, so queryPurchases finds nothing afterwards.
        assertEquals(List.of("PayState 100"), sum(game.send("handlePurchase", "")));
        assertEquals(List.of(), game.send("queryPurchases", ""));
        assertTrue(logged().containsAll(List.of("purchaseEndSuc", "purchaseConsumeSuc")));
    }

    @Test
    public void pendingPurchaseIsPolledAndOwnedOneRequeried() throws Exception {
        // A pending purchase is reported as PayState 0 and PayProcessState 102.
        String token = DeviceStore.completePurchase("gem_100", Purchase.PurchaseState.PENDING);
        assertEquals(List.of("PayState 0", "PayProcessState 102"), sum(game.events()));
        DeviceStore.setPurchaseState(token, Purchase.PurchaseState.PURCHASED);
        // Within 30 s of looper time after the purchase turns PURCHASED, polling reports success;
        // a further 60 s brings nothing, so polling has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("GoogleBuy_SUCCESS " + token), sum(game.events()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of(), game.events());
        // The owned, unconsumed purchase is reported again when queried.
        assertEquals(List.of("GoogleBuy_SUCCESS " + token), sum(game.send("queryPurchases", "")));
    }
}
