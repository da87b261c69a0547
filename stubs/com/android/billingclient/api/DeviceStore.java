// Host side of the Play Billing stand-in: the store on the device, driven by tests. Not part of the
// real library. Static state; call clear() between tests.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DeviceStore {
    static final Map<String, ProductDetails> catalogue = new HashMap<>();
    /** Owned (unconsumed) purchases by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** The flow last launched for each product id. */
    static final Map<String, BillingFlowParams> launched = new HashMap<>();
    /** Clients that started a connection and did not end it. */
    static final List<BillingClient> clients = new ArrayList<>();
    private static int seq;

    private DeviceStore() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Adds (or replaces) a one-time product in the catalogue. */
    public static void addProduct(String productId, String formattedPrice, String currencyCode, long amountMicros) {
        catalogue.put(productId, new ProductDetails(productId,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, currencyCode, amountMicros)));
    }

    /**
     * Pays for productId (Purchase.PurchaseState.PENDING gives a pending purchase, anything else a
     * purchased one), with the obfuscated ids of the flow last launched for it, stores it as owned and
     * posts it with OK to the listeners of live clients. Returns its purchase token.
     */
    public static String completePurchase(String productId, int purchaseState) {
        int n = ++seq;
        String token = "token-" + n;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("orderId", String.format(Locale.ROOT, "GPA.0000-0000-0000-%05d", n));
        fields.put("productId", productId);
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseState", wireState(purchaseState));
        fields.put("purchaseToken", token);
        fields.put("acknowledged", false);
        BillingFlowParams flow = launched.remove(productId);
        if (flow != null && flow.accountId != null) {
            fields.put("obfuscatedAccountId", flow.accountId);
        }
        if (flow != null && flow.profileId != null) {
            fields.put("obfuscatedProfileId", flow.profileId);
        }
        Purchase p = new Purchase(new JSONObject(fields).toString());
        owned.put(token, p);
        for (BillingClient c : clients) {
            post(() -> c.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                    new ArrayList<>(Collections.singletonList(p))));
        }
        return token;
    }

    /** Changes the state of an owned purchase, e.g. a PENDING one to PURCHASED. */
    public static void setPurchaseState(String purchaseToken, int state) {
        Purchase p = owned.get(purchaseToken);
        if (p != null) {
            owned.put(purchaseToken, p.with("purchaseState", wireState(state)));
        }
    }

    /** Empties the catalogue, the owned purchases and the launched flows. */
    public static void clear() {
        catalogue.clear();
        owned.clear();
        launched.clear();
    }

    private static int wireState(int state) {
        return state == Purchase.PurchaseState.PENDING ? 4 : 0;
    }
}
