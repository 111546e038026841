/*
 * Tests the rewarded ad: initAd sets up ads with a key, OnShowAds asks the player in an alert, and
 * accepting sends a RequestShowAdsAsync line with the roleId and rewardId from the request's data.
 * askForAd needs the activity only to look up the expected prompt text.
 */
package com.chen.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.util.UnityBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Rule
    public final App app = new App();

    private static final String AD = "{\"data\":{\"roleId\":\"r1\",\"rewardId\":7}}";

    /** The game asks for an ad; the player answers the prompt with the given button. */
    private static void askForAd(MainActivity activity, int button) {
        UnityBridge.OnShowAds(AD);
        App.idle(150);
        assertEquals(activity.getString(R.string.dialog_message), App.message());
        App.alert().getButton(button).performClick();
        App.idle(300);
    }

    @Test
    public void adShowsOnlyAfterInitWithAKeyAndItsRewardIsSentUnlessCancelled() throws InterruptedException {
        MainActivity activity = App.start();
        // An empty key leaves ads unusable: accepting the prompt shows no_ads instead of sending
        // anything.
        AuthSDK.getInstance().initAd("");
        // Waits for init's background work before the ad is requested.
        App.sent();
        askForAd(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.no_ads), App.message());

        AuthSDK.getInstance().initAd("app-key-1");
        App.sent();
        askForAd(activity, AlertDialog.BUTTON_POSITIVE);
        List<String> sent = App.sent();
        assertEquals(1, sent.size());
        JSONObject json = App.json(sent.get(0));
        assertEquals("r1", json.getString("roleId"));
        assertEquals(7, json.getIntValue("rewardId"));
        assertEquals("RequestShowAdsAsync", json.getString("methodName"));
        assertEquals("1.0", json.getString("versionName"));
        assertTrue(json.getString("os").contains("Android"));

        // Declining sends nothing, so the running total of sent lines stays at the one from the
        // accepted ad.
        askForAd(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, App.sent().size());
    }
}
