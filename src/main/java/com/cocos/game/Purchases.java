/*
 * Connects the game to Google Play Billing for one-time in-app products and passes every result to
 * the Cocos script layer as named events, posted with CocosHelper.runOnGameThread. A single
 * instance, made by getInstance with an Activity, owns the BillingClient, connects in its
 * constructor and reconnects through retryBillingServiceConnection. The purchase path runs
 * queryAvailableProducts(pid), which stores curProductDetails and dispatches "createOrder". Then
 * buy launches the billing flow with a trade number. purchaseUpdateListener gets the outcome and
 * sends bought items as "GoogleBuy_SUCCESS" for server checking, or sends "cancelOrder".
 * handlePurchase then acknowledges and consumes curPurchase, the purchase last recorded by the
 * listener or by queryPurchases.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.CocosHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// 内购
public class Purchases{
    // 单例
    private static Purchases _instance;

    /**
     * Used both to build the BillingClient and as the host Activity when startPurchase launches
     * the billing flow.
     */
    private Activity activity;

    /**
     * Built once in the constructor; every query, launch, acknowledge and consume call goes
     * through this client.
     */
    private BillingClient billingClient;

    /**
     * Set only by the public queryAvailableProducts when exactly one matching product comes back.
     * buy launches whichever product is stored here; its productId argument only fills the profile
     * field of the flow.
     */
    private ProductDetails curProductDetails;

    /**
     * The purchase that handlePurchase acts on. It is overwritten by each PURCHASED item in
     * purchaseUpdateListener and by each item queryPurchases returns, so after a batch it holds
     * the last one.
     */
    private Purchase curPurchase;

    private ArrayList<ProductDetails> productDetailsList;

    /**
     * Trade number from the latest buy call; while it is non-empty, any non-OK purchase result
     * dispatches "cancelOrder" carrying it.
     */
    private String curTradeNo;

    /**
     * Enables pending purchases for one-time products, registers purchaseUpdateListener as the
     * listener for every purchase result, then starts the first connection attempt.
     */
    private Purchases(Activity context){
        this.activity = context;

        // 初始化 PendingPurchasesParams
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts() // 启用一次性商品
                .build(); // 构建参数

        // purchaseUpdateListener is already assigned here, because instance field initializers run
        // before the constructor body whatever their position in the source.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases(params) // 使用适当的参数
                .build();

        // 连接到谷歌内购
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only OK counts as connected; any other setup code hands over to the retry loop.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.v("Cocos", "BillingClient 已连接，可以查询商品信息");
                } else {
                    retryBillingServiceConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped service connection also goes through the same retry loop.
                retryBillingServiceConnection();
            }
        });
    }

    /**
     * Lazy singleton: the activity is used only on the first call, and later calls return the
     * existing instance and ignore their argument.
     */
    public static Purchases getInstance(Activity activity){
        if(_instance == null){
            _instance = new Purchases(activity);
        }
        return _instance;
    }

    /**
     * Never creates the instance; before getInstance has run it logs an error and returns null, so
     * callers must have called getInstance first.
     */
    public static Purchases Ins(){
        if(_instance == null){
            Log.e("Cocos", "内购 Context 未初始化");
        }
        return _instance;
    }

    /**
     * Linear search returning the key of the first entry whose value equals targetValue, or an
     * empty string when none matches; queryProductInfo treats that empty result as "no caller
     * key".
     */
    private String getKeyFromMap(Map<String, String> sourceMap, String targetValue) {
        for (Map.Entry<String, String> entry: sourceMap.entrySet()) {
            if (targetValue.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Reconnection loop: the setup listener reports success through connected, and finally leaves
     * the loop as soon as it reads true. On a successful reconnect the listener also runs
     * queryPurchases, so purchases owned but not yet consumed are forwarded again.
     */
    private void retryBillingServiceConnection()
    {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still needs to write the flag.
        final boolean[] connected = {false};
        int tries = 1;
        // tries starts at 1 and is incremented at the top of the body, so the body runs for 1, 2
        // and 3: three attempts.
        while(tries <= 3){
            try {
                tries++;
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            connected[0] = true;
                            // After reconnecting, fetch unconsumed purchases so each one is sent
                            // to the script layer for verification.
                            queryPurchases();
                            Log.d("Cocos", "Billing connection retry succeeded.");
                        } else {
                            Log.e("Cocos", "Billing connection retry failed: " + billingResult.getDebugMessage());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } catch (Exception e) {
                Log.e("Cocos", Objects.requireNonNull(e.getMessage()));
            } finally {
                // A return inside finally ends the whole method as soon as the flag has been set.
                if(connected[0]) {
                    return;
                }
            }
        }
    }

    // 创建购买监听器
    private final PurchasesUpdatedListener purchaseUpdateListener = (billingResult, list) -> {
        // On OK, every item in PURCHASED state becomes curPurchase and is forwarded for
        // verification; pending or other states are skipped. The early return means the failure
        // path below runs only for non-OK codes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && !list.isEmpty()) {
                for (Purchase purchase : list) {
                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        curPurchase = purchase;
                        serverVerifyProduct(purchase);
                        FireUtils.Ins().logEvent("purchaseEndSuc", "suc", "ok");
                    }
                }

            }
            Log.d("Cocos", "购买完成回调: " + getBillingCodeString(billingResult.getResponseCode()));
            return;
        }

        // The cancel event is sent only if buy has stored a trade number. Its payload holds the
        // trade number and the decimal response code as strings, for example
        // {"tradeNo":"T100","reasonCode":"1"}.
        if(!(curTradeNo == null || curTradeNo.isEmpty()))  {
            final Map<String, String> cancelMap = new HashMap<>();
            cancelMap.put("tradeNo", curTradeNo);
            cancelMap.put("reasonCode", String.valueOf(billingResult.getResponseCode()));
            // The JSON text is built here, so the posted Runnable only reads a finished object.
            final JSONObject json = new JSONObject(cancelMap);
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbGeneral.jsb.dispatchEventToScript("cancelOrder", json.toString());
                }
            });
        }

        if (curPurchase != null) {
            Log.d("Cocos", "购买完成回调失败: curPurchase: " + curPurchase.toString());
        }

        if (curPurchase == null) {
            Log.d("Cocos", "购买完成回调失败: curPurchase: is null");
        }

        Log.d("Cocos", "购买完成回调失败: billingResult: " + billingResult.toString());

        int responseCode = billingResult.getResponseCode();
        String errorMessage = getBillingCodeString(responseCode);
        // Analytics split user cancellation from every other failure; the reason is the readable
        // code name from getBillingCodeString.
        if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            FireUtils.Ins().logEvent("purchaseEndFail_Cancel", "failReason", errorMessage);
        }else{
            FireUtils.Ins().logEvent("purchaseEndFail_Other", "failReason", errorMessage);
        }
        if (list != null) {
            Log.d("Cocos", "购买完成回调失败: " + errorMessage + " listSize: " + list.size());
        } else {
            Log.d("Cocos", "购买完成回调失败: " + errorMessage + " list is null");
        }

    };

    // 使用已查询到的商品详情发起购买
    public void buy(String productId, String userId, String tradeNo) {
        // Requires a successful queryAvailableProducts first. Without stored details it only logs,
        // and curTradeNo keeps its old value.
        if(curProductDetails != null) {
            // Stored before launching, so a failed result in purchaseUpdateListener can report
            // this trade number.
            curTradeNo = tradeNo;
            startPurchase(curProductDetails, productId, userId, tradeNo);
        }else{
            Log.e("Cocos", "curProductDetails is null");
        }
    }

    /**
     * Acknowledges curPurchase and then consumes it. curPurchase must be non-null, since the state
     * check dereferences it. Purchases not in PURCHASED state, or already acknowledged, are left
     * untouched here.
     */
    public void handlePurchase() {
        Log.d("Cocos", "handlePurchase: " + (curPurchase == null));

        if (curPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // 确认尚未确认
            if (!curPurchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(curPurchase.getPurchaseToken())
                        .build();
                // Consumption starts only after acknowledgement returns OK. ITEM_NOT_OWNED
                // triggers a resync, and every other code falls into default and does nothing.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    switch (billingResult.getResponseCode()) {
                        default:
                            break;
                        case BillingClient.BillingResponseCode.OK:
                            // 确认完成，消耗商品
                            Log.i("Cocos", "Acknowledgement was successful and consumeAsync");
                            // The token is read from curPurchase when the acknowledgement callback
                            // runs, not when handlePurchase was called.
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(curPurchase.getPurchaseToken())
                                    .build();

                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.d("Cocos", "消耗成功: " + purchaseToken);
                                        FireUtils.Ins().logEvent("purchaseConsumeSuc", "suc", "ok");
                                    } else {
                                        Log.e("Cocos", "消耗失败，错误代码: " + billingResult.getResponseCode());
                                        FireUtils.Ins().logEvent("purchaseConsumeFail", "result", getBillingCodeString(billingResult.getResponseCode()));
                                    }
                                }
                            });
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            Log.d("Cocos", "Acknowledgement failed with ITEM_NOT_OWNED");
                            // Refreshes the list of unconsumed purchases when the store reports
                            // the item as not owned.
                            queryPurchases();
                            break;
                    }
                });
            }
        }
    }


    // 刷新全部未消耗列表
    public void queryPurchases() {
        // Does nothing until the client is ready; the reconnection success path calls it again
        // once a connection is made.
        if (billingClient == null) {
            Log.d("Cocos", "queryPurchases fail billingClient is null");
            return;
        }
        // 检查 BillingClient 是否已经连接
        if (!billingClient.isReady()) {
            Log.d("Cocos", "queryPurchases fail billingClient is no ready");
            return;
        }

        Log.d("Cocos", "queryPurchases billingClient is ready: " + billingClient.isReady());

        // Only one-time in-app products are listed, so subscriptions are never returned here.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 在此处处理查询到的购买记录
                    if (list != null && !list.isEmpty()) {
                        // Every returned purchase is forwarded, whatever its state. With two items
                        // both are dispatched, and curPurchase ends up holding the second.
                        for (Purchase purchase : list) {
                            Log.d("Cocos", "Query Purchase: " + purchase.toString());
                            curPurchase = purchase;
                            // 处理每个未消耗的购买记录
                            serverVerifyProduct(purchase);
                        }
                        Log.d("Cocos", "Query Purchase: " + "size: " + list.size());
                    }
                    else{
                        if (list == null) {
                            Log.d("Cocos", "Query Purchase no value: is null");
                        }
                        else{
                            Log.d("Cocos", "Query Purchase no value: "+ "size: " + list.size());
                        }
                    }

                } else {
                    Log.e("Cocos", "Query Purchases failed, error code: " + billingResult.getResponseCode());
                }
            }
        });
    }


    // 将购买信息交给脚本层做服务器验证
    private void serverVerifyProduct(Purchase purchase) {
        Log.d("Cocos", "服务器验证: " + purchase.getPurchaseToken());
        // Removes the first "Purchase. Json: " prefix from the purchase's text form, leaving the
        // JSON body; the dot is escaped because replaceFirst takes a regex.
        String purchaseJson = purchase.toString().replaceFirst("Purchase\\. Json: ", "");
        // Dispatched on the game thread, because this runs on a billing callback thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbGeneral.jsb.dispatchEventToScript("GoogleBuy_SUCCESS", purchaseJson);
            }
        });
    }


    // Start the actual purchase flow
    private void startPurchase(ProductDetails productDetails, String productId, String userId, String tradeNo) {
        // The flow always carries exactly one product.
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();

        // The account id field carries userId and tradeNo joined by '#', for example "u42#T100",
        // and the profile id field carries productId; both are attached to the resulting purchase.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setObfuscatedAccountId(userId + "#" + tradeNo)
                .setObfuscatedProfileId(productId)
                .build();

        // The returned code only says whether the purchase screen opened; the real outcome arrives
        // later in purchaseUpdateListener.
        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("Cocos", "开始购买 ---->>>");
            FireUtils.Ins().logEvent("purchaseStartOk", "result", "ok");
        }
        else {
            // Handle error while launching the billing flow
            FireUtils.Ins().logEvent("purchaseStartFail", "result", String.valueOf(result.getResponseCode()));

            Log.e("Cocos", "开始购买Error: " + getBillingCodeString(result.getResponseCode()));
        }
    }

    // PRODUCT DETAIL

    // process product query
    public void queryAvailableProducts(String pid) {
        // Queries one INAPP product id. When exactly one product returns and it matches pid, it is
        // stored for buy and "createOrder" is dispatched with its id. An empty result dispatches
        // nothing and logs no failure event.
        try {
            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pid)
                            .setProductType(BillingClient.ProductType.INAPP)
                    .build());

            final QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // Process the result of the query
                    Log.v("Cocos", "商品查询结果: getResponseCode=" + billingResult.getResponseCode() + ",size = " + productDetailsList.size() + ",pid = " + pid);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails productDetails : productDetailsList) {
                            // 打印商品信息
                            Log.v("Cocos", "~~~商品查询结果~~~");
                            String productId = productDetails.getProductId();
                            // Throws when the product has no one-time offer, for example if pid
                            // names a subscription.
                            ProductDetails.OneTimePurchaseOfferDetails offerDetails = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails());
                            Log.v("Cocos", "对比谷歌查询::Product: " + productId + ", " + "\n" +
                                    "Price: " + offerDetails.getFormattedPrice() + ", " + "\n" +
                                    "CurrencyCode: " + productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + ", " + "\n" +
                                    "AmountMicros: " + productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                            // The size check rejects any result holding more than one product,
                            // even if one of them matches pid.
                            if(pid.equals(productId) && productDetailsList.size() == 1) {
                                Log.v("Cocos", "～～～购买～～～");
                                curProductDetails = productDetails;

                                FireUtils.Ins().logEvent("purchaseQueryProductsSuc", "reason", productId);

                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsbGeneral.jsb.dispatchEventToScript("createOrder", productId);
                                    }
                                });

                                // Stops after the first match, so only one "createOrder" is sent
                                // per query.
                                break;
                            }
                        }
                    }
                    else {
                        // 查询失败
                        // Handle the case when the query fails
                        FireUtils.Ins().logEvent("purchaseQueryProductsFail", "reason", getBillingCodeString(billingResult.getResponseCode()));
                        Log.e("Cocos", "商品查询 失败: " + getBillingCodeString(billingResult.getResponseCode()));
                    }
                });
        }
        catch (Exception e)
        {
            FireUtils.Ins().logEvent("purchaseQueryProductsFail_Error", "reason", "error_catch");
            Log.e("Cocos", "商品查询 Error: " + e.toString());
        }
    }

    // 查询商品后直接发起购买
    private void queryAvailableProducts(String pid, String userId, String tradeNo) {
        final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(pid)
                        .setProductType(BillingClient.ProductType.INAPP)
                .build());

        final QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
            (billingResult, productDetailsList) -> {
                Log.v("Cocos", "商品查询结果: getResponseCode=" + billingResult.getResponseCode() + ",size = " + productDetailsList.size() + ",pid = " + pid);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : productDetailsList) {
                        Log.v("Cocos", "~~~商品查询结果~~~");
                        String productId = productDetails.getProductId();
                        Log.v("Cocos", "对比谷歌查询::Product: " + productId + ", " +
                                "Price: " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        if(pid.equals(productId) && productDetailsList.size() == 1) {
                            Log.v("Cocos", "～～～购买～～～");
                            startPurchase(productDetails, pid, userId, tradeNo);
                        }
                    }
                }
                else {
                    Log.e("Cocos", "商品查询 Error: " + billingResult.getResponseCode());
                }
            });
    }

    // 商品信息查询
    public void queryProductInfo(JSONObject productData) {
        // 将 JSONObject 转换为 Map
        final Map<String, String> productMap = new HashMap<>();
        // Turns the caller's JSON into a map from caller key to product id, for example
        // {"small":"p_small","big":"p_big"}. Any JSON error aborts before a query is made.
        try {
            Iterator<String> keys = productData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = productData.getString(key);
                productMap.put(key, value);
            }

            // Empty input returns early, so no query is submitted and no callback event is sent.
            if (productMap.isEmpty()) {
                Log.v("Cocos", "[商品信息查询] fail productMap is empty");
                return;
            }
        } catch (JSONException e) {
            Log.e("Cocos", "[商品信息查询] JSON 解析错误: " + e.getMessage());
            return;
        }

        try {
            // 创建查询参数列表
            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Each value is a product id. Duplicate ids are queried twice, but getKeyFromMap maps
            // each result to one key only.
            for (String value : productMap.values()) {
                System.out.println("Value: " + value);
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(value)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }

            final QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // 执行查询
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                // Each result is turned back into the caller's key, so the script gets
                // {"small":{"productId":"p_small","price":...,"currencyCode":...,"amountMicros":...}}.
                Log.v("Cocos", "[商品信息查询结果]: getResponseCode=" + billingResult.getResponseCode() + ",size = " + productDetailsList.size() + ",");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 处理查询结果
                    Map<String, Map<String, String>> res = new HashMap<>();
                    // 在查询完成后，处理返回的商品详细信息
                    for (ProductDetails productDetails : productDetailsList) {
                        String pId = productDetails.getProductId();
                        // Throws when a product has no one-time offer; that throw happens inside
                        // the query callback.
                        String pPrice = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                        String pCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        // The price in millionths of the currency unit, so 1.99 becomes 1990000;
                        // it is sent as a string.
                        long amountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                        // Products whose id matches no value in the caller's map are left out of
                        // the result.
                        String key = getKeyFromMap(productMap, pId);
                        if(!Objects.equals(key, "")) {
                            Map<String, String> productDetailsMap = new HashMap<>();
                            productDetailsMap.put("productId", pId);
                            productDetailsMap.put("price", pPrice);
                            productDetailsMap.put("currencyCode", pCurrencyCode);
                            productDetailsMap.put("amountMicros", String.valueOf(amountMicros));

                            res.put(key, productDetailsMap);
                        }
                    }

                    // No event is sent when nothing matched or when the query fails, so the script
                    // layer gets no callback in those cases.
                    if(!res.isEmpty()) {
                        final JSONObject json = new JSONObject(res);
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbGeneral.jsb.dispatchEventToScript("queryProductInfoCallback", json.toString());
                            }
                        });
                    }
                } else {
                    Log.e("Cocos", "[商品信息查询] Error1: " + getBillingCodeString(billingResult.getResponseCode()));
                }
            });
        } catch (Exception e) {
            Log.e("Cocos", "[商品信息查询] Error2: " + e.toString());
        }
    }

    /**
     * Turns a billing response code into its constant name for logs and analytics; a code not
     * listed comes back as its decimal text, so -99 gives "-99".
     */
    public static String getBillingCodeString(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            default:
                return String.valueOf(responseCode);
        }
    }

}
