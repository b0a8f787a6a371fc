package com.inhouse.adslibrary;

import android.content.Context;

/**
 * Stand-in for the in-house ad library (stubs/, not the real library): no ad ever loads, so
 * isLoaded() answers false and nothing is shown.
 */
public class Ads_init {

    public Ads_init(String applicationId, String secretKey) {
    }

    public static boolean isLoaded() {
        return false;
    }

    /** Never reached while isLoaded() is false; shows nothing. */
    public static void showInterstitialAd(Context context, String devName) {
    }

    /** Nothing is fetched. */
    public void loadInterstitialAds(String packageName) {
    }
}
