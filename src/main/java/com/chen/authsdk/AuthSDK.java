/*
 * Keeps the app-wide state of the auth layer in static fields behind a lazily built singleton.
 * These fields hold the current activity, the preferences file, the device string, the login
 * dialog, the pending ad payload and the credentials from the last submit. init must run first:
 * getActivity, getSharedPreferences and everything built on them depend on it. The dialog is shown
 * and dismissed by delayed posts to MainThreadHandler, and a show rebuilds the dialog when the
 * activity has changed. For ads, initAd registers a rewarded-video listener and starts LevelPlay;
 * showAd stores a payload, and on reward the listener forwards it to UnityBridge.
 */
package com.chen.authsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson2.JSONObject;
import com.chen.authsdk.util.AlertDialogUtil;
import com.chen.authsdk.util.BackgroundTaskScheduler;
import com.chen.authsdk.util.ExitAppUtil;
import com.chen.authsdk.util.InAppReviewHelper;
import com.chen.authsdk.util.MainThreadHandler;
import com.chen.authsdk.util.UnityBridge;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class AuthSDK {

    // 单例实例
    private static volatile AuthSDK instance;
    /**
     * Created once by the first init call and shared with AuthDialog, which reads and writes the
     * same keys.
     */
    private static SharedPreferences sharedPreferences;
    private static final String PREFS_NAME = "auth_prefs";
    private static final String KEY_SAVED_PASSWORDS = "saved_passwords";
    private static final String KEY_IS_SDK = "is_sdk";

    // 应用ID、移动信息、游戏对象、广告数据等静态变量
    private static String applicationId = "";
    /**
     * Formatted in init as model|Android release (SDK level)|locale and sent with each request and
     * ad reward.
     */
    private static String mobileInfo = "";
    /**
     * Set by showAd before a rewarded video plays; onAdRewarded parses it, so it must hold JSON
     * with a "data" object.
     */
    private static String adData;
    /**
     * Only stored and returned by this class.
     */
    private static String gameObject = "GameManager";
    /**
     * Weak, so the SDK does not keep a finished activity alive. getActivity returns null once it
     * is collected.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Flags that are only stored and returned here.
     */
    private static boolean isGameReady = false;
    private static boolean isLoginRegSuccess = false;

    /**
     * Null whenever no dialog is showing through this class. showAuthDialog builds it and
     * dismissAuthDialog clears it.
     */
    private static AuthDialog authDialog; // 登录注册弹窗

    /**
     * Filled by AuthDialog on each submit and read by savedPassword.
     */
    private static boolean rememberPassword;
    private static String username;
    private static String password;


    // 私有构造函数，防止外部实例化
    private AuthSDK() {
    }

    /**
     * 获取单例实例
     * @return AuthSDK的唯一实例
     */
    public static AuthSDK getInstance() {
        // Double-checked locking. The volatile field makes a fully built instance visible to other
        // threads without locking on every call.
        if (instance == null) {
            synchronized (AuthSDK.class) {
                if (instance == null)
                    instance = new AuthSDK();
            }
        }
        return instance;
    }

    /**
     * 初始化SDK，设置Activity、应用ID及移动信息
     * @param activity 主Activity实例
     */
    public void init(Activity activity) {
        // Replaced on every call, so the latest activity becomes the dialog's owner and the
        // context for version and ad calls.
        activityRef = new WeakReference<>(activity);
        applicationId = activity.getPackageName();

        // Example value: "<model>|Android 14 (SDK 34)|en_US".
        mobileInfo = Build.MODEL + "|" + "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")" + "|" + getDeviceLanguage(activity);

        // 初始化SharedPreferences实例
        if (sharedPreferences == null) {
            // Only the first init opens the file. Later calls reuse it, since the same name and
            // mode give the same preferences.
            synchronized (AuthSDK.class) {
                if (sharedPreferences == null)
                    sharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * 显示AuthDialog
     */
    public void showAuthDialog(long delayMillis) {
        MainThreadHandler.postDelayed(() -> {
            // A dialog tied to an older activity cannot be reused, so a new one is built whenever
            // the owner differs from the current activity. Otherwise the existing one is shown
            // again.
            if(authDialog == null || authDialog.getOwnerActivity() != getActivity()) {
                authDialog = new AuthDialog(AuthSDK.getInstance().getActivity());
                authDialog.setOwnerActivity(getActivity());
                authDialog.show();
            } else {
                authDialog.show();
            }
        }, delayMillis);
    }

    /**
     * 关闭AuthDialog
     */
    public void dismissAuthDialog(long delayMillis) {
        MainThreadHandler.postDelayed(() -> {
            // Clearing the reference lets the next showAuthDialog build a fresh dialog instead of
            // reshowing a dismissed one.
            if(authDialog != null) {
                authDialog.dismiss();
                authDialog = null;
            }
        }, delayMillis);
    }

    /**
     * 重置AuthDialog
     */
    public void resetAuthDialog() {
        // Dismiss is queued at 50 ms and show at 100 ms. When they run in that order, show finds
        // authDialog null and builds a new dialog with an empty form state.
        dismissAuthDialog(50);
        showAuthDialog(100);
    }

    /**
     * 获取设备语言
     * @param context 上下文
     *
     * @return 语言代码
     */
    private String getDeviceLanguage(Context context) {
        // From API 24 the first entry of the locale list is the primary one. Older versions expose
        // a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0).toString();
        } else {
            return context.getResources().getConfiguration().locale.toString();
        }
    }

    /**
     * 获取应用的版本名称
     * @return 版本名称
     */
    public String getVersionName() {
        String versionName = "";
        try {
            final PackageManager packageManager = getActivity().getPackageManager();
            final PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName= info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields "". PackageInfo.versionName itself may still be null on
            // the normal path.
            return versionName;
        }

        return versionName;
    }

    /**
     * 退出应用
     */
    public void exit(Activity activity) {
        ExitAppUtil.showExitDialog(activity);
    }

    /**
     * 保存SDK状态
     * @param state 状态标志
     */
    public void saveSDKState(boolean state) {
        // Read back through getSDKState, which defaults to false when nothing was saved.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_IS_SDK, state);
        editor.apply();
    }

    /**
     * 获取SDK状态
     * @return 状态值
     */
    public boolean getSDKState() {
        return getInstance().getSharedPreferences().getBoolean(KEY_IS_SDK, false);
    }

    /**
     * 保存账号密码
     */
    public void savedPassword() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // 更新已保存的密码JSON
        JSONObject passwordsJson = JSONObject.parseObject(prefs.getString(KEY_SAVED_PASSWORDS, "{}"));
        // Falls back to an empty map so put/remove below always have an object.
        if(passwordsJson == null) passwordsJson = new JSONObject();
        // Remember on stores username→password, for example {"player01":"abc123"}. Remember off
        // deletes that account's entry, leaving other accounts untouched.
        if(rememberPassword) {
            passwordsJson.put(username, password);
        } else {
            passwordsJson.remove(username);
        }
        editor.putString(KEY_SAVED_PASSWORDS, passwordsJson.toJSONString());
        editor.apply();
    }

    /**
     * 初始化广告
     */
    public void initAd(String appKey) {
        // With a null or empty key, no listener is set and LevelPlay is not initialized.
        if (appKey == null || appKey.isEmpty()) {
            return;
        }

        BackgroundTaskScheduler.post(() -> {
            // The listener is registered before LevelPlay.init, so a reward is caught even for the
            // first ad shown.
            IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener () {
                @Override
                public void onAdAvailable(AdInfo adInfo) {
                }

                @Override
                public void onAdUnavailable() {
                }

                @Override
                public void onAdOpened(AdInfo adInfo) {
                }

                @Override
                public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                }

                @Override
                public void onAdClosed(AdInfo adInfo) {
                }

                @Override
                public void onAdRewarded(Placement placement, AdInfo adInfo) {
                    // Needs adData set by showAd: from {"data":{...}} it takes the inner object,
                    // adds os, methodName and versionName, and sends it to UnityBridge. Other
                    // callbacks do nothing.
                    JSONObject jsonObject = JSONObject.parseObject(getAdData()).getJSONObject("data");
                    jsonObject.put("os", AuthSDK.getInstance().getMobileInfo());
                    jsonObject.put("methodName", "RequestShowAdsAsync");
                    jsonObject.put("versionName", AuthSDK.getInstance().getVersionName());
                    UnityBridge.onShowAdsSucceed(jsonObject.toJSONString());
                }

                @Override
                public void onAdClicked(Placement placement, AdInfo adInfo) {
                }
            });

            // Rewarded video is requested through the legacy ad-format path that the IronSource
            // rewarded-video calls in this class use.
            List<LevelPlay.AdFormat> legacyAdFormats = Arrays.asList(LevelPlay.AdFormat.REWARDED);
            // Build the initialization configuration
            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey)
                    .withLegacyAdFormats(legacyAdFormats)
                    .build();
            // Initialize the LevelPlay SDK
            LevelPlay.init(getActivity(), initRequest, new LevelPlayInitListener() {
                @Override
                public void onInitSuccess(LevelPlayConfiguration configuration) {
                }

                @Override
                public void onInitFailed(LevelPlayInitError error) {
                }
            });
        });
    }

    /**
     * 显示广告
     */
    public void showAd(String adData) {
        // The payload is saved only when the delayed task runs, not when showAd is called.
        MainThreadHandler.postDelayed(() -> createAndLoadRewardedAd(adData), MainThreadHandler.DELAY_MILLIS);
    }

    /**
     * 加载并展示激励广告
     */
    private void createAndLoadRewardedAd(String adData) {
        setAdData(adData);
        // Any progress dialog is closed first, so it never stays over the ad or the no-ads
        // message.
        AlertDialogUtil.dismissProgressDialog();

        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            // 广告未就绪，显示提示
            AlertDialogUtil.showMessageDialog(getActivity().getString(R.string.no_ads));
        }
    }

    /**
     * 显示InAppReview弹窗
     */
    public void showReview(String language) {
        InAppReviewHelper.getInstance(getActivity()).showReviewPrompt(language);
    }

    /**
     * 获取应用ID
     * @return 应用ID
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * 获取主Activity实例
     * @return Activity实例
     */
    public Activity getActivity() {
        // Throws if init was never called, because activityRef is still null. Returns null once
        // the activity has been collected.
        return activityRef.get();
    }

    /**
     * 获取设备信息
     * @return 设备信息字符串
     */
    public String getMobileInfo() {
        return mobileInfo;
    }

    /**
     * 获取游戏对象名称
     * @return 游戏对象名称
     */
    public String getGameObject() {
        return gameObject;
    }

    /**
     * 设置游戏对象名称
     * @param gameObject 游戏对象名称
     */
    public void setGameObject(String gameObject) {
        // Writes the static field, so the value is shared by every caller.
        this.gameObject = gameObject;
    }

    /**
     * 获取广告数据
     * @return 广告数据
     */
    public String getAdData() {
        return adData;
    }

    /**
     * 设置广告数据
     * @param data 广告数据
     */
    public void setAdData(String data) {
        this.adData = data;
    }

    /**
     * 获取SharedPreferences实例
     * @return SharedPreferences实例
     */
    public SharedPreferences getSharedPreferences() { return sharedPreferences; }

    public boolean isIsGameReady() {
        return isGameReady;
    }

    public void setIsGameReady(boolean isGameReady) {
        this.isGameReady = isGameReady;
    }

    public boolean isIsLoginRegSuccess() {
        return isLoginRegSuccess;
    }

    public void setIsLoginRegSuccess(boolean isLoginRegSuccess) {
        this.isLoginRegSuccess = isLoginRegSuccess;
    }

    public void setUsername(String username) {
        AuthSDK.username = username;
    }

    public void setPassword(String password) {
        AuthSDK.password = password;
    }

    public void setRememberPassword(boolean rememberPassword) {
        AuthSDK.rememberPassword = rememberPassword;
    }
}
