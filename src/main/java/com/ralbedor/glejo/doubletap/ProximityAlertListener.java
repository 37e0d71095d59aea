/*
 * Closes the missing-proximity-sensor warning from UserSettingActivity when its OK button is
 * pressed; no other action follows.
 */
package com.ralbedor.glejo.doubletap;

import android.content.DialogInterface;

class ProximityAlertListener implements DialogInterface.OnClickListener {
    final UserSettingActivity activity;

    ProximityAlertListener(UserSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

    }
}
