package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (stubs/, not the real ad SDK): it carries nothing and is
 * sent nowhere.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
