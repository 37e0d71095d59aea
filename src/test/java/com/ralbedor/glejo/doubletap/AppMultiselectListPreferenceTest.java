/*
 * Robolectric tests for the exclude-apps row. setUp registers three fake launcher apps. Each test
 * opens the row's dialog from the settings screen, ticks entries and presses OK, then checks what
 * ExcludeAppPreferences stores and shows and, without usage access, the prompt that follows.
 */
package com.ralbedor.glejo.doubletap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppMultiselectListPreferenceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        install("com.example.zip", "zip");
        install("com.example.maps", "Maps");
        install("com.example.mail", "Mail");
    }

    private void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Idling the looper lets the dialog opened by the click show before its list is read.
     */
    private static ListView openRow(UserSettingActivity screen) {
        UserSettingActivityTest.click(screen, ExcludeAppPreferences.KEY_EXCLUDE_APPS);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /**
     * Presses OK and returns the new dialog that this opened, or null if the app list was still
     * the latest.
     */
    private static AlertDialog confirm() {
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        apps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == apps ? null : latest;
    }

    @Test
    public void theTickedAppsAreStoredShownAndTickedAgain() {
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        ListView apps = openRow(screen);
        String[] labels = new String[apps.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.getAdapter().getItem(i).toString();
        }
        // The app under test is a launcher entry too, so four apps are listed.
        assertArrayEquals(new String[] {"Mail", "Maps", "Screen Lock Unlock", "zip"}, labels);
        // Positions 3 and 0 are zip and Mail in the sorted list.
        apps.performItemClick(null, 3, 0);
        apps.performItemClick(null, 0, 0);
        assertNull(confirm());

        // Packages are joined by ';' in list order, not click order, and the summary joins their
        // labels by ', '.
        assertEquals("com.example.mail;com.example.zip", ExcludeAppPreferences.getExcludedPackages(app));
        assertEquals("Mail, zip", ExcludeAppPreferences.getExcludedAppNames(app));
        // A fresh screen must rebuild the summary and the ticks from storage alone.
        UserSettingActivity again = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals("Mail, zip", again.findPreference(ExcludeAppPreferences.KEY_EXCLUDE_APPS).getSummary());
        ListView ticked = openRow(again);
        // Ticks are matched by package name, so positions 0 and 3 come back ticked.
        assertTrue(ticked.isItemChecked(0) && !ticked.isItemChecked(1) && !ticked.isItemChecked(2) && ticked.isItemChecked(3));
    }

    @Test
    public void withoutUsageAccessConfirmingAsksForItAndNothingTickedStoresAnEmptyList() {
        // Setting the usage-stats app op to ignored leaves the app without usage access.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        openRow(screen);
        // Confirming with nothing ticked still stores a value, the empty string rather than null,
        // before the permission prompt appears.
        AlertDialog prompt = confirm();
        assertEquals("", ExcludeAppPreferences.getExcludedPackages(app));
        assertEquals(app.getString(R.string.permission), shadowOf(prompt).getMessage().toString());

        // Clearing earlier starts makes the next started activity the one the prompt's button
        // sends.
        shadowOf(app).clearNextStartedActivities();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
