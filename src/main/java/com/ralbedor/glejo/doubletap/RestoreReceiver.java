/*
 * Restarts UpdateService when a received broadcast carries the extra yourvalue set to torestore.
 */
package com.ralbedor.glejo.doubletap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts UpdateService again after ExitBroadcastHandler reports that it crashed.
 */
public class RestoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means an intent without the extra gives null and starts
        // nothing.
        if ("torestore".equals(intent.getStringExtra("yourvalue"))) {
            context.startService(new Intent(context, UpdateService.class));
        }
    }
}
