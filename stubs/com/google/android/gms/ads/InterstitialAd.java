// Stand-in for the Mobile Ads SDK's interstitial, which no registry here serves. There is no ad
// server: loadAd makes the ad loaded, and show() logs that it shows and leaves it unloaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Marks the ad loaded at once; the SDK loads it asynchronously.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d("InterstitialAd", "The interstitial shows.");
        loaded = false;
    }
}
