/*
 * Runs a one-time in-app purchase through Play Billing and reports each step to a recharge server.
 * pay first asks the server whether recharging is open, then connects the billing client if
 * needed, looks up the product and opens the purchase screen; completed purchases arrive in the
 * update listener. checkerOrder instead queries purchases the account already owns. Both paths end
 * in handlePurchase, which reports a purchased item and, when the server accepts it, consumes it
 * and sends the full receipt. init must run before pay or checkerOrder, and every step shares this
 * one instance's activity, client, connection flag and latest order.
 */
package com.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.utils.okhttputils.CallBackUtil;
import com.utils.okhttputils.OkhttpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtil {
    /**
     * Order from the latest pay or checkerOrder call; handlePurchase and consume read the pay URL,
     * role and area from it only when their callbacks fire, so they see whichever order was set
     * last.
     */
    private OrderInfo orderInfo;
    private Activity bActivity;
    private BillingClient billingClient = null;
    /**
     * Set true only when setup finishes with OK and false on disconnect; pay and checkerOrder use
     * it to choose between connecting first and querying at once.
     */
    private boolean isGoogleInAppPayConnect = false;
    /**
     * Created when the class loads, so getInstance always returns this same object and all callers
     * share its fields.
     */
    private static BillingUtil billingUtil = new BillingUtil();

    public static BillingUtil getInstance() {
        return billingUtil;
    }

    /**
     * Builds the client only once, so later calls keep the first activity for toasts and the
     * billing screen. Registering purchasesUpdatedListener is what routes launchBillingFlow
     * results into handlePurchase.
     */
    public void init(Activity activity) {
        if (billingClient == null) {
            bActivity = activity;
            billingClient = BillingClient.newBuilder(bActivity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        }
    }

    /**
     * Only stores the order; no billing work happens until the server's check-state reply says
     * recharging is open.
     */
    public void pay(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
        checkPayState();
    }

    /**
     * Reprocesses purchases the account already owns, such as one bought but never consumed,
     * connecting first if no setup has succeeded yet.
     */
    public void checkerOrder(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
        if (!isGoogleInAppPayConnect) {
            startConnectionCheckOrder();
        } else {
            queryPurchasesAsync();
        }
    }

    //支付流程2
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Code 0 is OK; cancelled or failed flows and a null list are dropped without any
            // message.
            if (0 == billingResult.getResponseCode() && null != purchases) {
                for (Purchase p : purchases) {
                    handlePurchase(p);
                }
            }
        }
    };

    /**
     * goodsId is captured so that a reconnect after a disconnect repeats the lookup for the same
     * product; a setup result other than OK leaves the flag false and stops the flow.
     */
    private void startConnectionPay(final String goodsId) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isGoogleInAppPayConnect = true;
                    queryProductDetail(goodsId);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isGoogleInAppPayConnect = false;
                // Reconnects with the same goodsId; once setup succeeds again, the product lookup
                // runs again.
                startConnectionPay(goodsId);
            }
        });
    }

    /**
     * Same connection pattern as startConnectionPay, except a successful setup goes on to list
     * owned purchases instead of looking up a product.
     */
    private void startConnectionCheckOrder() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isGoogleInAppPayConnect = true;
                    queryPurchasesAsync();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isGoogleInAppPayConnect = false;
                startConnectionCheckOrder();
            }
        });
    }

    //支付流程3
    private void queryProductDetail(final String goodsId) {
        // Requests details for exactly one one-time (INAPP) product with the given id.
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(goodsId).setProductType(BillingClient.ProductType.INAPP).build())).build();

        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                int code = billingResult.getResponseCode();
                // A non-OK code ends the flow with no message to the player.
                if (0 == code) {
                    // Only the first entry is used because one id was requested; an empty list
                    // means no details came back for that id.
                    if (list.size() > 0) {
                        inAppPay(list.get(0));
                    } else {
                        ToastTool.makeText(bActivity, "Purchase item does not exist!");
                    }
                }
            }
        });
    }

    private void queryPurchasesAsync() {
        // Lists owned in-app purchases; each goes to handlePurchase, which skips any not yet in
        // the PURCHASED state, such as pending ones.
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (0 == billingResult.getResponseCode() && null != list) {
                    for (Purchase p : list) {
                        handlePurchase(p);
                    }
                }
            }
        });
    }

    /**
     * 支付流程4
     */
    private void inAppPay(final ProductDetails productDetails) {
        // launchBillingFlow expects to be called on the UI thread, so the screen is opened through
        // the stored activity.
        bActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                billingClient.launchBillingFlow(bActivity, billingFlowParams);
            }
        });
    }

    /**
     * 支付流程5
     */

    private void handlePurchase(final Purchase purchase) {

        // Only PURCHASED items are reported; a pending purchase is ignored here and can be picked
        // up by a later checkerOrder once its state changes.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String url = orderInfo.getPayUrl() + AppInfo.PAY_PAID;
            Map<String, String> params = new HashMap<>();
            params.put("appId", AppInfo.PACKAGE_NAME);
            try {
                // goodsId comes from productId in the receipt's original JSON; if parsing or that
                // lookup throws, goodsId and the role and order fields are never added, yet the
                // request is still sent with appId alone.
                JSONObject json = new JSONObject(purchase.getOriginalJson());
                params.put("goodsId", json.getString("productId"));
                params.put("roleId", orderInfo.getRoleId());
                params.put("areaId", orderInfo.getAreaId());
                params.put("roleName", orderInfo.getRoleName());
                params.put("googleOrderNo", purchase.getOrderId());
            } catch (JSONException e) {
                Log.e(e.getMessage(), e.toString());
            }
            // The reply must carry a boolean result; only true leads to consuming, otherwise the
            // server's msg is shown and the purchase stays unconsumed, so a later checkerOrder
            // reports it again.
            OkhttpUtil.okHttpPost(url, params, new CallBackUtil.CallBackString() {
                @Override
                public void onFailure(Call call, Exception e) {
                    ToastTool.makeText(bActivity, "Failed to connect to the recharge server, please try again later:PAY_PAID");
                    Log.e(e.getMessage(), e.toString());
                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("result")) {
                            consume(purchase);
                        } else {
                            String msg = json.getString("msg");
                            ToastTool.makeText(bActivity, msg);
                        }
                    } catch (JSONException e) {
                        ToastTool.makeText(bActivity, "Error parsing server data:PAY_PAID");
                        Log.e(e.getMessage(), e.toString());
                    }
                }
            });
        }
    }


    /**
     * 支付流程6,消耗掉，让商品可继续购买
     */
    private void consume(final Purchase purchase) {
        // Consuming by purchase token lets the same product be bought again.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                // The consumed report is sent only after the store confirms the consumption; any
                // other code sends nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JSONObject payData = null;
                    try {
                        // googleOrderData carries the raw receipt, its signature, order id and
                        // package name, while roleData names the player who receives the item;
                        // both travel nested in one payData JSON string.
                        JSONObject googleOrderData = new JSONObject();
                        googleOrderData.put("originalJson", purchase.getOriginalJson());
                        googleOrderData.put("signature", purchase.getSignature());
                        googleOrderData.put("orderId", purchase.getOrderId());
                        googleOrderData.put("packageName", purchase.getPackageName());

                        JSONObject roleData = new JSONObject();
                        roleData.put("roleId", orderInfo.getRoleId());
                        roleData.put("areaId", orderInfo.getAreaId());
                        roleData.put("roleName", orderInfo.getRoleName());

                        payData = new JSONObject();
                        payData.put("googleOrderData", googleOrderData);
                        payData.put("roleData", roleData);
                    } catch (JSONException e) {
                        Log.e(e.getMessage(), e.toString());
                        ToastTool.makeText(bActivity, "Parsing Google order data is abnormal!");
                    }
                    String url = orderInfo.getPayUrl() + AppInfo.PAY_CONSUMED;
                    Map<String, String> params = new HashMap<>();
                    params.put("payData", payData.toString());
                    OkhttpUtil.okHttpPost(url, params, new CallBackUtil.CallBackString() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            ToastTool.makeText(bActivity, "Failed to connect to the recharge server, please try again later:PAY_CONSUMED");
                            Log.e(e.getMessage(), e.toString());
                        }

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // The server's msg is shown whatever its result; a reply without
                                // msg lands in the catch below.
                                String msg = json.getString("msg");
                                ToastTool.makeText(bActivity, msg);
                            } catch (JSONException e) {
                                ToastTool.makeText(bActivity, "Error parsing server data:PAY_CONSUMED");
                                Log.e(e.getMessage(), e.toString());
                            }
                        }
                    });
                }
            }
        };
        // 消耗掉购买的商品
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Posts the app id to the check-state endpoint. A true result continues with orderInfo's
     * goodsId, connecting first when no setup has succeeded, while false shows the server's msg.
     */
    private void checkPayState() {
        String url = orderInfo.getPayUrl() + AppInfo.CHECKPAYSTATE;
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("appId", AppInfo.PACKAGE_NAME);
        OkhttpUtil.okHttpPost(url, paramsMap, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastTool.makeText(bActivity, "Failed to connect to the recharge server, please try again later:CHECKPAYSTATE");
                Log.e(e.getMessage(), e.toString());
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("result")) {
                        if (!isGoogleInAppPayConnect) {
                            startConnectionPay(orderInfo.getGoodsId());
                        } else {
                            queryProductDetail(orderInfo.getGoodsId());
                        }
                    } else {
                        String msg = json.getString("msg");
                        ToastTool.makeText(bActivity, msg);
                    }
                } catch (JSONException e) {
                    ToastTool.makeText(bActivity, "Error parsing server data:CHECKPAYSTATE");
                    Log.e(e.getMessage(), e.toString());
                }
            }
        });
    }
}
