/*
 * Tests the review prompt in one sequence. A review request shows a prompt 35 s later, accepting
 * it sends RequestShowReviewAsync and raises reviewCount, and the InAppReviewPrefs settings limit
 * later prompts by count and by time since lastReviewTimestamp. The test edits those two settings
 * directly to reach each limit without waiting real days.
 */
package com.chen.authsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.App;
import com.chen.authsdk.MainActivity;
import com.chen.authsdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * One test: the review helper keeps the first Activity and its settings for the whole run, so its
 * rules are followed in one sequence on that Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest {

    @Rule
    public final App app = new App();

    private static final String REVIEW = "{\"data\":{\"roleId\":\"r1\"}}";
    /**
     * 11 × 24 × 60 × 60 × 1000 = 950,400,000 ms.
     */
    private static final long ELEVEN_DAYS = 11L * 24 * 60 * 60 * 1000;

    /** The game asks for a review and 35 s pass; returns the prompt, or null when none showed. */
    private static AlertDialog askForReview(MainActivity activity) {
        AlertDialog before = App.alert();
        UnityBridge.OnShowReview(REVIEW);
        // The prompt must not appear before 34.9 s and must appear by 35 s. A new alert is
        // detected by comparing it, by identity, with the latest alert from before.
        App.idle(34_900);
        assertTrue(App.alert() == before);
        App.idle(100);
        if (App.alert() == before) {
            return null;
        }
        assertEquals(activity.getString(R.string.review_prompt_message), App.message());
        return App.alert();
    }

    @Test
    public void acceptedPromptRunsTheReviewWithinItsLimits() throws InterruptedException {
        MainActivity activity = App.start();
        SharedPreferences prefs = activity.getSharedPreferences("InAppReviewPrefs", Context.MODE_PRIVATE);

        // Declining sends nothing and writes no reviewCount.
        askForReview(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(App.sent().isEmpty());
        assertFalse(prefs.contains("reviewCount"));

        askForReview(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> sent = App.sent();
        assertEquals(1, sent.size());
        JSONObject json = App.json(sent.get(0));
        assertEquals("r1", json.getString("roleId"));
        assertEquals("RequestShowReviewAsync", json.getString("methodName"));
        assertEquals("1.0", json.getString("versionName"));
        assertTrue(json.getString("os").contains("Android"));
        assertEquals(1, prefs.getInt("reviewCount", 0));

        // A request right after an accepted review shows no prompt.
        assertEquals(null, askForReview(activity));

        long elevenDaysAgo = System.currentTimeMillis() - ELEVEN_DAYS;
        // Moving the last review 11 days back with a count of 2 allows the prompt again, and
        // accepting it raises the count to 3.
        prefs.edit().putLong("lastReviewTimestamp", elevenDaysAgo).putInt("reviewCount", 2).commit();
        AlertDialog third = askForReview(activity);
        third.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals(3, prefs.getInt("reviewCount", 0));

        // At a count of 3, an old timestamp no longer brings the prompt back.
        prefs.edit().putLong("lastReviewTimestamp", elevenDaysAgo).commit();
        assertEquals(null, askForReview(activity));

        // With the count reset to 0, a finishing activity still gets no prompt.
        prefs.edit().putInt("reviewCount", 0).commit();
        activity.finish();
        assertEquals(null, askForReview(activity));
    }
}
