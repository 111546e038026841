/*
 * Tests in-app payment. OnPayment runs a billing flow, and a paid flow sends RequestPaymentAsync
 * with payType 0 and stores the order in BillingUtil. OnPaymentResponse then consumes the order:
 * unconsumed sends payType 1, consumed removes the stored order. OnAutoSupplement later resends
 * the stored orders. paidPurchase() must run first where a test uses the activity field.
 */
package com.chen.authsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.chen.authsdk.App;
import com.chen.authsdk.MainActivity;
import com.chen.authsdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Rule
    public final App app = new App();

    private static final String PAYMENT = "{\"data\":{\"goodsId\":\"gems_100\",\"roleId\":\"r1\",\"serverId\":\"s1\"}}";

    private MainActivity activity;

    /** Buys gems_100 on a flow that the test has made paid, and returns what the game got. */
    private JSONObject paidPurchase() throws InterruptedException {
        activity = App.start();
        // Marks the next billing flow as paid; without it, as the unpaid test shows, nothing is
        // sent.
        BillingClient.payNextFlow();
        UnityBridge.OnPayment(PAYMENT);
        List<String> sent = App.sent();
        assertEquals(1, sent.size());
        return App.json(sent.get(0));
    }

    /**
     * googleOrderData holds a JSON string inside the JSON, so it is parsed a second time to reach
     * orderId.
     */
    private static String orderId(JSONObject payment) {
        return JSONObject.parseObject(payment.getString("googleOrderData")).getString("orderId");
    }

    /**
     * Builds a successful reply for one order; for example, answer("o1", false) gives
     * {"code":200,"msg":"充值成功","data":{"paid":true,"consumptionState":false,"orderId":"o1"}}.
     */
    private static String answer(String orderId, boolean consumed) {
        return "{\"code\":200,\"msg\":\"充值成功\",\"data\":{\"paid\":true,\"consumptionState\":" + consumed
                + ",\"orderId\":\"" + orderId + "\"}}";
    }

    @Test
    public void paidPurchaseIsStoredAndSentToTheGame() throws InterruptedException {
        JSONObject json = paidPurchase();
        assertEquals("RequestPaymentAsync", json.getString("methodName"));
        assertEquals("0", json.getString("payType"));
        assertFalse(json.getBoolean("autoSupplement"));
        assertEquals("r1", json.getJSONObject("roleData").getString("roleId"));
        assertFalse(json.getString("signature").isEmpty());
        assertEquals("gems_100", JSONObject.parseObject(json.getString("googleOrderData")).getString("productId"));
        // The order is stored under its own orderId as soon as it is paid.
        assertNotNull(BillingUtil.getInstance(activity).getOrderData(orderId(json)));
    }

    @Test
    public void unpaidFlowSendsNothingAndAnEmptyProductIsRefused() throws InterruptedException {
        activity = App.start();
        UnityBridge.OnPayment(PAYMENT);
        assertTrue(App.sent().isEmpty());

        // An empty goodsId is refused with system_exception formatted with "Invalid product ID".
        UnityBridge.OnPayment("{\"data\":{\"goodsId\":\"\"}}");
        App.idle(300);
        assertEquals(activity.getString(R.string.system_exception, "Invalid product ID"), App.message());
    }

    @Test
    public void answersConsumeThenForgetTheOrder() throws InterruptedException {
        String orderId = orderId(paidPurchase());

        // A failed check (code 500) only shows its message; the later count of 2 shows that it
        // sent nothing.
        UnityBridge.OnPaymentResponse("{\"code\":500,\"msg\":\"订单校验失败\"}");
        App.idle(300);
        assertEquals("订单校验失败", App.message());

        UnityBridge.OnPaymentResponse(answer(orderId, false));
        List<String> sent = App.sent();
        assertEquals(2, sent.size());
        JSONObject consumed = App.json(sent.get(1));
        assertEquals("1", consumed.getString("payType"));
        assertEquals("r1", consumed.getJSONObject("roleData").getString("roleId"));
        assertEquals(orderId, orderId(consumed));
        // Sending the consume request also updates the stored order's payType to "1".
        assertEquals("1", JSONObject.parseObject(BillingUtil.getInstance(activity).getOrderData(orderId)).getString("payType"));

        UnityBridge.OnPaymentResponse(answer(orderId, true));
        App.idle(300);
        // A consumed answer forgets the order and shows the reply's message.
        assertNull(BillingUtil.getInstance(activity).getOrderData(orderId));
        assertEquals("充值成功", App.message());
    }

    @Test
    public void storedOrdersAreResentThirtySecondsLater() throws InterruptedException {
        String orderId = orderId(paidPurchase());
        UnityBridge.OnAutoSupplement("");
        // Counts the stored orders after the purchase, since every stored order is expected to be
        // resent, not just this one.
        int stored = BillingUtil.getInstance(activity).getAllOrders().size();
        List<String> sent = App.sent();
        // The resend comes about 30 s later on the background thread, so this polls in real time
        // every 500 ms for up to 40 s. For example, with 1 stored order it waits for 2 lines: the
        // purchase plus one resend.
        for (int waited = 0; sent.size() < 1 + stored && waited < 40_000; waited += 500) {
            Thread.sleep(500);
            sent = App.sent();
        }
        assertEquals(1 + stored, sent.size());
        boolean resent = false;
        for (String line : sent.subList(1, sent.size())) {
            JSONObject json = App.json(line);
            assertTrue(json.getBoolean("autoSupplement"));
            // Every resent line is flagged autoSupplement, and at least one of them must carry
            // this purchase's orderId.
            resent |= orderId.equals(orderId(json));
        }
        assertTrue(resent);
    }
}
