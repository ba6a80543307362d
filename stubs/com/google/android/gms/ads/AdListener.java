// Stand-in for the Google Mobile Ads SDK, which cannot be had here: ad event callbacks.
package com.google.android.gms.ads;

public class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
