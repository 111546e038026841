/*
 * Tests of MainActivity: the dialog's layout at start, the exit prompt behind the back key, a new
 * dialog after the activity is recreated, and the alerts and progress dialog that the game's
 * UnityBridge calls show. Alerts are posted to the main looper, so each step idles it before
 * reading App.alert().
 */
package com.chen.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;

import com.chen.authsdk.util.UnityBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final App app = new App();

    @Test
    public void startShowsTheAuthDialogInLoginMode() {
        App.start();
        AuthDialog dialog = App.authDialog();
        assertTrue(dialog.isShowing());
        // Login mode shows every login control and hides the three views used only in register
        // mode.
        int[] shown = {R.id.tv_login_title, R.id.et_username, R.id.et_password, R.id.cb_remember_password,
                R.id.btn_auth, R.id.tv_switch_mode, R.id.divider, R.id.btn_google_login};
        for (int id : shown) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        int[] hidden = {R.id.et_confirm_password, R.id.tv_register_title, R.id.tv_return_login};
        for (int id : hidden) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void exitAsksFirstAndOnlyConfirmFinishes() {
        MainActivity activity = App.start();
        // Back is sent as a DOWN then an UP event to the dialog, as a real press would be, since
        // the dialog holds focus at start.
        App.authDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.authDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.idle(150);
        AlertDialog exit = App.alert();
        assertEquals(activity.getString(R.string.exit_app_message), App.message());
        // The negative button closes only the prompt; the activity keeps running.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle(0);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // The shown-dialog count proves that each back action opens exactly one new prompt and
        // that the volume key opens none.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.idle(150);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // onBackPressed opens a second prompt. Only its positive button finishes the activity.
        activity.onBackPressed();
        App.idle(150);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertFalse(activity.isFinishing());
        App.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityShowsItsOwnAuthDialog() {
        // The test builds the activity itself instead of calling App.start(), so the settings are
        // not cleared and no game object is named.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        App.idle(500);
        controller.recreate();
        App.idle(500);
        // The dialog's context wraps the activity, so the base context is compared. The dialog
        // must belong to the new activity, not the destroyed one.
        assertSame(controller.get(), ((ContextWrapper) App.authDialog().getContext()).getBaseContext());
        assertTrue(App.authDialog().isShowing());
    }

    @Test
    public void gameMessagesShowADialogOrTheProgress() {
        App.start();
        // Error and plain message responses both show their text in an alert; 300 ms lets each one
        // post.
        UnityBridge.OnErrorResponse("服务器错误");
        App.idle(300);
        assertEquals("服务器错误", App.message());
        UnityBridge.OnMessageResponse("领取成功");
        App.idle(300);
        assertEquals("领取成功", App.message());

        // The non-cancelable progress is shown and closed by a matching pair of calls, each with
        // an empty payload.
        UnityBridge.OnMessageNonCancelableResponse("");
        App.idle(150);
        AlertDialog progress = App.alert();
        assertTrue(progress.isShowing());
        UnityBridge.OnMessageDismissNonCancelableResponse("");
        App.idle(150);
        assertFalse(progress.isShowing());
    }
}
