/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no reachable registry serves:
 * only the members the app calls. There is no ad network here, so no ad ever loads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
