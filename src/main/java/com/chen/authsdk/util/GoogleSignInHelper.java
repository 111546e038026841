/*
 * Runs a transparent activity that starts Google Sign-In as soon as it is created and turns the
 * result into success, cancel or error. On success, the account email and id are packed into JSON
 * with app data from AuthSDK and passed to UnityBridge.loginReg on the background scheduler. On
 * cancel or error, the auth dialog is asked for again and a short message follows. All three
 * outcomes then dismiss the progress dialog and finish this activity.
 */
package com.chen.authsdk.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.AuthSDK;
import com.chen.authsdk.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

public class GoogleSignInHelper extends AppCompatActivity {

    /**
     * Request code that matches the sign-in result to this request in onActivityResult.
     */
    private final static int RC_SIGN_IN = 9001;
    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        setTitle(null);
        //设置全透明
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 配置 Google Sign-In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Email is requested on top of the default sign-in so that account.getEmail can fill
        // accountName.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        // Sign-in starts right away, so each creation of this activity opens the sign-in screen.
        signIn();
    }

    public void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are ignored. With RESULT_OK, the account is read from
        // the intent: a SIGN_IN_CANCELLED status counts as a cancel, and any other ApiException
        // becomes a system error with its message. RESULT_CANCELED counts as a cancel, and any
        // other result code is reported as its number.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                try {
                    GoogleSignInAccount account = GoogleSignIn
                            .getSignedInAccountFromIntent(data)
                            .getResult(ApiException.class);
                    loginSuccess(account);
                } catch (ApiException e) {
                    if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        canceledLogin();
                    } else {
                        systemException(e.getMessage());
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                canceledLogin();
            } else {
                systemException(String.valueOf(resultCode));
            }
        }
    }

    /**
     * 验证成功
     */
    private void loginSuccess(GoogleSignInAccount account) {
        // The JSON is built on the background scheduler while finished runs at once, so this
        // activity may close before loginReg is called.
        BackgroundTaskScheduler.post(() -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("accountName", account.getEmail());
            jsonObject.put("accountPwd", account.getId());
            jsonObject.put("appId", AuthSDK.getInstance().getApplicationId());
            jsonObject.put("os", AuthSDK.getInstance().getMobileInfo());
            jsonObject.put("methodName", "RequestLoginRegAsync");
            jsonObject.put("versionName", AuthSDK.getInstance().getVersionName());
            UnityBridge.loginReg(jsonObject.toJSONString());
        });
        finished();
    }

    /**
     * 取消验证
     */
    private void canceledLogin() {
        // The message uses the delayed overload, so it appears 500 ms after the auth dialog is
        // asked for.
        BackgroundTaskScheduler.post(() -> {
            AuthSDK.getInstance().showAuthDialog(200L);
            // 延迟0.5秒显示提示消息，3秒后自动关闭
            AlertDialogUtil.showMessageDialog(getString(R.string.login_cancelled),
                    3000, 500);
        });
        finished();
    }

    /**
     * 系统异常
     */
    private void systemException(String message) {
        // The error detail is formatted into the system_exception string before it is shown with
        // the same delay and duration as the cancel message.
        BackgroundTaskScheduler.post(() -> {
            AuthSDK.getInstance().showAuthDialog(200L);
            // 延迟0.5秒显示提示消息，3秒后自动关闭
            AlertDialogUtil.showMessageDialog(String.format(
                    getString(R.string.system_exception), message), 3000, 500);
        });
        finished();
    }

    /**
     * Shared exit for all three outcomes: it dismisses the progress dialog and closes this
     * activity.
     */
    private void finished() {
        AlertDialogUtil.dismissProgressDialog();
        finish();
    }
}
