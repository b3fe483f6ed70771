/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no reachable registry serves:
 * only the members the app calls. There is no ad network here, so no ad ever loads.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
