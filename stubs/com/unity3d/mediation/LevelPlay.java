// Stand-in for LevelPlay rewarded ads (the ad service is not here): init with an app key succeeds and loads a rewarded ad
// when that format is asked for; init without a key fails.
package com.unity3d.mediation;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;

public class LevelPlay {

    public enum AdFormat {
        REWARDED
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        if (request.appKey == null || request.appKey.isEmpty()) {
            listener.onInitFailed(new LevelPlayInitError());
            return;
        }
        listener.onInitSuccess(new LevelPlayConfiguration());
        if (request.legacyAdFormats.contains(AdFormat.REWARDED)) {
            IronSource.rewardedVideoLoaded();
        }
    }
}
