/*
 * Shows a long toast from any thread by posting it to the given activity's UI thread; both methods
 * behave the same way.
 */
package com.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastTool {
    public static void makeText(Activity mActivity, CharSequence noticeStr) {
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, noticeStr, Toast.LENGTH_LONG).show());
    }

    public static void makeTextNotCloseActivity(Activity mActivity, CharSequence noticeStr) {
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, noticeStr, Toast.LENGTH_LONG).show());
    }
}
