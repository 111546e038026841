/*
 * Wraps the Google Play Billing client for two flows and also keeps a local store of orders. In
 * the purchase flow, pay connects if the client is not ready, looks up the product, opens the
 * billing screen on the UI thread, and purchasesUpdatedListener then reports completed purchases
 * to the PaymentCallback. In the consume flow, retryConsumePurchase connects if needed, queries
 * owned in-app purchases and consumes the one whose order id matches, reporting to the
 * ConsumedCallback. Call getInstance with an activity before either init, and call an init before
 * pay or retryConsumePurchase, because both read billingClient. Order data is stored in
 * SharedPreferences, keyed by order id.
 */
package com.chen.authsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.chen.authsdk.AuthSDK;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google计费接入工具类
 */
public class BillingUtil {

    /**
     * Serves as the SharedPreferences file name. With a trailing underscore it is also the key
     * prefix for each saved order.
     */
    private final static String KEY_PURCHASE_HISTORY = "purchase_history";
    /**
     * Upper limit on reconnect attempts after the billing service disconnects.
     */
    private final static int MAX_RETRY_COUNT = 5;

    private static BillingUtil instance;
    private BillingClient billingClient;
    private PaymentCallback paymentCallback;
    private ConsumedCallback consumedCallback;
    /**
     * Held weakly so the singleton does not keep an activity alive. Each use checks for null and
     * stops if the activity is gone.
     */
    private WeakReference<Activity> activityRef;
    private SharedPreferences sharedPreferences;
    /**
     * Static and shared by both connection paths, so reconnects from payments and from consumes
     * count toward the same limit of five.
     */
    private static int retryCount = 0;

    /**
     * 单例模式
     *
     * @param activity 上下文
     * @return BillingUtil
     */
    public static synchronized BillingUtil getInstance(Activity activity) {
        // The preferences are bound only on the first call. Later calls just replace the activity
        // reference with the newest activity.
        if (instance == null) {
            instance = new BillingUtil();
            instance.sharedPreferences = activity.getSharedPreferences(KEY_PURCHASE_HISTORY, Context.MODE_PRIVATE);
        }
        instance.activityRef = new WeakReference<>(activity);
        return instance;
    }

    ////////////////////////////////////////////////////////////////////

