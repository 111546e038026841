// Stand-in for LevelPlay rewarded ads (the ad service is not here): why an init failed.
package com.unity3d.mediation;

public class LevelPlayInitError {
}
