/*
 * Runs one-time in-app purchases through the Google Play Billing client for a Cocos game and
 * reports every step to the script layer as events dispatched on the game thread. initHelper must
 * run first to create and connect the client. A sale then goes queryAvailableProduct (caches
 * details, sends createOrder), googleBuy (launches the flow), onPurchasesUpdated (sends the
 * purchase JSON as GoogleBuy_SUCCESS), and acknowledgeConsume (acknowledges, then consumes).
 * Pending purchases are polled every 30 seconds on the main looper until they resolve. The
 * callbacks share mutable fields such as curPurchase, launchBilling, curTradeNo and the cached
 * product details.
 */
package com.cocos.game.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.game.FireUtils;
import com.cocos.game.JsbGeneral;
import com.cocos.game.Purchases;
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

/**
 * One shared instance reached through Ins() holds the billing client and all purchase state, so
 * every callback and script call reads and writes the same fields.
 */
public class GooglePayHelper {
    /**
     * Set by googleBuy just before a launch; onPurchasesUpdated reads it only on a failed result,
     * to put the server trade number in the cancelOrder event.
     */
    private String curTradeNo;

    /**
     * Values sent as payProcessState in PayProcessState events: 0 and 1 describe whether the
     * purchase sheet opened, 100 to 104 describe the purchase outcome. consumePurchase also reuses
     * 100 as the resultCode of a PayState event.
     */
    public interface PaymentProcessState {
        /**
         *
         *启动支付 成功/失败(结果码,描述)
         */
        int Pay_Process_Start_Ok = 0;
        int Pay_Process_Start_Fail = 1;

