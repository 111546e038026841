/*
 * Routes string messages between the game engine and the SDK's login, billing, ad and review
 * features. Outgoing messages go through sendMessage, which waits 150 ms on the main thread and
 * then calls the engine's UnitySendMessage by reflection. The other methods parse JSON replies and
 * drive dialogs and BillingUtil. A purchase follows a loop: OnPayment buys and saves the order
 * locally, and RequestPayment sends it. OnPaymentResponse then either retries consumption and
 * resends, or deletes the saved order. OnAutoSupplement resends whatever is still saved.
 */
package com.chen.authsdk.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson2.JSONObject;
import com.android.billingclient.api.Purchase;
import com.chen.authsdk.AuthSDK;
import com.chen.authsdk.R;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnityBridge {
    /**
     * Name of the receiving method on the game object; every outgoing message targets it.
     */
    private static final String UNITY_METHOD_NAME = "JavaToUnity";
    /**
     * Both reflection handles are filled lazily by sendMessage and reused afterwards; they are
     * only touched inside main-thread runnables.
     */
    private static Class<?> unityPlayerClass;
    private static Method unitySendMessageMethod;

    //显示登录窗口
    public static void OnShowLogin(String params) {
        // params is unused. The game is flagged ready before the auth dialog is requested.
        AuthSDK.getInstance().setIsGameReady(true);
        AuthSDK.getInstance().showAuthDialog(500L);
    }

    //对本地保存的订单进行补单操作
    public static void OnAutoSupplement(String params) {
        // Waits 30,000 ms, then walks the saved orders on a fresh single-thread executor. An empty
        // map sends nothing.
        BackgroundTaskScheduler.postDelayed(() -> {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                Map<String, String> orders = BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).getAllOrders();
                for (String orderId : orders.keySet()) {
                    // Each saved value is the JSON built at purchase time. It is resent with
                    // autoSupplement switched to true.
                    JSONObject object = JSONObject.parseObject(orders.get(orderId));
                    object.put("autoSupplement", true);
                    RequestPayment(object.toJSONString());
                }
                // Shutting down after the loop lets the executor's thread end once the one task
                // finishes.
                executorService.shutdown();
            });
        }, 30000L);
    }

    /**
     * login, reg and loginReg forward params unchanged to the game.
     */
    public static void login(String params) {
        sendMessage(params);
    }

    public static void reg(String params) {
        sendMessage(params);
    }

    public static void loginReg(String params) {
        sendMessage(params);
    }

    /**
     * The progress dialog is cleared first so that both outcomes leave the screen unblocked.
     */
    public static void OnLoginRegResponse(String params) {
        AlertDialogUtil.dismissProgressDialog();
        JSONObject jsonObject = JSONObject.parseObject(params);
        // code must be present, because the boxed Integer is unboxed here.
        int code = jsonObject.getInteger("code");
        String chineseMsg = jsonObject.getString("msg");
        // Any code other than 200, such as 401, takes the error path: the auth dialog is shown
        // again when the SDK state is true, and the message is shown for 3000 ms.
        if (code != 200) {
            if (AuthSDK.getInstance().getSDKState()) {
                AuthSDK.getInstance().showAuthDialog(200L);
            }
            AlertDialogUtil.showMessageDialog(ChineseConverterUtil.convertIfTraditional(chineseMsg), 3000, 500);
            return;
        }
        //成功之后需要进行的操作
        AuthSDK.getInstance().setIsLoginRegSuccess(true);
        //SDK状态为false时，保存账号密码，并且关闭窗口
        if (!AuthSDK.getInstance().getSDKState()) {
            //保存账号密码
            AuthSDK.getInstance().savedPassword();
            // Only when the SDK state is false are the credentials saved and the dialog dismissed
            // after 150 ms.
            AuthSDK.getInstance().dismissAuthDialog(MainThreadHandler.DELAY_MILLIS);
        }
    }

    /**
     * Unlike OnLoginRegResponse, params is the message text itself, not JSON.
     */
    public static void OnLoginErrorResponse(String params) {
        AlertDialogUtil.dismissProgressDialog();
        if (AuthSDK.getInstance().getSDKState()) {
            AuthSDK.getInstance().showAuthDialog(200L);
        }
        AlertDialogUtil.showMessageDialog(ChineseConverterUtil.convertIfTraditional(params), 3000, 500);
    }


    /**
     * params must hold data.goodsId. The whole data object is kept as roleData for the order
     * payload.
     */
    public static void OnPayment(String params) {
        AlertDialogUtil.dismissProgressDialog();
        JSONObject jsonObject = JSONObject.parseObject(params);
        JSONObject payData = jsonObject.getJSONObject("data");
        String goodsId = payData.getString("goodsId");

        // The callback is registered before pay starts, so the purchase result can reach it.
        BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).init(new BillingUtil.PaymentCallback() {
            @Override
            public void onPaymentSuccess(Purchase purchase) {
                JSONObject jsonObjectData = new JSONObject();
                // payType "0" marks a direct purchase, while the re-consumption path in
                // OnPaymentResponse uses "1".
                jsonObjectData.put("payType", "0");
                jsonObjectData.put("autoSupplement", false);
                jsonObjectData.put("roleData", payData);
                jsonObjectData.put("signature", purchase.getSignature());
                jsonObjectData.put("googleOrderData", purchase.getOriginalJson());
                jsonObjectData.put("methodName", "RequestPaymentAsync");
                //获取到订单信息，存下来
                BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).saveOrder(purchase.getOrderId(), jsonObjectData.toJSONString());
                RequestPayment(jsonObjectData.toJSONString());
            }

            @Override
            public void onPaymentFailed(String error) {
                UnityBridge.OnMessageResponse(String.format(AuthSDK.getInstance().getActivity().getString(R.string.system_exception), error));
            }
        });
        BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).pay(goodsId, "inapp");
    }

    public static void RequestPayment(String params) {
        sendMessage(params);
    }

    /**
     * Expects code, msg and, on 200, data with paid, consumptionState and orderId. The two
     * booleans must be present because they are unboxed.
     */
    public static void OnPaymentResponse(String params) {
        JSONObject jsonObject = JSONObject.parseObject(params);
        int code = jsonObject.getInteger("code");
        String msg = jsonObject.getString("msg");

        //成功状态才会继续向下执行
        if (code != 200) {
            UnityBridge.OnMessageResponse(msg);
            return;
        }

        JSONObject dataObject = jsonObject.getJSONObject("data");
        boolean paid = dataObject.getBoolean("paid");
        boolean consumptionState = dataObject.getBoolean("consumptionState");
        String orderId = dataObject.getString("orderId");
        //谷歌支付加购成功
        if (paid && !consumptionState) {
            BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).init(new BillingUtil.ConsumedCallback() {
                @Override
                public void onConsumedSuccess(Purchase purchase) {
                    // The saved entry for orderId must exist and contain roleData, which is copied
                    // into the new payload.
                    String orderData = BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).getOrderData(orderId);
                    JSONObject jsonObjectData = new JSONObject();
                    jsonObjectData.put("payType", "1");
                    jsonObjectData.put("autoSupplement", false);
                    jsonObjectData.put("roleData", JSONObject.parseObject(orderData).getJSONObject("roleData"));
                    jsonObjectData.put("signature", purchase.getSignature());
                    jsonObjectData.put("googleOrderData", purchase.getOriginalJson());
                    jsonObjectData.put("methodName", "RequestPaymentAsync");
                    //获取到订单信息，存下来
                    BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).saveOrder(purchase.getOrderId(), jsonObjectData.toJSONString());
                    RequestPayment(jsonObjectData.toJSONString());
                }

                @Override
                public void onConsumedFailed(String error) {
                    UnityBridge.OnMessageResponse(String.format(AuthSDK.getInstance().getActivity().getString(R.string.system_exception), error));
                }
            });
            // The callback set just above receives the result of this retry.
            BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).retryConsumePurchase(orderId);
            return;
        }
        //谷歌支付消耗成功
        if (paid && consumptionState) {
            //清除记录即可
            BillingUtil.getInstance(AuthSDK.getInstance().getActivity()).deleteOrder(orderId);
            OnMessageResponse(msg);
        }
    }

    /**
     * Both this method and OnMessageResponse show the text after the same conversion.
     */
    public static void OnErrorResponse(String params) {
        AlertDialogUtil.showMessageDialog(ChineseConverterUtil.convertIfTraditional(params));
    }

    public static void OnMessageResponse(String params) {
        AlertDialogUtil.showMessageDialog(ChineseConverterUtil.convertIfTraditional(params));
    }

    //不可取消的操作阻塞界面
    public static void OnMessageNonCancelableResponse(String params) {
        //阻塞界面，屏蔽点击事件
        AlertDialogUtil.showProgressDialog();
    }

    //不可取消的操作解除阻塞界面
    public static void OnMessageDismissNonCancelableResponse(String params) {
        //解除阻塞界面
        AlertDialogUtil.dismissProgressDialog();
    }

    /**************************** 广告接入 ****************************/
    public static void OnShowAds(String params) {
        // After 150 ms, shows a confirmation dialog that can only be closed by its buttons.
        // Continue passes params to showAd; cancel only clears the progress dialog.
        MainThreadHandler.postDelayed(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(AuthSDK.getInstance().getActivity());
            builder.setTitle("")
                    .setMessage(AuthSDK.getInstance().getActivity().getString(R.string.dialog_message))
                    .setPositiveButton(AuthSDK.getInstance().getActivity().getString(R.string.dialog_continue_button), (dialogInterface, which) -> {
                        AuthSDK.getInstance().showAd(params);
                    })
                    .setNegativeButton(AuthSDK.getInstance().getActivity().getString(R.string.dialog_cancel_button), (dialogInterface, which) -> {
                        AlertDialogUtil.dismissProgressDialog();
                    })
                    .setCancelable(false);
            AlertDialog alertDialog = builder.create();

            // Same styling as the review prompt, applied once the dialog's views exist.
            alertDialog.setOnShowListener(dialogInterface -> {
                Dialog dialog = (Dialog) dialogInterface;
                Window window = dialog.getWindow();
                if (window != null) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(Color.parseColor("#FFFFFF"));
                    gradientDrawable.setStroke(2, Color.parseColor("#FFFFFF"));
                    gradientDrawable.setCornerRadius(50);
                    window.setBackgroundDrawable(gradientDrawable);

                    int titleId = window.getContext().getResources().getIdentifier("alertTitle", "id", "android");
                    int messageId = window.getContext().getResources().getIdentifier("message", "id", "android");
                    TextView titleTextView = window.findViewById(titleId);
                    TextView messageTextView = window.findViewById(messageId);

                    if (titleTextView != null) {
                        titleTextView.setTextColor(Color.BLACK);
                    }

                    if (messageTextView != null) {
                        messageTextView.setTextColor(Color.BLACK);
                    }

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    if (positiveButton != null) {
                        positiveButton.setTextColor(Color.BLACK);
                    }

                    if (negativeButton != null) {
                        negativeButton.setTextColor(Color.BLACK);
                    }
                }
            });
            alertDialog.show();
        }, MainThreadHandler.DELAY_MILLIS);
    }

    public static void onShowAdsSucceed(String params) {
        sendMessage(params);
    }

    /**************************** 游戏内评论 ****************************/
    public static void OnShowReview(String params) {
        // The review JSON in params is passed on to AuthSDK.showReview.
        AuthSDK.getInstance().showReview(params);
    }

    public static void onReviewSucceed(String params) {
        sendMessage(params);
    }


    /**
     * Runs on the main thread after 150 ms. The reflected method is static, so invoke receives
     * null as its target, and the game object name is read from AuthSDK at send time.
     */
    private static void sendMessage(String message) {
        MainThreadHandler.postDelayed(() -> {
            try {
                if (unityPlayerClass == null) {
                    unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                }
                if (unitySendMessageMethod == null) {
                    unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                }
                unitySendMessageMethod.invoke(null, AuthSDK.getInstance().getGameObject(), UNITY_METHOD_NAME, message);
            } catch (Exception e) {
                AlertDialogUtil.dismissProgressDialog();
                String errorMsg = String.format(AuthSDK.getInstance().getActivity().getString(R.string.system_exception), e);
                if (AuthSDK.getInstance().getSDKState()) {
                    AuthSDK.getInstance().showAuthDialog(200L);
                }
                AlertDialogUtil.showMessageDialog(errorMsg, 3000, 500);
            }
        }, MainThreadHandler.DELAY_MILLIS);
    }
}
