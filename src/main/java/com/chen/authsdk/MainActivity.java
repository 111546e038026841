/*
 * Hosts the auth layer: it initializes AuthSDK with this activity and opens the login dialog after
 * 500 ms. Back, whether delivered as a key event or through onBackPressed, shows the exit prompt.
 */
package com.chen.authsdk;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化SDK
        AuthSDK.getInstance().init(this);

        // Queued after init, so the dialog is built with this activity as its owner.
        AuthSDK.getInstance().showAuthDialog(500);
    }

    // 返回键时显示退出对话框
    @Override
    public void onBackPressed() {
        AuthSDK.getInstance().exit(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AuthSDK.getInstance().exit(this);
            // Returning true consumes Back, so the default handling, which would finish the
            // activity, does not run after the prompt.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
