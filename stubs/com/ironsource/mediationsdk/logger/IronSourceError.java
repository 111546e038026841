// Stand-in for LevelPlay rewarded ads (the ad service is not here): why an ad failed.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
