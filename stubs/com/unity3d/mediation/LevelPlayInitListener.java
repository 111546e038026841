// Stand-in for LevelPlay rewarded ads (the ad service is not here): told how an init ended.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess(LevelPlayConfiguration configuration);

    void onInitFailed(LevelPlayInitError error);
}
