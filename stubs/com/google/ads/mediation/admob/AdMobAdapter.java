// Stand-in for the Mobile Ads SDK's AdMob adapter, which no registry here serves: the app names
// the class only to key its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
