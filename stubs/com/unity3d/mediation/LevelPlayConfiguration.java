// Stand-in for LevelPlay rewarded ads (the ad service is not here): the configuration of a successful init.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
