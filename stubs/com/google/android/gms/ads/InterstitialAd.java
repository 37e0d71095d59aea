// Stand-in for the ad network's full-screen ad: the ad network is not part of this build and is
// not rebuilt. It loads when asked; shown, it displays nothing and reports the ad closed at once.
package com.google.android.gms.ads;

public class InterstitialAd {

    private final AdListener listener;
    private boolean loaded;

    public InterstitialAd(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loaded at once here; the real ad loads asynchronously and may fail.
     */
    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onAdClosed();
    }
}
