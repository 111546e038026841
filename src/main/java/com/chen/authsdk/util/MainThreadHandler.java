/*
 * Posts runnables to one Handler bound to the main looper; DELAY_MILLIS is the shared 150 ms
 * delay.
 */
package com.chen.authsdk.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    public static final long DELAY_MILLIS = 150;

    public static void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }
}