        int Pay_Process_Pay_Ok = 100;//支付成功
        int Pay_Process_Pay_Cancel = 101;//支付取消
        int Pay_Process_Pay_Pending = 102;//支付待处理
        int Pay_Process_Pay_Fail = 103;//支付失败
        int Pay_Process_Pay_None = 104;//支付无结果
    }
    /**
     * Reverse lookup from a store product id to the caller's key: {"pack_1":"coins_100"} with
     * "coins_100" gives "pack_1". Returns "" when no value matches. With duplicate values, which
     * key is returned follows HashMap iteration order. productId must not be null, because equals
     * is called on it.
     */
    private String getKeyFromMap(Map<String, String> productMap, String productId) {
        for (Map.Entry<String, String> entry : productMap.entrySet()) {
            if (productId.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }


    public GooglePayHelper() {
    }

    private static GooglePayHelper _ins;

    /**
     * Lazily creates the shared instance on the first call and returns the same object afterwards.
     */
    public static GooglePayHelper Ins() {
        if (_ins == null) {
            _ins = new GooglePayHelper();
        }
        return _ins;
    }

    private BillingClient billingClient;
    /**
     * Filled by queryProduct and keyed by store product id. googleBuy removes the entry after one
     * launch, so each purchase needs a fresh product query first.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private ProductDetails curProductDetails;
    private Activity activity;
    /**
     * The purchase most recently handed to the script for verification. acknowledgeConsume works
     * only on this object.
     */
    private Purchase curPurchase;
    /**
     * True while a purchase sheet is believed open; buy refuses a second launch while it is set.
     * It is cleared by onPurchasesUpdated, by a failed launch, and by a successful consume.
     */
    private boolean launchBilling = false;
    /**
     * Kept only so a refused second launch can log which product is in progress.
     */
    private String launchingProductId = "";

    /**
     * Bound to the main looper, so the poll runnable and its re-posts run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 30 seconds between the end of one poll response and the next query.
     */
    private final long QUERY_INTERVAL = 30 * 1000;

    /**
     * Checked by the runnable at the start of every run. Stopping clears it, so a run re-posted by
     * a query already in flight does nothing when it fires.
     */
    private boolean isQueryRunning = false;
    /**
     * Makes initHelper one-shot; later calls are ignored even if they pass a different activity.
     */
    private boolean inited = false;
    private final Runnable purchasePollRunnable = new Runnable() {
        @Override
        public void run() {
            // If the client is not ready at this moment, nothing is re-posted, so the cycle ends
            // while isQueryRunning stays true.
            if (isQueryRunning && billingClient != null && billingClient.isReady()) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchasesAsync(
                        params, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (!list.isEmpty()) {
                                        for (Purchase purchase : list) {
                                            Log.d("Cocos", "[Pay] [查询订单-轮询] : " + purchase.toString());
                                            // handlePurchase may stop the poller here; the re-post
                                            // below still happens, but the flag check makes that
                                            // run a no-op.
                                            handlePurchase(purchase);
                                        }
                                        Log.d("Cocos", "[Pay] [查询订单-轮询] : size: " + list.size());
                                    } else {
                                        Log.d("Cocos", "[Pay] [查询订单-轮询] isEmpty: size: " + list.size());
                                    }
                                } else {
                                    Log.e("Cocos", "[Pay] [查询订单-轮询] failed, error code: " + billingResult.getResponseCode());
                                }
                                // Re-posted after every response, successful or not, so polling
                                // continues through query errors.
                                handler.postDelayed(purchasePollRunnable, QUERY_INTERVAL);
                            }
                        });
            }
        }
    };


    /**
     * Builds the client with onPurchasesUpdated as the purchase listener and pending purchases
     * enabled for one-time products. startConnection is asynchronous, so isBillingConnected stays
     * false until setup finishes; calls made before then only log and return.
     */
    public void initHelper(Activity activity) {
        if (inited) {
            return;
        }
        inited = true;
        this.activity = activity;
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases(params)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // 连接成功，可以查询商品信息
                    Log.v("Cocos", "BillingClient 已连接，可以查询商品信息");
                } else {
                    // A failed setup, like a later disconnect, goes through the three-attempt
                    // reconnect routine.
                    retryBillingServiceConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                retryBillingServiceConnection();
            }
        });
    }

    /**
     * Receives the outcome of the flow opened by buy. An OK code with purchases reports each
     * PURCHASED or PENDING one; an OK code with no purchases reports "no result"; any other code
     * reports cancel or failure and, if a trade number is known, also sends cancelOrder.
     */
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        // Cleared first so that any outcome, including errors, allows the next launch.
        launchBilling = false;
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            if (list != null && !list.isEmpty()) {
                for (Purchase purchase : list) {
                    // A completed purchase is handed to the script for server verification. It is
                    // not acknowledged here; that waits for acknowledgeConsume.
                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.v("Cocos", "[Pay] [PurchasesUpdated] Purchase.PURCHASED");
                        curPurchase = purchase;
                        serverVerifyProduct(purchase);
                        FireUtils.Ins().logEvent("purchaseEndSuc", "suc", "ok");
                        stopPurchasePoller();
                        boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Pay_Ok, code, "支付成功");
                    } else if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        Log.v("Cocos", "[Pay] [PurchasesUpdated] Purchase.Pending");
                        startPurchasePoller();
                        boardToClient(code, 3, "PENDING");
                        boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Pay_Pending, code, "支付待处理");
                    }
                }
            }else {
                // Uses the two-argument overload, so this event carries no resultCode key.
                boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Pay_None, "BillingResponseCode.OK but list is null");
            }
            Log.v("Cocos", "[Pay] [PurchasesUpdated] 购买完成回调: " + Purchases.getBillingCodeString(billingResult.getResponseCode()));
        } else {
            String failReason = Purchases.getBillingCodeString(code);
            // Tells the script which server trade ended without payment, with the billing code and
            // its debug text.
            if (curTradeNo != null && !curTradeNo.isEmpty()) {
                Map<String, String> productMap = new HashMap<>();
                productMap.put("tradeNo", curTradeNo);
                productMap.put("reasonCode", String.valueOf(billingResult.getResponseCode()));
                productMap.put("debugMessage", billingResult.getDebugMessage());
                JSONObject json = new JSONObject(productMap);
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbGeneral.jsb.dispatchEventToScript("cancelOrder", json.toString());
                    }
                });
            }
            // 包含无结果
            boardToClient(code, 2, "payment fail");
            Log.v("Cocos", "[Pay] [PurchasesUpdated] 购买完成回调失败: " +
                    "curPurchase: " + (curPurchase == null ? "is null" : curPurchase.toString()) +
                    " billingResult: " + billingResult.toString() +
                    " list: " + ((list == null) ? "is null" : " size is " + list.size())
            );
            // USER_CANCELED maps to Pay_Process_Pay_Cancel; every other non-OK code maps to
            // Pay_Process_Pay_Fail.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                FireUtils.Ins().logEvent("purchaseEndFail_Cancel", "failReason", failReason);
                boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Pay_Cancel, code, "支付取消");
            } else {
                FireUtils.Ins().logEvent("purchaseEndFail_Other", "failReason", failReason);
                boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Pay_Fail, code, "支付失败");
            }
        }
    }
    /**
     * Applies one poll result. A purchased but unacknowledged order is sent for verification and
     * stops the poller. A still pending order keeps it running. Any other case, such as an already
     * acknowledged purchase, also stops it. Because the poll calls this for each returned
     * purchase, one stopping entry ends polling for all of them.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            Log.v("Cocos", "[Pay] [轮询结果] Auto processing PURCHASED order: " + purchase.getOrderId());
            curPurchase = purchase;
            serverVerifyProduct(purchase);
            stopPurchasePoller();
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.v("Cocos", "[Pay] [轮询结果] Still pending: " + purchase.getOrderId());
        } else {
            Log.v("Cocos", "[Pay] [轮询结果] No longer pending, stopping polling.");
            stopPurchasePoller();
        }
    }

    /**
     * ******************给客户端的板子******************
     */

    /**
     * @param resultCode 支付结果状态
     * @param des       结果描述
     */
    public void boardToClient(int resultCode, int stateType, String des) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("resultCode", resultCode);
            jsonObject.put("stateType", stateType);
            jsonObject.put("des", des);
            Log.v("Cocos", "[Pay] [boardToClient] resultCode: " + resultCode + " stateType: " + stateType + " des: " + des);
            if (activity != null) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbGeneral.jsb.dispatchEventToScript("PayState", jsonObject.toString());
                    }
                });
            }
        } catch (JSONException e) {
            // A JSON error only logs, so the script receives no event for this state.
            Log.e("Cocos", "[Pay] [boardToClient] 创建JSON失败: " + e.getMessage());
        }
    }


    /**
     * @param process 拉起支付处理过程
     */
    public void boardPayProcessStateToClient(int process, String des) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payProcessState", process);
            jsonObject.put("des", des);
            Log.v("Cocos", "[Pay] [boardProcessToClient] payProcessState: " + process + " des: " + des);
            if (activity != null) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbGeneral.jsb.dispatchEventToScript("PayProcessState", jsonObject.toString());
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("Cocos", "[Pay] [boardProcessToClient] 创建JSON失败: " + e.getMessage());
        }
    }

    /**
     * @param process 那个过程
     * @param errCode 结果码
     * @param des     描述
     */
    public void boardPayProcessStateToClient(int process, int errCode, String des) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payProcessState", process);
            jsonObject.put("resultCode", errCode);
            jsonObject.put("des", des);
            Log.v("Cocos", "[Pay] [boardProcessToClient] payProcessState:" + process + " resultCode: " + errCode + " des: " + des);
            if (activity != null) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbGeneral.jsb.dispatchEventToScript("PayProcessState", jsonObject.toString());
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("Cocos", "[Pay] [boardProcessToClient] 创建JSON失败: " + e.getMessage());
        }
    }

    /**
     * ******************** launch pay bill **********************
     */

    /**
     * 启动支付
     *
     * @param productId
     */
    public void buy(ProductDetails productDetails, String productId, String userID, String tradeNo) {
        if (!isBillingConnected()) {
            Log.v("Cocos", "[Pay] [启动支付] 断开连接：billing: " + (billingClient == null ? " is null" : " is no ready"));
            return;
        }
        if (launchBilling) {
            Log.v("Cocos", "[Pay] [启动支付] 有交易正在进行中：ID: " + launchingProductId);
            return;
        }
        launchingProductId = productId;
        List<BillingFlowParams.ProductDetailsParams> productDetailParamsList =
                Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailParamsList)
                .setObfuscatedAccountId(userID + "#" + tradeNo) //服务器订单号
                .setObfuscatedProfileId(productId)
                .build();
        // Marked busy before launching. A failed launch resets it below; otherwise
        // onPurchasesUpdated or a successful consume resets it.
        launchBilling = true;
        // Uses the activity stored by initHelper.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {//launch success--->blink /wait response to buy success
            launchBilling = true;
            Log.v("Cocos", "[Pay] [Buy] OK");
            FireUtils.Ins().logEvent("purchaseStartOk", "result", "ok");
            //wait google onPurchasesUpdated and so on
            boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Start_Ok, "成功拉起支付弹窗");
        } else {
            launchBilling = false;
            FireUtils.Ins().logEvent("purchaseStartFail", "result", String.valueOf(billingResult.getResponseCode()));
            Log.v("Cocos", "[Pay] [Buy] Error: " + Purchases.getBillingCodeString(billingResult.getResponseCode()) + " ID: " + productId);
            boardPayProcessStateToClient(PaymentProcessState.Pay_Process_Start_Fail, "拉起支付弹窗失败");
        }
    }

    /**
     * Needs details cached by an earlier queryAvailableProduct for the same id; otherwise it only
     * logs, with no script event. The cache entry is removed whether or not the launch succeeds.
     * curTradeNo is set before buy so the failure path of onPurchasesUpdated can report it.
     */
    public void googleBuy(String productId, String userID, String tradeNo) {
        if (productDetailsMap.containsKey(productId) && productDetailsMap.get(productId) != null) {
            curTradeNo = tradeNo;
            buy(productDetailsMap.get(productId), productId, userID, tradeNo);
            productDetailsMap.remove(productId);
        } else {
            Log.e("Cocos", "[Pay] [启动支付] curProductDetails is null");
        }
    }


    /**
     * 查询购买失败指后续同步
     */
    public void queryPurchases() {
        if (!isBillingConnected()) {
            Log.v("Cocos", "[Pay] [查询订单] 断开连接：billing: " + (billingClient == null ? " is null" : " is no ready"));
            return;
        }
        Log.v("Cocos", "[Pay] [查询订单] billingClient is ready: " + billingClient.isReady());
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(
                params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            if (!list.isEmpty()) {
                                for (Purchase purchase : list) {
                                    Log.d("Cocos", "[Pay] [查询订单] : " + purchase.toString());
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        curPurchase = purchase;
                                        serverVerifyProduct(curPurchase);
                                    } else {
                                        Log.d("Cocos", "[Pay] [查询订单] not PURCHASED : getPurchaseState: " + purchase.getPurchaseState());
                                    }
                                }
                                Log.d("Cocos", "[Pay] [查询订单] : size: " + list.size());
                            } else {
                                Log.d("Cocos", "[Pay] [查询订单] isEmpty: size: " + list.size());
                            }
                        } else {
                            Log.e("Cocos", "[Pay] [查询订单] failed, error code: " + billingResult.getResponseCode());
                        }
                    }
                });
    }

    /**
     * Removes the leading "Purchase. Json: " text from Purchase.toString() to get the raw purchase
     * JSON, for example "Purchase. Json: {...}" becomes "{...}". If that prefix is absent, the
     * string is sent unchanged. The script receives it on the game thread.
     */
    private void serverVerifyProduct(Purchase purchase) {
        // 服务器收据校验，无 失败处理
        String purchaseToken = purchase.getPurchaseToken();
        Log.d("Cocos", "服务器验证: " + purchaseToken);
        String jsonStr = purchase.toString().replaceFirst("Purchase\\. Json: ", "");
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbGeneral.jsb.dispatchEventToScript("GoogleBuy_SUCCESS", jsonStr);
            }
        });
    }


    /**
     * 查询商品信息 --->查询成功---> 通知脚本 createOrder
     *
     * @param productId
     */
    private void queryProduct(String productId) {
        if (!isBillingConnected()) {
            Log.v("Cocos", "[Pay] [查询商品] 断开连接：billing: " + (billingClient == null ? " is null" : " is no ready"));
            boardToClient(-200, 2, "断开连接：billing: " + (billingClient == null ? " is null" : " is no ready"));
            return;
        }
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams, (billingResult, productDetailsList) -> {
                        Log.v("Cocos", "[Pay] [查询商品] 结果: getResponseCode=" + billingResult.getResponseCode() + ",size = " +
                                productDetailsList.size() + ",pid = " + productId);
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            for (ProductDetails productDetail : productDetailsList) {
                                Log.v("Cocos", "[Pay] [查询商品] show");
                                String id = productDetail.getProductId();
                                // A product without one-time offer details makes this throw inside
                                // the callback, before anything is cached.
                                Objects.requireNonNull(productDetail.getOneTimePurchaseOfferDetails());
                                String price = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                Log.v("Cocos", "[Pay] [查询商品] ::ProductId: " + id +
                                        ", \nPrice: " + price +
                                        ", \nCurrencyCode: " + productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                                        +
                                        ", \nAmountMicros: " + productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros()
                                );
                                // Both conditions are required; a result holding more than one
                                // detail is never cached, even if it contains the requested id.
                                if (productId.equals(id) && productDetailsList.size() == 1) {
                                    Log.v("Cocos", "[Pay] [查询商品] 查询到了商品 notify server createOrder");
                                    //暂存productDetail信息,方便后续获取
                                    productDetailsMap.put(productId, productDetail);
                                    curProductDetails = productDetail;
                                    FireUtils.Ins().logEvent("purchaseQueryProductsSuc", "reason", productId);
                                    CocosHelper.runOnGameThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            JsbGeneral.jsb.dispatchEventToScript("createOrder", productId);
                                        }
                                    });
                                    break;
                                }
                            }

                        } else {
                            FireUtils.Ins().logEvent("purchaseQueryProductsFail", "reason", Purchases.getBillingCodeString(billingResult.getResponseCode()));
                            Log.e("Cocos", "[Pay] [查询商品] 失败: " + Purchases.getBillingCodeString(billingResult.getResponseCode()));
                        }
                    });
        } catch (Exception e) {
            FireUtils.Ins().logEvent("purchaseQueryProductsFail_Error", "reason", "error_catch");
            Log.e("Cocos", "[Pay] 商品查询 Error: " + e.toString());
            boardToClient(-100, 1, "queryProduct query fail");
        }
    }

    /**
     * 获取并保存商品详情 不直接走支付流程，先查询商品详情，然后生成订单，订单成功才启动支付流程
     *
     * @param data queryProductDetails
     */
    public void queryAvailableProduct(String data) {
        queryProduct(data);
    }


    /**
     * 返回查询到的json串
     *
     * @param productMap 商品详情串 [key:productId]
     */
    public void queryProductsInfo(JSONObject productMap) {
        if (!isBillingConnected()) {
            Log.v("Cocos", "[Pay] [商品信息查询] 断开连接：billing: " + (billingClient == null ? " is null" : " is no ready"));
            return;
        }
        Map<String, String> productMapParam = new HashMap<>();
        try {
            Iterator<String> keys = productMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = productMap.getString(key);
                productMapParam.put(key, value);
            }
        } catch (JSONException e) {
            Log.e("Cocos", "[Pay] [商品信息查询] JSON 解析错误: " + e.getMessage());
            return;
        }

        if (productMapParam.isEmpty()) {
            Log.v("Cocos", "[Pay] [商品信息查询] fail productMap is empty");
            return;
        }
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // One product entry per map value; duplicate values produce duplicate entries in the
            // query.
            for (String innerVal : productMapParam.values()) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(innerVal)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams, (billingResult, productDetailsList) -> {
                        Log.v("Cocos", "[Pay] [商品信息查询]" + "结果: getResponseCode=" + billingResult.getResponseCode() + ",size = " +
                                productDetailsList.size() + ",");
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            Map<String, Map<String, String>> productsMap = new HashMap<>();
                            for (ProductDetails productDetails : productDetailsList) {
                                String productId = productDetails.getProductId();
                                Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails());
                                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                long amountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                                Log.v("Cocos", "[Pay] [商品信息查询]" + "::Product: " + productId +
                                        ", \nPrice: " + price +
                                        ", \nCurrencyCode: " + currencyCode +
                                        ", \nAmountMicros: " + amountMicros);
                                // A returned id with no key in the request is skipped. With
                                // duplicate values only one key receives the details.
                                String id = getKeyFromMap(productMapParam, productId); //pack_1  提取用于服务器通知发货的字段
                                if (Objects.equals(id, "")) {
                                    continue;
                                }
                                Map<String, String> innerMap = new HashMap<>();
                                innerMap.put("productId", productId);
                                innerMap.put("price", price);
                                innerMap.put("currencyCode", currencyCode);
                                innerMap.put("amountMicros", String.valueOf(amountMicros));
                                productsMap.put(id, innerMap);
                            }
                            //board to client
                            if (!productsMap.isEmpty()) {
                                JSONObject json = new JSONObject(productsMap);
                                CocosHelper.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsbGeneral.jsb.dispatchEventToScript("queryProductInfoCallback", json.toString());
                                    }
                                });
                            }
                        } else {
                            Log.e("Cocos", "[Pay] [商品信息查询] Error1: " + Purchases.getBillingCodeString(billingResult.getResponseCode()));
                        }
                    });
        } catch (Exception e) {
            Log.e("Cocos", "[Pay] [商品信息查询] Error2: " + e.toString());
        }

    }

    /**
     * 发货
     */
    public void acknowledgeConsume() {
        if (!isBillingConnected()) {
            Log.v("Cocos", "[Pay] [消耗商品] 断开连接：billing: " + (billingClient == null ? " is null" : " is no ready"));
            return;
        }
        if (curPurchase == null) {
            Log.v("Cocos", "[Pay] [消耗商品] curPurchase is null");
            return;
        }
        if (curPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!curPurchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(curPurchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                    int responseCode = result.getResponseCode();
                    String debugMessage = result.getDebugMessage();
                    // curPurchase is read inside the callback, so this token comes from whatever
                    // the field holds when the response arrives.
                    String purchaseToken = curPurchase.getPurchaseToken();
                    switch (responseCode) {
                        case BillingResponseCode.OK:
                            Log.i("Cocos", "[Pay] [消耗商品] Acknowledgement was successful and consumeAsync");
                            consumePurchase(curPurchase.getPurchaseToken());
                            // Acknowledgement was successful and consumeAsync.
                            // You may optionally notify the server.
                            break;

                        case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        case BillingResponseCode.BILLING_UNAVAILABLE:
                        case BillingResponseCode.DEVELOPER_ERROR:
                            Log.e("Cocos", "[Pay] Acknowledgement failed and cannot be retried -- " +
                                    "Code: " + responseCode +
                                    " -- Msg: " + debugMessage);
                            // Acknowledgement failed and cannot be retried.
                            break;

                        case BillingResponseCode.ERROR:
                        case BillingResponseCode.SERVICE_DISCONNECTED:
                        case BillingResponseCode.SERVICE_UNAVAILABLE:
                            Log.d("Cocos", "[Pay] Acknowledgement failed, but can be retried -- " +
                                    "Code: " + responseCode +
                                    " -- Msg: " + debugMessage);
                            // Acknowledgement failed, but can be retried.
                            // Let's retry the acknowledgement.
                            acknowledgeSingle(purchaseToken, 0, 2000, 2, 3);
                            break;

                        case BillingResponseCode.ITEM_NOT_OWNED:
                            Log.d("Cocos", "[Pay] [消耗商品] Acknowledgement failed with ITEM_NOT_OWNED");
                            //查询可消费的商品进行消费
                            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build();
                            // Re-queries owned one-time purchases and consumes each one returned,
                            // whatever its purchase state.
                            billingClient.queryPurchasesAsync(
                                    params, new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                if (!list.isEmpty()) {
                                                    for (Purchase purchase : list) {
                                                        Log.d("Cocos", "[Pay] [消耗商品] : ITEM_NOT_OWNED: " + purchase.toString());
                                                        //perform consume operation for purchase.getPurchaseToken()
                                                        consumePurchase(purchase.getPurchaseToken());
                                                    }
                                                    Log.d("Cocos", "[Pay] [消耗商品] : ITEM_NOT_OWNED: size: " + list.size());
                                                } else {
                                                    Log.d("Cocos", "[Pay] [消耗商品] : ITEM_NOT_OWNED isEmpty: size: " + list.size());
                                                }
                                            } else {
                                                Log.e("Cocos", "[Pay] [消耗商品] : ITEM_NOT_OWNED failed, error code: " + billingResult.getResponseCode());
                                            }
                                        }
                                    });
                            break;
                    }
                });
            }
        } else {
            Log.v("Cocos", "[Pay] [消耗商品] PurchaseState: " + curPurchase.getPurchaseState());
        }
    }

    /**
     * Consumes by token. Success clears launchBilling and sends PayState with resultCode 100 and
     * stateType 0. A failure only logs and records an analytics event, with no retry.
     */
    private void consumePurchase(String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchBilling = false;
                    Log.v("Cocos", "[Pay] 消耗成功: " + purchaseToken);
                    boardToClient(PaymentProcessState.Pay_Process_Pay_Ok, 0, "payment success"); //success
                    FireUtils.Ins().logEvent("purchaseConsumeSuc", "suc", "ok");
                } else {
                    Log.e("Cocos", "消耗失败，错误代码: " + billingResult.getResponseCode());
                    FireUtils.Ins().logEvent("purchaseConsumeFail", "result", Purchases.getBillingCodeString(billingResult.getResponseCode()));
                }
            }
        });
    }

    /**
     * Each call waits delayTime and retries the acknowledgement. A retryable error recurses with
     * tryTimes + 1 and delayTime * multiplier: for (0, 2000, 2, 3) the attempts fire after 2000,
     * 4000 and 8000 ms, and the call with tryTimes 3 gives up. OK consumes the purchase; any other
     * code stops.
     */
    private void acknowledgeSingle(String purchaseToken, int tryTimes, long delayTime, int multiplier, int retry) {
        if (tryTimes >= retry) {
            Log.e("Cocos", "[Pay] Max retry attempts reached. Giving up.");
            return;
        }

        Log.v("Cocos", "[Pay] Retry attempt " + (tryTimes + 1) + " in " + delayTime + "ms");

        // A new main-looper Handler per attempt, separate from the poller's handler.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    switch (responseCode) {
                        case BillingResponseCode.OK:
                            Log.d("Cocos", "[Pay] Retry succeeded: acknowledgment successful");
                            consumePurchase(purchaseToken);
                            break;

                        case BillingResponseCode.SERVICE_UNAVAILABLE:
                        case BillingResponseCode.ERROR:
                        case BillingResponseCode.SERVICE_DISCONNECTED:
                            Log.w("Cocos", "[Pay] Retry failed: " + billingResult.getDebugMessage());
                            acknowledgeSingle(purchaseToken, tryTimes + 1, delayTime * multiplier, multiplier, retry);  // 指数退避retry
                            break;

                        default:
                            Log.e("Cocos", "[Pay] Acknowledge failed with non-retryable error: " + billingResult.getDebugMessage());
                            break;
                    }
                }
            });
        }, delayTime);
    }

    /**
     * Requires both that initHelper created the client and that its connection setup has
     * completed.
     */
    public boolean isBillingConnected() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Reconnects only when a client exists and is not ready; before initHelper it only logs.
     */
    public void checkConnect() {
        if (billingClient == null) {
            Log.v("Cocos", "[Pay] [检测支付连接] billingClient is null");
        } else {
            Log.v("Cocos", "[Pay] [检测支付连接] isReady: " + billingClient.isReady());
            if (!billingClient.isReady()) {
                retryBillingServiceConnection();
            }
        }
    }

    /**
     * 自定义尝试次数
     */
    private void retryBillingServiceConnection() {
        int retries = 1;
        final boolean[] success = {false};
        do {
            try {
                billingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            success[0] = true;
                            queryPurchases();
                            Log.d("Cocos", "Billing connection retry succeeded.");
                        } else {
                            Log.e("Cocos", "Billing connection retry failed: " + billingResult.getDebugMessage());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Nothing to do
                    }
                });
            } catch (Exception e) {
                // Throws NullPointerException from the catch block when the caught exception has
                // no message.
                Objects.requireNonNull(e.getMessage());
                Log.e("Cocos", e.getMessage());
            }
        } while (++retries <= 3 && !success[0]);
    }

    /**
     * Does nothing if polling is already running or the client is not ready. post without delay
     * runs the first query on the next main-loop turn; later rounds are spaced by QUERY_INTERVAL.
     */
    public void startPurchasePoller() {
        if (!isQueryRunning && billingClient != null && billingClient.isReady()) {
            Log.v("Cocos", "[Pay] [订单轮询] start");
            isQueryRunning = true;
            handler.post(purchasePollRunnable);
        }
    }

    /**
     * Clearing the flag also neutralises a run already re-posted by an in-flight query;
     * removeCallbacks drops the one still queued.
     */
    public void stopPurchasePoller() {
        if (isQueryRunning) {
            Log.v("Cocos", "[Pay] [订单轮询] stop");
            isQueryRunning = false;
            handler.removeCallbacks(purchasePollRunnable);
        }
    }
}
