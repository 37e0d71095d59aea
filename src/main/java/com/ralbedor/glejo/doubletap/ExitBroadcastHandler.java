/*
 * Uncaught-exception handler for UpdateService: it broadcasts action com.ralbedor.glejo.doubletap
 * with extra yourvalue set to torestore, then exits with status 1.
 */
package com.ralbedor.glejo.doubletap;

import android.content.Intent;

class ExitBroadcastHandler implements Thread.UncaughtExceptionHandler {

    final UpdateService service;

    ExitBroadcastHandler(UpdateService service) {
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Intent intent = new Intent("com.ralbedor.glejo.doubletap");
        intent.putExtra("yourvalue", "torestore");
        service.sendBroadcast(intent);
        System.exit(1);
    }

}
