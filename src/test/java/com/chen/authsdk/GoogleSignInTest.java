/*
 * Tests the Google path: the dialog's Google button starts GoogleSignInHelper, which hides the
 * auth dialog, shows a wait alert and starts an account chooser for a result. The test builds that
 * activity and feeds the chooser's answer back. The answer either sends the account to the game or
 * brings the dialog back with a message. signIn() must run first in each test, since it sets the
 * activity field that the message checks use.
 */
package com.chen.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.util.GoogleSignInHelper;
import com.chen.authsdk.util.UnityBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Rule
    public final App app = new App();

    private MainActivity activity;

    /** Presses the Google button, starts the helper as Android would, and answers its account chooser. */
    private GoogleSignInHelper signIn(int resultCode, Intent account) {
        activity = App.start();
        App.authDialog().findViewById(R.id.btn_google_login).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInHelper.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the helper has to be built from that
        // intent to run the way Android would run it.
        GoogleSignInHelper helper = Robolectric.buildActivity(GoogleSignInHelper.class, started).setup().get();
        App.idle(150);
        assertFalse(App.authDialog().isShowing());
        assertTrue(App.alert().isShowing());

        ShadowActivity.IntentForResult chooser = shadowOf(helper).getNextStartedActivityForResult();
        // Hands the chooser's result code and intent to the helper's result callback, as the
        // system does when the chooser closes.
        shadowOf(helper).receiveResult(chooser.intent, resultCode, account);
        return helper;
    }

    @Test
    public void chosenAccountIsSentToTheGame() throws InterruptedException {
        GoogleSignInHelper helper = signIn(Activity.RESULT_OK,
                new Intent().putExtra("email", "player@gmail.com").putExtra("id", "108234"));
        List<String> sent = App.sent();
        assertEquals(1, sent.size());
        JSONObject json = App.json(sent.get(0));
        assertEquals("player@gmail.com", json.getString("accountName"));
        // The account's email and id extras are sent as accountName and accountPwd, and the
        // combined RequestLoginRegAsync method is used instead of a separate login.
        assertEquals("108234", json.getString("accountPwd"));
        assertEquals("RequestLoginRegAsync", json.getString("methodName"));
        assertEquals("com.chen.authsdk", json.getString("appId"));
        assertTrue(helper.isFinishing());
        assertFalse(App.alert().isShowing());

        // A refused answer (code 500) reopens the auth dialog and shows the game's message.
        UnityBridge.OnLoginRegResponse("{\"code\":500,\"msg\":\"登录失败\"}");
        App.idle(500);
        assertTrue(App.authDialog().isShowing());
        assertEquals("登录失败", App.message());
    }

    @Test
    public void cancelledChooserBringsTheDialogBack() throws InterruptedException {
        // Both a cancelled chooser and an OK result whose intent has no email or id are treated as
        // a cancelled login.
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            GoogleSignInHelper helper = signIn(resultCode, new Intent());
            App.sent();
            assertTrue(helper.isFinishing());
            assertTrue(App.authDialog().isShowing());
            assertEquals(activity.getString(R.string.login_cancelled), App.message());
            // Runs the rule's cleanup between rounds so the second round starts with no SDK dialog
            // open; signIn() starts a new activity for it.
            app.after();
        }
    }

    @Test
    public void failedSignInShowsTheSystemException() throws InterruptedException {
        // RESULT_FIRST_USER is 1, and the expected text has "1" formatted into system_exception,
        // which ties the message to the result code.
        signIn(Activity.RESULT_FIRST_USER, null);
        assertTrue(App.sent().isEmpty());
        assertTrue(App.authDialog().isShowing());
        assertEquals(activity.getString(R.string.system_exception, "1"), App.message());
    }
}
