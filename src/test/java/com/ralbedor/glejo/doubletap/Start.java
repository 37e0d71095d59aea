/*
 * Prints what the settings screen shows instead of asserting anything. It takes the launch intent
 * for the package, builds that activity under Robolectric, and prints the title, whether the
 * toggle reads Stop or Start, each row with its summary, and the title of any dialog still
 * showing.
 */
package com.ralbedor.glejo.doubletap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does and prints what the settings screen shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by name, so the printout follows whatever activity the launch intent
        // names. The cast to UserSettingActivity fails if that is another class.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        UserSettingActivity screen = (UserSettingActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("== " + screen.getTitle());
        // The toggle's state is read from the drawable resource its background came from: stop
        // means the service is on.
        int stop = shadowOf(screen.toggleButton.getBackground()).getCreatedFromResId();
        System.out.println("[" + (stop == R.drawable.stop ? "Stop" : "Start") + "]");
        PreferenceScreen rows = screen.getPreferenceScreen();
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            Preference row = rows.getPreference(i);
            // Rows with an empty summary print only their title.
            System.out.println("- " + row.getTitle() + (TextUtils.isEmpty(row.getSummary()) ? "" : ": " + row.getSummary()));
        }
        // Only the latest dialog is reported, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top: " + shadowOf(dialog).getTitle());
        }
    }
}
