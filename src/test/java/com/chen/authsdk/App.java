package com.chen.authsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.util.AlertDialogUtil;
import com.chen.authsdk.util.BackgroundTaskScheduler;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does, lets its threads run, and reads what it shows and sends to the game.
 * As a rule, it closes the SDK's static dialogs after each test, since the SDK's statics outlive a test.
 */
public final class App extends ExternalResource {

    /** Launches MainActivity on cleared settings and waits for the auth dialog. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthSDK.getInstance().getSharedPreferences().edit().clear().commit();
        AuthSDK.getInstance().setGameObject("GameManager");
        idle(500);
        return activity;
    }

    @Override
    protected void after() {
        AuthSDK.getInstance().dismissAuthDialog(0);
        AlertDialogUtil.dismissProgressDialog();
        idle(150);
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits for the SDK's background thread, lets the main thread deliver, and returns the lines the game got. */
    public static List<String> sent() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundTaskScheduler.post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle(600);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The JSON of a line that the game got: "gameObject methodName message". */
    public static JSONObject json(String line) {
        return JSONObject.parseObject(line.split(" ", 3)[2]);
    }

    public static AuthDialog authDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AuthDialog) {
                return (AuthDialog) shown.get(i);
            }
        }
        return null;
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message() {
        return String.valueOf(shadowOf(alert()).getMessage());
    }
}
