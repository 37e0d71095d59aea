package com.ralbedor.glejo.doubletap;

import com.google.android.gms.ads.AdListener;

class ServiceAdListener extends AdListener {

    final UpdateService service;

    ServiceAdListener(UpdateService service) {
        this.service = service;
    }

    /**
     * Requests a new ad when the network is available.
     */
    @Override
    public void onAdClosed() {
        if (this.service.isNetworkAvailable()) {
            this.service.requestAd();
        }
    }
}
