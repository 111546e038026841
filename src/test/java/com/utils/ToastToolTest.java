/*
 * Checks that ToastTool.makeText, called off the main thread, returns within 5 s and that its
 * toast appears once the main looper runs. The caller is a daemon thread so that a blocked call
 * cannot keep the JVM alive.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.chen.authsdk.App;
import com.chen.authsdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastToolTest {

    @Rule
    public final App app = new App();

    @Test
    public void noticeFromABackgroundThreadShowsAndReturns() throws InterruptedException {
        MainActivity activity = App.start();
        Thread caller = new Thread(() -> ToastTool.makeText(activity, "已复制"));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
        App.idle(0);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }
}
