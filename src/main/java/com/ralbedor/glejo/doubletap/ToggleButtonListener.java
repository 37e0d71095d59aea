/*
 * Starts or stops UpdateService from the settings screen's image button, using the stored
 * ImageButton flag as the state: when false, a click shows the stop icon, stores true, starts the
 * service and shows a toast; when true, it does the reverse.
 */
package com.ralbedor.glejo.doubletap;

import android.view.View;
import android.widget.Toast;

class ToggleButtonListener implements View.OnClickListener {
    final UserSettingActivity activity;

    ToggleButtonListener(UserSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.prefs.getBoolean("ImageButton", false)) {
            activity.toggleButton.setBackgroundResource(R.drawable.stop);
            activity.prefsEditor = activity.prefs.edit();
            activity.prefsEditor.putBoolean("ImageButton", true);
            activity.prefsEditor.commit();
            activity.startUpdateService();
            Toast.makeText(activity.getApplicationContext(), "Screen Lock Unlock Started", Toast.LENGTH_SHORT).show();
        } else {
            // The icon shows what the next click will do: start while stopped, stop while running.
            activity.toggleButton.setBackgroundResource(R.drawable.start);
            activity.prefsEditor = activity.prefs.edit();
            activity.prefsEditor.putBoolean("ImageButton", false);
            activity.prefsEditor.commit();
            activity.stopUpdateService();
            Toast.makeText(activity.getApplicationContext(), "Screen Lock Unlock Stopped", Toast.LENGTH_SHORT).show();
        }

    }
}
