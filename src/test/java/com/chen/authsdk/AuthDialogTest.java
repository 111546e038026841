/*
 * Robolectric tests of the auth dialog's login and register forms, its input hints, the requests
 * it sends to the game, the accounts it saves in SharedPreferences and how it answers the game's
 * replies through UnityBridge. Each test starts MainActivity with App.start(), which clears the
 * settings and names "GameManager" as the target object. The test then fills the fields, clicks
 * the auth button and calls App.sent() to wait for the background thread before it checks the
 * "Unity" log lines. Locale changes are undone in a finally block, since the default Locale is
 * shared by the whole JVM.
 */
package com.chen.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.util.UnityBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AuthDialogTest {

    @Rule
    public final App app = new App();

    /**
     * Finds the newest shown AuthDialog, so after a reset or reopen it acts on the current one. It
     * fills the confirm field even in login mode, where that field is hidden and, as the login
     * tests show, an empty value is ignored.
     */
    private static AuthDialog submit(String username, String password, String confirm) {
        AuthDialog dialog = App.authDialog();
        text(dialog, R.id.et_username).setText(username);
        text(dialog, R.id.et_password).setText(password);
        text(dialog, R.id.et_confirm_password).setText(confirm);
        dialog.findViewById(R.id.btn_auth).performClick();
        return dialog;
    }

    /**
     * EditText and Button both extend TextView, so this one generic lookup serves every field and
     * the auth button.
     */
    private static TextView text(AuthDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /** The JSON of the last message to the game, after checking that `count` were sent to GameManager. */
    private static JSONObject lastSent(int count) throws InterruptedException {
        // App.sent() returns every "Unity" line logged so far in the test, not just the newest, so
        // count is a running total for the test.
        List<String> sent = App.sent();
        assertEquals(count, sent.size());
        // The prefix checks both the target object and the "JavaToUnity" method before the JSON
        // part that App.json() parses.
        assertTrue(sent.get(count - 1).startsWith("GameManager JavaToUnity {"));
        return App.json(sent.get(count - 1));
    }

    @Test
    public void loginSendsTheAccountToTheGame() throws InterruptedException {
        App.start();
        submit("player@mail.com", "secret12", "");

        JSONObject json = lastSent(1);
        assertEquals("player@mail.com", json.getString("accountName"));
        assertEquals("secret12", json.getString("accountPwd"));
        // Besides the credentials, each request carries appId, os and versionName, which the ad,
        // review and payment tests check as well.
        assertEquals("com.chen.authsdk", json.getString("appId"));
        assertTrue(json.getString("os").contains("Android"));
        assertEquals("RequestLoginAsync", json.getString("methodName"));
        assertEquals("1.0", json.getString("versionName"));
        // The remember checkbox was left untouched here, so remember_password being true shows
        // that its default state is on.
        SharedPreferences prefs = AuthSDK.getInstance().getSharedPreferences();
        assertEquals("player@mail.com", prefs.getString("last_logged_account", null));
        assertTrue(prefs.getBoolean("remember_password", false));
        assertTrue(prefs.getStringSet("saved_accounts", null).contains("player@mail.com"));
        // An alert stays up while the request waits for the game's answer; acceptedLogin checks
        // that it is gone after the reply.
        assertTrue(App.alert().isShowing());
    }

    @Test
    public void badNameOrPasswordShowsItsHintAndSendsNothing() throws InterruptedException {
        MainActivity activity = App.start();
        // Each bad field brings up its own hint in an alert, and idle(150) lets the posted alert
        // appear before its message is read.
        submit("short", "secret12", "");
        App.idle(150);
        assertEquals(activity.getString(R.string.input_username_hint), App.message());

        submit("player01", "bad-pw!", "");
        App.idle(150);
        assertEquals(activity.getString(R.string.input_password_hint), App.message());
        // One sent() call at the end covers both rejected attempts, so neither one reached the
        // game.
        assertTrue(App.sent().isEmpty());
    }

    @Test
    public void registerSendsTheNewAccountAndReturnGoesBackToLogin() throws InterruptedException {
        MainActivity activity = App.start();
        AuthDialog dialog = App.authDialog();
        text(dialog, R.id.et_username).setText("typed");
        // Switching to register mode clears the name typed in login mode and hides the Google
        // button and its divider.
        dialog.findViewById(R.id.tv_switch_mode).performClick();
        for (int id : new int[]{R.id.tv_register_title, R.id.et_confirm_password, R.id.tv_return_login}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.tv_login_title, R.id.tv_switch_mode, R.id.btn_google_login, R.id.divider}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        assertEquals("", text(dialog, R.id.et_username).getText().toString());

        // A mismatched confirm password is caught before sending; only the matching pair after it
        // produces the single RequestRegAsync line.
        submit("newplayer", "secret12", "secret13");
        App.idle(150);
        assertEquals(activity.getString(R.string.password_mismatch), App.message());
        assertTrue(App.sent().isEmpty());

        submit("newplayer", "secret12", "secret12");
        JSONObject json = lastSent(1);
        assertEquals("newplayer", json.getString("accountName"));
        assertEquals("RequestRegAsync", json.getString("methodName"));

        // The return link restores login mode, including the button text, not just which views are
        // visible.
        dialog.findViewById(R.id.tv_return_login).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_login_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.et_confirm_password).getVisibility());
        assertEquals(activity.getString(R.string.btn_login), text(dialog, R.id.btn_auth).getText().toString());
    }

    /** Logs in on the shown dialog, the game accepts, and the next dialog opens. */
    private static AuthDialog acceptedLogin(boolean remember) throws InterruptedException {
        AuthDialog dialog = App.authDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_remember_password)).setChecked(remember);
        submit("player01", "secret12", "");
        // Waits until the login request has gone out, so the simulated reply comes after it, as it
        // would from the game.
        App.sent();
        // Code 200 is an accepted login: it closes both the dialog and the wait alert and, per the
        // next tests, saves the account.
        UnityBridge.OnLoginRegResponse("{\"code\":200,\"msg\":\"ok\"}");
        App.idle(300);
        assertFalse(dialog.isShowing());
        assertFalse(App.alert().isShowing());
        // idle(0) runs the posted show without moving the clock, and authDialog() then picks up
        // the new dialog.
        AuthSDK.getInstance().showAuthDialog(0);
        App.idle(0);
        return App.authDialog();
    }

    @Test
    public void acceptedLoginClosesTheDialogAndTheNextOneIsFilledIn() throws InterruptedException {
        App.start();
        AuthDialog next = acceptedLogin(true);
        assertTrue(AuthSDK.getInstance().isIsLoginRegSuccess());
        assertEquals("player01", text(next, R.id.et_username).getText().toString());
        assertEquals("secret12", text(next, R.id.et_password).getText().toString());
    }

    @Test
    public void withRememberOffThePasswordIsDroppedAndTheNameKept() throws InterruptedException {
        App.start();
        // The first login, with remember on, stores the password, so the second login, with
        // remember off, has to remove it from saved_passwords while the name is still filled in.
        acceptedLogin(true);
        AuthDialog next = acceptedLogin(false);
        assertEquals("player01", text(next, R.id.et_username).getText().toString());
        assertEquals("", text(next, R.id.et_password).getText().toString());
        assertFalse(((CheckBox) next.findViewById(R.id.cb_remember_password)).isChecked());
        assertFalse(AuthSDK.getInstance().getSharedPreferences().getString("saved_passwords", "").contains("player01"));
    }

    @Test
    public void refusedLoginShowsTheMessageInTraditionalChineseOnTaiwan() throws InterruptedException {
        App.start();
        submit("player01", "secret12", "");
        App.sent();
        // Locale.setDefault is global to the JVM, so the old value is restored in finally to keep
        // later tests on their own locale.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            // With the Taiwan locale, the simplified text "密码错误" from the game is shown as "密碼錯誤".
            // A refused login (401) leaves no saved_passwords key at all.
            UnityBridge.OnLoginRegResponse("{\"code\":401,\"msg\":\"密码错误\"}");
            App.idle(500);
            assertEquals("密碼錯誤", App.message());
            assertFalse(AuthSDK.getInstance().getSharedPreferences().contains("saved_passwords"));

            Locale.setDefault(Locale.US);
            // With the US locale, the error text is shown unchanged. The assert after finally
            // reads the alert that this call produced.
            UnityBridge.OnLoginErrorResponse("网络错误");
            App.idle(500);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("网络错误", App.message());
    }

    @Test
    public void gameShowsAndResetsTheDialogAndNamesItsObject() throws InterruptedException {
        App.start();
        AuthDialog first = App.authDialog();
        // A reset closes the current dialog and shows a new instance, which is why assertNotSame
        // compares the dialog objects.
        AuthSDK.getInstance().resetAuthDialog();
        App.idle(100);
        assertFalse(first.isShowing());
        assertNotSame(first, App.authDialog());
        assertTrue(App.authDialog().isShowing());

        AuthSDK.getInstance().dismissAuthDialog(0);
        // The ready flag is cleared first so the test can prove that OnShowLogin sets it again
        // while it reopens the dialog.
        AuthSDK.getInstance().setIsGameReady(false);
        UnityBridge.OnShowLogin("");
        App.idle(500);
        assertTrue(AuthSDK.getInstance().isIsGameReady());
        assertTrue(App.authDialog().isShowing());

        // Later requests go to the newly named object; get(0) works because this is the first line
        // sent in the test.
        AuthSDK.getInstance().setGameObject("LoginPanel");
        submit("player01", "secret12", "");
        assertTrue(App.sent().get(0).startsWith("LoginPanel JavaToUnity {"));
    }
}
