// Stand-in for LevelPlay rewarded ads (the ad service is not here): the placement an ad was rewarded in.
package com.ironsource.mediationsdk.model;

public class Placement {
}
