/*
 * Throttles and shows an in-app review prompt, then reports a completed review flow back to the
 * game. showReviewPrompt waits 35 seconds on the main thread and checks a count and timestamp kept
 * in private shared preferences. Only then does it show a styled yes/no dialog, whose positive
 * button calls launchReviewFlow and records the attempt. launchReviewFlow asks the Play review API
 * for a ReviewInfo and launches the flow with it. When the flow completes, it adds fields to the
 * payload's data object and hands it to UnityBridge.onReviewSucceed.
 */
package com.chen.authsdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.AuthSDK;
import com.chen.authsdk.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Calendar;

public class InAppReviewHelper {
    /**
     * Set by the first getInstance call and then kept, so every later caller shares the Activity
     * passed that first time.
     */
    private static InAppReviewHelper instance;
    private final ReviewManager reviewManager;
    private final Activity activity;
    private final SharedPreferences sharedPreferences;
    private static final String PREFS_NAME = "InAppReviewPrefs";
    private static final String REVIEW_COUNT_KEY = "reviewCount";
    private static final String LAST_REVIEW_TIMESTAMP_KEY = "lastReviewTimestamp";
    private static final int MAX_REVIEW_COUNT = 3;
    /**
     * The int product is 864,000,000, which fits in int range before it is widened to long.
     */
    private static final long REVIEW_COOLDOWN_PERIOD = 10 * 24 * 60 * 60 * 1000; // 10 giorni in millisecondi

    private InAppReviewHelper(Activity activity) {
        reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
        this.activity = activity;
        this.sharedPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; once instance exists,
     * the activity argument is ignored.
     */
    public static synchronized InAppReviewHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new InAppReviewHelper(activity);
        }
        return instance;
    }

    //启动App评论流程，成功后把data部分通知给游戏（RequestShowReviewAsync）
    public void launchReviewFlow(String payload) {
        if (activity == null) {
            return;
        }

        // Two chained async steps: fetch a ReviewInfo, then launch the flow with it. A failed or
        // empty request ends here without any callback to the game.
        Task<ReviewInfo> task = reviewManager.requestReviewFlow();
        task.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful() && requestTask.getResult() != null) {
                Task<Void> flow = reviewManager.launchReviewFlow(activity, requestTask.getResult());
                flow.addOnCompleteListener(launchTask -> {
                    // Only a successful launch reports back. payload must be a JSON object holding
                    // a data object, which is written to without a null check; for example
                    // {"data":{...}} gains os, methodName and versionName before it is sent.
                    if (launchTask.isSuccessful()) {
                        JSONObject jsonObject = JSONObject.parseObject(payload);
                        JSONObject subObject = jsonObject.getJSONObject("data");
                        subObject.put("os",AuthSDK.getInstance().getMobileInfo());
                        subObject.put("methodName", "RequestShowReviewAsync");
                        subObject.put("versionName", AuthSDK.getInstance().getVersionName());
                        UnityBridge.onReviewSucceed(subObject.toJSONString());
                    }
                });
            }
        });
    }

    public void showReviewPrompt(String payload) {
        // The checks and the dialog run on the main thread 35,000 ms after the call, so an
        // Activity that finished in the meantime is caught by the first test.
        MainThreadHandler.postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return; // 避免在销毁的 Activity 中显示对话框
            }

            // 检查是否需要显示弹出窗口
            long lastReviewTimestamp = sharedPreferences.getLong(LAST_REVIEW_TIMESTAMP_KEY, 0);
            // Missing keys read as 0, so on first use the count is 0 and currentTime minus 0 is
            // far above the cooldown, which lets the prompt show.
            int reviewCount = sharedPreferences.getInt(REVIEW_COUNT_KEY, 0);
            long currentTime = Calendar.getInstance().getTimeInMillis();

            // Example: with a count of 2 and the last attempt five days ago, the gap is
            // 432,000,000 ms, below 864,000,000, so nothing shows. Once the count reaches 3, the
            // prompt never shows again.
            if (reviewCount >= MAX_REVIEW_COUNT || (currentTime - lastReviewTimestamp) < REVIEW_COOLDOWN_PERIOD) {
                // 如果已经达到最大评论次数或未到冷却期，则不显示弹出窗口
                return;
            }

            // 显示评论提示弹出窗
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Only the positive button updates the preferences, storing the time read when this
            // runnable ran. The negative button leaves the count unchanged, so a later call can
            // prompt again. setCancelable(false) leaves the two buttons as the only way out.
            builder.setTitle("")
                    .setMessage(activity.getString(R.string.review_prompt_message))
                    .setPositiveButton(activity.getString(R.string.review_prompt_positive), (dialog, which) -> {
                        // 启动评论流程
                        InAppReviewHelper.getInstance(activity).launchReviewFlow(payload);
                        // 更新评论计数和时间戳
                        sharedPreferences.edit()
                                .putLong(LAST_REVIEW_TIMESTAMP_KEY, currentTime)
                                .putInt(REVIEW_COUNT_KEY, reviewCount + 1)
                                .apply();
                    })
                    .setNegativeButton(activity.getString(R.string.review_prompt_negative), null)
                    .setCancelable(false);

            AlertDialog alertDialog = builder.create();

            // Styling is done in the show listener, when the dialog's window and buttons are in
            // place.
            alertDialog.setOnShowListener(dialogInterface -> {
                Dialog dialog = (Dialog) dialogInterface;
                Window window = dialog.getWindow();
                if (window != null) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(Color.parseColor("#FFFFFF"));
                    gradientDrawable.setStroke(2, Color.parseColor("#FFFFFF"));
                    // The stroke uses the same white as the fill, and the corner radius is in
                    // pixels.
                    gradientDrawable.setCornerRadius(50);
                    window.setBackgroundDrawable(gradientDrawable);

                    // getIdentifier returns 0 when the framework has no id of that name, so
                    // findViewById yields null and the checks below skip the recolouring.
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
        }, 35000);
    }
}