    /**
     * 初始化
     *
     * @param callback 支付结果回调
     */
    public void init(PaymentCallback callback) {
        // The callback is stored before the activity check, so it is kept even when no client is
        // built.
        paymentCallback = callback;
        Activity activity = activityRef.get();
        if (activity == null) return;

        // Builds a new client on every call and replaces any earlier one. Both init overloads use
        // purchasesUpdatedListener, so calling both keeps both callbacks but only the last client.
        // Pending purchases are enabled for one-time products.
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                ).build();
    }

    /**
     * 连接Google Play
     */
    private void startConnection(String goodsId, String productType) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        // After a successful setup, the lookup continues with the same product. Any other setup
        // result ends the attempt and no callback runs.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetail(goodsId, productType);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Each disconnect schedules a new connection 1000 ms later on the background
                // scheduler, until the shared counter reaches MAX_RETRY_COUNT.
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    BackgroundTaskScheduler.postDelayed(() -> startConnection(goodsId, productType), 1000);
                }
            }
        });
    }

    /**
     * 支付入口
     *
     * @param goodsId     商品ID
     * @param productType 商品类型
     */
    public void pay(String goodsId, String productType) {
        // A null or empty id fails at once through the payment callback. This is the only place in
        // the purchase flow that calls onPaymentFailed.
        if (goodsId == null || goodsId.isEmpty()) {
            paymentCallback.onPaymentFailed("Invalid product ID");
            return;
        }

        // When the client is already connected, setup is skipped and the product is queried
        // directly.
        if (!billingClient.isReady()) {
            startConnection(goodsId, productType);
        } else {
            queryProductDetail(goodsId, productType);
        }
    }

    /**
     * 查询商品
     *
     * @param goodsId     商品ID
     * @param productType 商品类型
     */
    private void queryProductDetail(String goodsId, String productType) {
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(goodsId)
                                .setProductType(productType)
                                .build()
                )).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // Only the first returned product is bought. A non-OK result or an empty list ends the
            // flow and no callback runs.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && !productDetailsList.isEmpty()) {
                inAppPay(productDetailsList.get(0));
            }
        });
    }

    /**
     * 跳转至谷歌支付页面(必须在主线程操作)
     *
     * @param productDetails 商品详情
     */
    private void inAppPay(ProductDetails productDetails) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        // The billing screen is launched through runOnUiThread, so inAppPay works whatever thread
        // the query callback arrives on.
        activity.runOnUiThread(() -> {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(activity, billingFlowParams);
        });
    }

    /**
     * 由Google Play触发,不需要手动调用(必须在主线程操作)
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Activity activity = activityRef.get();
            if (activity == null) return;

            // Purchases are handled on the UI thread. A non-OK code or an empty list is ignored,
            // so the payment callback hears nothing in that case.
            activity.runOnUiThread(() -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            });
        }
    };

    /**
     * 处理支付结果
     *
     * @param purchase Google Play支付结果
     */
    private void handlePurchase(Purchase purchase) {
        // Only purchases in the PURCHASED state reach the callback. Purchases in any other state
        // are skipped without a report.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            paymentCallback.onPaymentSuccess(purchase);
        }
    }

    /**
     * 支付结果回调
     */
    public interface PaymentCallback {

        /**
         * 支付完成后触发此回调
         *
         * @param purchase Google支付结果
         */
        void onPaymentSuccess(Purchase purchase);

        /**
         * 支付失败时触发此回调
         *
         * @param errorMessage 错误消息
         */
        void onPaymentFailed(String errorMessage);
    }
    ////////////////////////////////////////////////////////////////////

    /**
     * 初始化
     *
     * @param callback 消耗结果回调
     */
    public void init(ConsumedCallback callback) {
        // Works like the payment init, but stores the consume callback. It also rebuilds the
        // shared client.
        consumedCallback = callback;
        Activity activity = activityRef.get();
        if (activity == null) return;

        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                ).build();
    }

    /**
     * 连接Google Play
     */
    private void startConnection(String orderId, BillingClient billingClient) {
        // Reconnect path for the consume flow. It reconnects the client it was given, within the
        // same shared retry limit.
        if (activityRef.get() == null) return;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchaseAndConsume(orderId, billingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    BackgroundTaskScheduler.postDelayed(() -> startConnection(orderId, billingClient), 1000);
                }
            }
        });
    }

    /**
     * 重试消耗操作
     */
    public void retryConsumePurchase(String orderId) {
        // Fails early through the consume callback when AuthSDK has no current activity. The
        // activity is only checked here and not used again.
        Activity activity = AuthSDK.getInstance().getActivity();
        if (activity == null) {
            consumedCallback.onConsumedFailed("Activity is not available");
            return;
        }

        if (!billingClient.isReady()) {
            startConnection(orderId, billingClient);
        } else {
            queryPurchaseAndConsume(orderId, billingClient);
        }
    }

    /**
     * 查询订单
     *
     * @param orderId 订单ID
     */
    private void queryPurchaseAndConsume(String orderId, BillingClient billingClient) {
        // Lists only in-app purchases the account currently owns; subscriptions are not searched.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                // Compares each purchase's order id with the requested one and consumes only the
                // first match. If nothing matches, or the query result is not OK, no callback is
                // invoked.
                for (Purchase purchase : purchases) {
                    // 待处理的订单没有订单ID
                    if (purchase.getOrderId() != null && purchase.getOrderId().equals(orderId)) {
                        consumePurchase(purchase);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 消耗订单
     *
     * @param purchase 购买数据
     */
    private void consumePurchase(Purchase purchase) {
        if (purchase != null && purchase.getPurchaseToken() != null) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // Only an OK consume result reports success. Any other code ends without a callback.
            billingClient.consumeAsync(consumeParams, (consumeResult, purchaseToken) -> {
                if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumedCallback.onConsumedSuccess(purchase);
                }
            });
        } else {
            // A null purchase or a missing purchase token is reported as a failure without calling
            // the billing client.
            consumedCallback.onConsumedFailed("Invalid consume purchase");
        }
    }

    /**
     * 消耗结果回调
     */
    public interface ConsumedCallback {

        /**
         * 消耗成功返回
         *
         * @param purchase 购买数据
         */
        void onConsumedSuccess(Purchase purchase);

        /**
         * 消耗不成功返回
         *
         * @param errorMessage 错误消息
         */
        void onConsumedFailed(String errorMessage);
    }
    ////////////////////////////////////////////////////////////////////

    /**
     * 保存订单
     *
     * @param orderId   订单ID
     * @param orderData 订单数据
     */
    public void saveOrder(String orderId, String orderData) {
        // Stores orderData under purchase_history_<orderId> and overwrites any earlier entry for
        // the same id; for example, order A1 is kept under purchase_history_A1. apply updates
        // memory at once and writes to disk in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PURCHASE_HISTORY + "_" + orderId, orderData);
        editor.apply();
    }

    /**
     * 删除订单
     *
     * @param orderId 订单ID
     */
    public void deleteOrder(String orderId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes the entry for this id. If no entry exists, the stored data stays the same.
        editor.remove(KEY_PURCHASE_HISTORY + "_" + orderId);
        editor.apply();
    }

    /**
     * 获取所有订单
     *
     * @return 订单ID和订单数据
     */
    public Map<String, String> getAllOrders() {
        Map<String, String> orders = new HashMap<>();
        Map<String, ?> allEntries = sharedPreferences.getAll();
        // Keeps only keys that start with the order prefix and strips the prefix to get the id;
        // for example, purchase_history_A1 becomes A1. If nothing is saved, the map is empty.
        for (String key : allEntries.keySet()) {
            if (key.startsWith(KEY_PURCHASE_HISTORY + "_")) {
                String orderId = key.substring((KEY_PURCHASE_HISTORY + "_").length());
                String orderData = sharedPreferences.getString(key, null);
                orders.put(orderId, orderData);
            }
        }
        return orders;
    }

    /**
     * 获取订单数据
     *
     * @param orderId 订单ID
     * @return 订单数据
     */
    public String getOrderData(String orderId) {
        // Returns null when no order is stored for the id.
        return sharedPreferences.getString(KEY_PURCHASE_HISTORY + "_" + orderId, null);
    }
}
