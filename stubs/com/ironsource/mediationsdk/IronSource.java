// Stand-in for LevelPlay rewarded ads (the ad service is not here): a rewarded ad becomes available once LevelPlay.init loads it;
// showing an available ad opens it, rewards it and closes it, and showing none fails.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class IronSource {
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static boolean rewardedVideoAvailable;

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        if (rewardedVideoListener == null) {
            return;
        }
        if (!rewardedVideoAvailable) {
            rewardedVideoListener.onAdShowFailed(new IronSourceError(), null);
            return;
        }
        AdInfo adInfo = new AdInfo();
        rewardedVideoListener.onAdOpened(adInfo);
        rewardedVideoListener.onAdRewarded(new Placement(), adInfo);
        rewardedVideoListener.onAdClosed(adInfo);
    }

    /** Called by LevelPlay.init when it has loaded a rewarded ad. */
    public static void rewardedVideoLoaded() {
        rewardedVideoAvailable = true;
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onAdAvailable(new AdInfo());
        }
    }
}
