// Stand-in for LevelPlay rewarded ads (the ad service is not here): the ad an event is about.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
