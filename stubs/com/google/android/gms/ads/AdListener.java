// Stand-in for the ad network's ad listener: the ad network is not part of this build and is not
// rebuilt. InterstitialAd calls onAdClosed() when a shown ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
