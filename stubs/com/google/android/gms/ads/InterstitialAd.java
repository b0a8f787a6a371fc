package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ad (stubs/, not the real ad SDK): no ad ever loads,
 * so isLoaded() answers false and show() has nothing to show.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** No ad unit is asked for. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Nothing is fetched: the request is dropped. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // The Mobile Ads SDK's InterstitialAd reports true once loadAd has fetched an ad; this one
        // stays false whatever is loaded.
        return false;
    }

    /** Never reached while isLoaded() is false; shows nothing. */
    public void show() {
    }
}
