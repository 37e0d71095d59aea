package com.ralbedor.glejo.doubletap;

import com.google.android.gms.ads.a_2;

class ServiceAdListener extends a_2 {

    final UpdateService service;

    ServiceAdListener(UpdateService service) {
        this.service = service;
    }

    /**
     * Requests a new ad when the network is available.
     */
    @Override
    public void c() {
        if (this.service.isNetworkAvailable()) {
            this.service.requestAd();
        }
    }
}
