/*
 * Shows a login form and a registration form in one dialog and sends what the user enters to the
 * game through UnityBridge on a background task. isRegistering decides which fields, titles and
 * keyboard-action chain are live, and which submit handler the main button calls. Each submit
 * checks the input and records the credentials in AuthSDK's static fields. It also writes the
 * account list, the remember-password flag and the last account to AuthSDK's shared preferences.
 * restoreRememberPasswordState and getSavedPassword read those preferences back to prefill the
 * form, so AuthSDK.init must have run before the dialog is created.
 */
package com.chen.authsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.util.AlertDialogUtil;
import com.chen.authsdk.util.BackgroundTaskScheduler;
import com.chen.authsdk.util.GoogleSignInHelper;
import com.chen.authsdk.util.UnityBridge;

import java.util.HashSet;
import java.util.Set;

/**
 * isRegistering picks which form is visible and whether btnAuth calls handleLogin or
 * handleRegister.
 */
public class AuthDialog extends Dialog {

    /**
     * Request code passed to startActivityForResult in performGoogleLogin, so the owning
     * activity's result callback receives it with the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * These keys name entries in AuthSDK's preferences file. KEY_SAVED_PASSWORDS must match the
     * key AuthSDK.savedPassword writes, or getSavedPassword finds nothing.
     */
    private static final String KEY_REMEMBER_PASSWORD = "remember_password";
    private static final String KEY_SAVED_ACCOUNTS = "saved_accounts";
    private static final String KEY_SAVED_PASSWORDS = "saved_passwords";
    private static final String KEY_LAST_LOGGED_ACCOUNT = "last_logged_account";

    private EditText etPassword, etConfirmPassword;
    private AutoCompleteTextView etUsername;
    private Button btnAuth, btnGoogleLogin;
    private TextView tvSwitchMode, tvReturnLogin;
    private TextView tvLoginTitle, tvRegisterTitle;
    private CheckBox cbRememberPassword;
    private View divider;
    /**
     * Cast to Activity in onBackPressed and performGoogleLogin, so the dialog must be built with
     * an Activity context, as AuthSDK.showAuthDialog does.
     */
    private Context mContext;
    /**
     * Starts false, so a new dialog opens in login mode; only toggleRegisterMode flips it.
     */
    private boolean isRegistering = false;

    public AuthDialog(Context context) {
        super(context);
        this.mContext = context;
        // Outside taps are ignored here and Back opens the exit prompt, so neither gesture closes
        // the dialog. The night-mode call below is AppCompat's process-wide default, not a
        // per-dialog setting.
        setCanceledOnTouchOutside(false);

        // 关闭夜间模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // Width is set here rather than in onCreate because the window exists by now. The width is
        // a share of the current screen width: 1920 px landscape gives (int)(1920*0.60)=1152, and
        // 1080 px portrait gives 972. Height keeps the layout's value.
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int orientation = getContext().getResources().getConfiguration().orientation;

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏
                layoutParams.width = (int) (screenWidth * 0.60); // 横屏设置为屏幕宽度的60%
            } else {
                // 竖屏
                layoutParams.width = (int) (screenWidth * 0.90); // 竖屏设置为屏幕宽度的90%
            }
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks whether to quit the app instead of closing the dialog.
        AuthSDK.getInstance().exit((Activity) mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auth);

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        cbRememberPassword = findViewById(R.id.cb_remember_password);
        btnAuth = findViewById(R.id.btn_auth);
        tvSwitchMode = findViewById(R.id.tv_switch_mode);
        tvReturnLogin = findViewById(R.id.tv_return_login);
        tvLoginTitle = findViewById(R.id.tv_login_title);
        tvRegisterTitle = findViewById(R.id.tv_register_title);
        btnGoogleLogin = findViewById(R.id.btn_google_login);
        divider = findViewById(R.id.divider);

        // 登录/注册按钮点击事件
        btnAuth.setOnClickListener(v -> {
            // Mode is read at click time, so a toggle takes effect on the next tap without
            // re-registering this listener.
            if (isRegistering) {
                handleRegister();
            } else {
                handleLogin();
            }
        });

        // 切换登录/注册模式事件
        tvSwitchMode.setOnClickListener(v -> toggleRegisterMode());
        // 返回登录事件
        tvReturnLogin.setOnClickListener(v -> toggleRegisterMode());

