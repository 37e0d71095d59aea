/*
 * Closes the missing-light-sensor warning from UserSettingActivity when its OK button is pressed;
 * no other action follows.
 */
package com.ralbedor.glejo.doubletap;

import android.content.DialogInterface;

class LightAlertListener implements DialogInterface.OnClickListener {
    final UserSettingActivity activity;

    LightAlertListener(UserSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
