/*
 * Asks the user to confirm leaving the app in a white rounded dialog whose texts come from string
 * resources. The work is posted through MainThreadHandler, and the dialog is built only if the
 * given activity is still usable when the task runs.
 */
package com.chen.authsdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.chen.authsdk.R;

/**
 * 显示美化后的 AlertDialog 用于退出应用程序
 */
public class ExitAppUtil {

    public static void showExitDialog(Activity activity) {
        MainThreadHandler.postDelayed(() -> {
            if (activity == null || activity.isFinishing()) {
                return; // 避免在销毁的 Activity 中显示对话框
            }

            String exitApp = activity.getString(R.string.exit_app_message);
            String exitAppYes = activity.getString(R.string.exit_app_confirm);
            String exitAppNo = activity.getString(R.string.exit_app_cancel);

            // Confirm calls finishAffinity, which finishes this activity and those below it in the
            // same task that share its affinity; cancel only closes the dialog. The dialog is not
            // cancelable, so back presses and outside taps leave it open.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // 设置空标题
            builder.setTitle("")
                    .setMessage(exitApp)
                    .setPositiveButton(exitAppYes, (dialog, which) -> activity.finishAffinity())
                    .setNegativeButton(exitAppNo, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false);

            AlertDialog alertDialog = builder.create();
            // The buttons and the platform text views exist only after the dialog is shown, so all
            // colors are set in the show listener.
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

                    // Platform ids are looked up by name. Any view that is not found is skipped by
                    // the null checks below.
                    int titleId = window.getContext().getResources().getIdentifier("alertTitle", "id", "android");
                    int messageId = window.getContext().getResources().getIdentifier("message", "id", "android");

                    TextView titleTextView = window.findViewById(titleId);
                    TextView messageTextView = window.findViewById(messageId);

                    if (titleTextView != null) {
                        titleTextView.setTextColor(Color.BLACK); // 设置标题文字颜色
                    }

                    if (messageTextView != null) {
                        messageTextView.setTextColor(Color.BLACK); // 设置消息文字颜色
                    }

                    // The button labels are set to black like the title and message, so all text
                    // on the white background uses the same color.
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    if (positiveButton != null) {
                        positiveButton.setTextColor(Color.BLACK); // 设置正按钮文字颜色
                    }

                    if (negativeButton != null) {
                        negativeButton.setTextColor(Color.BLACK); // 设置负按钮文字颜色
                    }
                }
            });
            alertDialog.show();
        }, MainThreadHandler.DELAY_MILLIS);
    }
}