        // Google 登录按钮点击事件
        btnGoogleLogin.setOnClickListener(v -> performGoogleLogin());

        // 清空用户名下拉列表
        initializeSavedAccounts();

        // 恢复记住密码状态
        restoreRememberPasswordState();

        // 监听下拉选项点击事件
        etUsername.setOnItemClickListener((parent, view, position, id) -> {
            // Choosing a suggested account fills its remembered password if AuthSDK stored one for
            // that exact name, and clears the field otherwise, so a password never stays next to
            // the wrong account.
            String selectedUsername = (String) parent.getItemAtPosition(position);
            String savedPassword = getSavedPassword(selectedUsername);
            if (!savedPassword.isEmpty()) {
                etPassword.setText(savedPassword);
            } else {
                etPassword.setText("");  // 无对应密码时清空密码框
            }
        });

        // 根据当前模式注册对应的回车监听器
        if (isRegistering) {
            setEditorActionListenersForRegister();
        } else {
            // The field starts false in a new instance, so the login-mode Enter chain is what gets
            // installed when the dialog is first built.
            setEditorActionListenersForLogin();
        }
    }

    private void toggleRegisterMode() {
        // Flip first so the branches below see the new mode. restoreRememberPasswordState runs
        // before the branch, so in login mode its prefilled account stays, while the register
        // branch then wipes all fields.
        isRegistering = !isRegistering;
        initializeSavedAccounts();
        restoreRememberPasswordState();
        if (isRegistering) {
            // 切换到注册模式
            btnAuth.setText(R.string.btn_register);
            etConfirmPassword.setVisibility(View.VISIBLE);
            tvSwitchMode.setVisibility(View.GONE);
            tvReturnLogin.setVisibility(View.VISIBLE);
            btnGoogleLogin.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            tvRegisterTitle.setVisibility(View.VISIBLE);
            tvLoginTitle.setVisibility(View.GONE);

            // Clears suggestions so saved accounts are not offered while creating a new one.
            etUsername.setAdapter(null);   // 禁用自动完成
            etUsername.setText("");
            etPassword.setText("");
            etConfirmPassword.setText("");

            // 为注册模式注册回车监听器
            setEditorActionListenersForRegister();
        } else {
            // 切换到登录模式
            btnAuth.setText(R.string.btn_login);
            etConfirmPassword.setVisibility(View.GONE);
            tvSwitchMode.setVisibility(View.VISIBLE);
            tvReturnLogin.setVisibility(View.GONE);
            btnGoogleLogin.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            tvLoginTitle.setVisibility(View.VISIBLE);
            tvRegisterTitle.setVisibility(View.GONE);

            // 为登录模式注册回车监听器
            setEditorActionListenersForLogin();
        }
    }

    /**
     * Enter moves username, then password, then confirm, and Done on confirm hides the keyboard.
     * Each view holds one editor listener, so these replace the login-mode ones.
     */
    private void setEditorActionListenersForRegister() {
        // 注册模式下的回车监听器
        etUsername.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etPassword.requestFocus();
                etPassword.setSelection(etPassword.getText().length());
                return true;
            }
            return false;
        });

        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etConfirmPassword.requestFocus();
                etConfirmPassword.setSelection(etConfirmPassword.getText().length());
                return true;
            }
            return false;
        });

        etConfirmPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        // Focus returns to the username with the cursor at the end of any prefilled text.
        etUsername.requestFocus();
        etUsername.setSelection(etUsername.getText().length());
    }

    /**
     * Login chain: Next on username moves to password, and Done on password hides the keyboard.
     * etConfirmPassword keeps its register-mode listener but is hidden in this mode.
     */
    private void setEditorActionListenersForLogin() {
        // 登录模式下的回车监听器
        etUsername.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etPassword.requestFocus();
                etPassword.setSelection(etPassword.getText().length());
                return true;
            }
            return false;
        });

        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        etUsername.requestFocus();
        etUsername.setSelection(etUsername.getText().length());
    }

    private void hideKeyboard() {
        // With nothing focused, the content view's window token is used so the keyboard can still
        // be hidden.
        View view = getCurrentFocus();
        if (view == null) {
            view = findViewById(android.R.id.content);
        }
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void handleLogin() {
        // 获取用户名和密码，并移除所有空格
        String username = etUsername.getText().toString().replace(" ", "").trim();
        String password = etPassword.getText().toString().replace(" ", "").trim();

        // 验证输入是否有效
        if(!isValidInputUserName(username)) {
            AlertDialogUtil.showMessageDialog(mContext.getString(R.string.input_username_hint));
            return;
        }
        if(!isValidInputPassword(password)) {
            AlertDialogUtil.showMessageDialog(mContext.getString(R.string.input_password_hint));
            return;
        }

        // 在后台线程中提交登录请求
        BackgroundTaskScheduler.post(() -> {
            // The lambda captures username and password as they are now, so later edits to the
            // fields do not change the request. The JSON carries the credentials, package name,
            // device string, method name and app version.
            JSONObject params = new JSONObject();
            params.put("accountName", username);
            params.put("accountPwd", password);
            params.put("appId", AuthSDK.getInstance().getApplicationId());
            params.put("os", AuthSDK.getInstance().getMobileInfo());
            params.put("methodName", "RequestLoginAsync");
            params.put("versionName", AuthSDK.getInstance().getVersionName());
            UnityBridge.login(params.toJSONString());
        });

        // 检查是否勾选记住密码
        boolean rememberPassword = cbRememberPassword.isChecked();

        // 保存登陆信息到Auth
        AuthSDK.getInstance().setUsername(username);
        // These values sit in AuthSDK statics until AuthSDK.savedPassword persists or removes the
        // password entry. This method never writes the password itself.
        AuthSDK.getInstance().setPassword(password);
        AuthSDK.getInstance().setRememberPassword(rememberPassword);

        // Preferences are written at submit time, before any reply. saveSDKState(false) below
        // marks a form login, as opposed to performGoogleLogin's true.
        updateData(username,password,rememberPassword);

        // 隐藏键盘
        hideKeyboard();

        // 保存SDK状态
        AuthSDK.getInstance().saveSDKState(false);

        // 显示加载对话框
        AlertDialogUtil.showProgressDialog();
    }

    private void handleRegister() {
        // 获取用户名、密码和确认密码，并移除所有空格
        String username = etUsername.getText().toString().replace(" ", "").trim();
        String password = etPassword.getText().toString().replace(" ", "").trim();
        String confirmPassword = etConfirmPassword.getText().toString().replace(" ", "").trim();

        // 验证密码和确认密码是否匹配
        if (!password.equals(confirmPassword)) {
            // The mismatch check runs before the format checks, so two different invalid passwords
            // report a mismatch rather than a format error.
            AlertDialogUtil.showMessageDialog(mContext.getString(R.string.password_mismatch));
            return;
        }

        // 验证用户名和密码是否有效
        if(!isValidInputUserName(username)) {
            AlertDialogUtil.showMessageDialog(mContext.getString(R.string.input_username_hint));
            return;
        }
        // Both must match the pattern, and the equality check above already ran.
        if(!isValidInputPassword(password) || !isValidInputPassword(confirmPassword))  {
            AlertDialogUtil.showMessageDialog(mContext.getString(R.string.input_password_hint));
            return;
        }

        // 在后台线程中提交注册请求
        BackgroundTaskScheduler.post(() -> {
            JSONObject params = new JSONObject();
            params.put("accountName", username);
            params.put("accountPwd", password);
            params.put("appId", AuthSDK.getInstance().getApplicationId());
            params.put("os", AuthSDK.getInstance().getMobileInfo());
            params.put("methodName", "RequestRegAsync");
            params.put("versionName", AuthSDK.getInstance().getVersionName());
            UnityBridge.reg(params.toJSONString());
        });

        // 检查是否勾选记住密码
        boolean rememberPassword = cbRememberPassword.isChecked();

        // 保存登陆信息到Auth
        AuthSDK.getInstance().setUsername(username);
        AuthSDK.getInstance().setPassword(password);
        AuthSDK.getInstance().setRememberPassword(rememberPassword);

        //保存账号数据
        updateData(username,password,rememberPassword);

        // 隐藏键盘
        hideKeyboard();

        // 保存SDK状态
        AuthSDK.getInstance().saveSDKState(false);

        // 显示加载对话框
        AlertDialogUtil.showProgressDialog();
    }

    private boolean isValidInputUserName(String username) {
        // 用户名须为6到32位字母、数字、@或.
        return username.matches("^[a-zA-Z0-9@.]{6,32}$");
    }

    /**
     * Only ASCII letters and digits, 6 to 32 long, so "abc123" passes and "abc-123" fails.
     */
    private boolean isValidInputPassword(String password) {
        // 密码须为6到32位字母或数字
        return password.matches("^[a-zA-Z0-9]{6,32}$");
    }

    // 清空用户名下拉列表
    private void initializeSavedAccounts() {
        // Neither mode ends up with an adapter, so no dropdown of saved accounts appears.
        etUsername.setAdapter(null);
    }

    // 恢复记住密码状态
    private void restoreRememberPasswordState() {
        // With no stored value the checkbox defaults to checked.
        boolean rememberPassword = AuthSDK.getInstance().getSharedPreferences().getBoolean(KEY_REMEMBER_PASSWORD, true);
        cbRememberPassword.setChecked(rememberPassword);

        String lastLoggedAccount = AuthSDK.getInstance().getSharedPreferences().getString(KEY_LAST_LOGGED_ACCOUNT, null);
        // A null account yields "" from getSavedPassword, so the lookup is safe before the null
        // checks below.
        String savedPassword = getSavedPassword(lastLoggedAccount);

        // Remember on plus a last account fills both fields. Remember off fills only the account,
        // so "player01" shows with an empty password. No last account clears both.
        if(rememberPassword && lastLoggedAccount != null) {
            etUsername.setText(lastLoggedAccount);
            etPassword.setText(savedPassword);
        } else if(lastLoggedAccount != null) {
            etUsername.setText(lastLoggedAccount);
            etPassword.setText("");
        } else {
            etUsername.setText("");
            etPassword.setText("");
        }
    }

    // 获取保存的密码
    private String getSavedPassword(String username) {
        // Null, or a name missing from the map, both give "", and callers test for that.
        if(username == null) return "";
        SharedPreferences passwordsPrefs = AuthSDK.getInstance().getSharedPreferences();
        // An absent entry parses as "{}", an empty map. The null check covers a stored value that
        // parses to null.
        JSONObject passwordsJson = JSONObject.parseObject(passwordsPrefs.getString(KEY_SAVED_PASSWORDS, "{}"));
        if(passwordsJson != null && passwordsJson.containsKey(username)) {
            return passwordsJson.getString(username);
        }
        return "";
    }

    private void updateData(String username, String password, boolean rememberPassword) {
        SharedPreferences prefs = AuthSDK.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // 更新已保存的账号列表
        Set<String> savedAccounts = prefs.getStringSet(KEY_SAVED_ACCOUNTS, new HashSet<>());
        // The set returned by getStringSet may not be modified, so a copy with the new name is
        // stored. Names are only added here, never removed.
        if(!savedAccounts.contains(username)) {
            Set<String> updatedAccounts = new HashSet<>(savedAccounts);
            updatedAccounts.add(username);
            editor.putStringSet(KEY_SAVED_ACCOUNTS, updatedAccounts);
        }

        // Flag and last account are overwritten on every submit and are read back by
        // restoreRememberPasswordState.
        editor.putBoolean(KEY_REMEMBER_PASSWORD, rememberPassword);

        editor.putString(KEY_LAST_LOGGED_ACCOUNT, username);

        // apply() commits to memory at once and writes to disk asynchronously.
        editor.apply();
    }

    private void performGoogleLogin() {
        // The sign-in activity's result returns to the activity that owns this dialog, with code
        // RC_SIGN_IN.
        Intent signInIntent = new Intent(mContext, GoogleSignInHelper.class);
        ((Activity) mContext).startActivityForResult(signInIntent, RC_SIGN_IN);

        // True marks a Google login in preferences. The dialog is then closed after 100 ms through
        // AuthSDK, which also drops its static reference, and a progress dialog is shown.
        AuthSDK.getInstance().saveSDKState(true);
        AuthSDK.getInstance().dismissAuthDialog(100);
        AlertDialogUtil.showProgressDialog();
    }
}
