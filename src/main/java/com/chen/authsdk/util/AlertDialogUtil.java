/*
 * Shows two kinds of styled dialogs on the activity that AuthSDK reports as current: a short-lived
 * white rounded message box and a non-cancelable progress spinner. Each public method only posts
 * work through MainThreadHandler, and the activity is looked up when that task runs, not when the
 * method is called. The spinner is kept in the static field alertNonCancelable: showProgressDialog
 * fills it and dismissProgressDialog clears it, so only one spinner is tracked at a time.
 */
package com.chen.authsdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chen.authsdk.AuthSDK;

/**
 * 显示美化后的 AlertDialog
 */
public class AlertDialogUtil {

    /**
     * Default display time in milliseconds used by showMessageDialog(String). After this time the
     * dialog closes itself.
     */
    private static final long DURATION = 3500;

    /**
     * Shared by showProgressDialog and dismissProgressDialog. It is null until a spinner is built
     * and again after dismissProgressDialog clears it.
     */
    private static AlertDialog alertNonCancelable;

    /**
     * 显示提示框
     *
     * @param activity
     * @param message
     * @param duration
     */
    private static void showMessageDialog(Activity activity, String message, long duration) {
        // This is the shared worker for the public overloads. A null activity drops the message
        // without any error or callback.
        if (activity == null || activity.isFinishing()) {
            return; // 避免在销毁的 Activity 中显示对话框
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 设置空标题
        builder.setTitle("").setMessage(message);

        AlertDialog alertDialog = builder.create();
        // Styling happens in the show listener because the window and its standard title and
        // message views are only available once the dialog is shown.
        alertDialog.setOnShowListener(dialogInterface -> {
            Dialog dialog = (Dialog) dialogInterface;
            Window window = dialog.getWindow();
            if (window != null) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(Color.parseColor("#FFFFFF"));
                gradientDrawable.setStroke(2, Color.parseColor("#FFFFFF"));
                gradientDrawable.setCornerRadius(50f);
                window.setBackgroundDrawable(gradientDrawable);

                // Looks up the platform's own ids for the title and message views by name. If a
                // view is not found, the null checks below skip its styling.
                int titleId = window.getContext().getResources().getIdentifier("alertTitle", "id", "android");
                int messageId = window.getContext().getResources().getIdentifier("message", "id", "android");

                TextView titleTextView = window.findViewById(titleId);
                TextView messageTextView = window.findViewById(messageId);

                if (titleTextView != null) {
                    titleTextView.setTextColor(Color.BLACK); // 设置标题文字颜色
                }
                if (messageTextView != null) {
                    messageTextView.setTextColor(Color.BLACK); // 设置消息文字颜色
                    messageTextView.setGravity(Gravity.CENTER); // 设置文本居中
                }
            }
        });

        alertDialog.show();

        // Closes the dialog after duration milliseconds. The isShowing check leaves alone a dialog
        // that was already closed. For example, showMessageDialog("x") stays up for 3500 ms after
        // the posting delay.
        MainThreadHandler.postDelayed(() -> {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }, duration);
    }

    /**
     * 显示进度框
     */
    public static void showProgressDialog() {
        MainThreadHandler.postDelayed(() -> {
            Activity activity = AuthSDK.getInstance().getActivity();
            if (activity == null || activity.isFinishing()) {
                return; // 避免在销毁的 Activity 中显示对话框
            }

            // Stops a second spinner from being created. Calls made while one is showing return
            // here, so the field keeps pointing at the visible dialog.
            if (alertNonCancelable != null && alertNonCancelable.isShowing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);

            // Converts 16 dp of padding to pixels for this screen, for example 32 px at a density
            // of 2.0.
            int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16,
                    activity.getResources().getDisplayMetrics()
            );
            linearLayout.setPadding(padding, padding, padding, padding);

            ProgressBar progressBar = new ProgressBar(activity);
            linearLayout.addView(progressBar);
            builder.setView(linearLayout);
            // Back presses and outside touches do not close the spinner, so it stays until
            // dismissProgressDialog runs.
            builder.setCancelable(false);

            alertNonCancelable = builder.create();
            alertNonCancelable.setOnShowListener(dialogInterface -> {
                Dialog dialog = (Dialog) dialogInterface;
                Window window = dialog.getWindow();
                if (window != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int widthPixels = metrics.widthPixels;
                    int heightPixels = metrics.heightPixels;

                    // The width is half of the screen side picked by orientation. For example, a
                    // 1080x2340 portrait screen gives 540 px; in landscape, 2340x1080, the height
                    // is used and the width is still 540 px.
                    int orientation = window.getContext().getResources().getConfiguration().orientation;
                    int width;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        width = (int) (heightPixels * 0.5);
                    } else {
                        width = (int) (widthPixels * 0.5);
                    }

                    // 设置宽度50%并使用白色圆角背景
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(Color.parseColor("#FFFFFF"));
                    gradientDrawable.setStroke(2, Color.parseColor("#FFFFFF"));
                    gradientDrawable.setCornerRadius(50f);
                    window.setBackgroundDrawable(gradientDrawable);
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            });

            alertNonCancelable.show();
        }, MainThreadHandler.DELAY_MILLIS);
    }

    /**
     * 隐藏进度框
     */
    public static void dismissProgressDialog() {
        // Only a showing spinner is dismissed. The field is then reset to null so the next
        // showProgressDialog builds a new dialog.
        MainThreadHandler.postDelayed(() -> {
            if (alertNonCancelable != null && alertNonCancelable.isShowing()) {
                alertNonCancelable.dismiss();
                alertNonCancelable = null;
            }
        }, MainThreadHandler.DELAY_MILLIS);
    }

    /**
     * 显示提示框
     *
     * @param message
     */
    public static void showMessageDialog(String message) {
        // Uses the default DURATION of 3500 ms.
        MainThreadHandler.postDelayed(() -> showMessageDialog(AuthSDK.getInstance().getActivity(), message, DURATION), MainThreadHandler.DELAY_MILLIS);
    }

    /**
     * 显示提示框
     *
     * @param message
     * @param duration
     */
    public static void showMessageDialog(String message, int duration) {
        // The int duration is widened to the long parameter of the private method.
        MainThreadHandler.postDelayed(() -> showMessageDialog(AuthSDK.getInstance().getActivity(), message, duration), MainThreadHandler.DELAY_MILLIS);
    }

    /**
     * 显示提示框
     *
     * @param message
     * @param duration
     * @param delay
     */
    public static void showMessageDialog(String message, int duration, int delay) {
        // Waits delay milliseconds instead of MainThreadHandler.DELAY_MILLIS. For example, (msg,
        // 3000, 500) shows the message after 500 ms and closes it 3000 ms later.
        MainThreadHandler.postDelayed(() -> showMessageDialog(AuthSDK.getInstance().getActivity(), message, duration), delay);
    }
}
