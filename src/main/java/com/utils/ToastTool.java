package com.utils;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

public class ToastTool {
    public static void makeText(Activity mActivity, CharSequence noticeStr) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        Toast.makeText(mActivity, noticeStr, Toast.LENGTH_LONG).show();
        Looper.loop();
    }

    public static void makeTextNotCloseActivity(Activity mActivity, CharSequence noticeStr) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        Toast.makeText(mActivity, noticeStr, Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
