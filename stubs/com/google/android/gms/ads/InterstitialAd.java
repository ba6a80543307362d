// Stand-in for the Google Mobile Ads SDK, which cannot be had here: no ad server is reachable,
// so an interstitial never loads and is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Stored but never called, while the SDK would report the failed load to it.
     */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Nothing can be fetched, so the ad stays not loaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
