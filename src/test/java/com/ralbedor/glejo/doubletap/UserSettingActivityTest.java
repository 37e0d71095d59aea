/*
 * Robolectric tests for the settings screen: what it starts, stops, stores and shows in response
 * to the first run, the toggle, preference changes, row clicks and the rating dialog. launch
 * builds the screen and clears the services it started, so each check sees only what the action
 * under test starts. Several tests write shared preferences directly and expect the screen to
 * react to the change alone, without a click.
 */
package com.ralbedor.glejo.doubletap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {

    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;
    private DevicePolicyManager devicePolicy;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        devicePolicy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, MyAdminReceiver.class);
    }

    private UserSettingActivity launch() {
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // Services started while the screen was built are cleared so they are not mistaken for the
        // action's.
        shadowApp.clearStartedServices();
        return screen;
    }

    /** Clicks a row of the settings list, as a finger does. */
    static void click(UserSettingActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // performItemClick at the row's position does what a tap does; a key not in the
                // list clicks nothing.
                list.performItemClick(null, i, 0);
            }
        }
    }

    private String nextStartedService() {
        return shadowApp.getNextStartedService().getComponent().getClassName();
    }

    private String nextStoppedService() {
        return shadowApp.getNextStoppedService().getComponent().getClassName();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void theFirstRunWarnsOfMissingSensorsAndAsksForTheAdminOnce() {
        UserSettingActivity screen = launch();
        // With no sensors added to the shadow sensor manager, both missing-sensor warnings show,
        // proximity first.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("Proximity sensor", title((AlertDialog) ShadowDialog.getShownDialogs().get(0)));
        assertEquals("Light sensor/ Sensore di Luce", title((AlertDialog) ShadowDialog.getShownDialogs().get(1)));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The first run stores 1 as the pass count and leaves the toggle off.
        assertEquals("1", prefs.getString("prefUpdateFrequency", null));
        assertFalse(prefs.getBoolean("ImageButton", true));

        // The dialog count stays at 2 and no admin request follows, so the first-run steps happen
        // once.
        UserSettingActivity again = launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void theToggleStartsAndStopsTheService() {
        UserSettingActivity screen = launch();
        // One click stores ImageButton as true, swaps the drawable to stop, starts the service and
        // shows a toast; the second click undoes each of these.
        screen.toggleButton.performClick();
        assertTrue(prefs.getBoolean("ImageButton", false));
        assertEquals(R.drawable.stop, shadowOf(screen.toggleButton.getBackground()).getCreatedFromResId());
        assertEquals(UpdateService.class.getName(), nextStartedService());
        assertEquals("Screen Lock Unlock Started", ShadowToast.getTextOfLatestToast());

        screen.toggleButton.performClick();
        assertFalse(prefs.getBoolean("ImageButton", true));
        assertEquals(R.drawable.start, shadowOf(screen.toggleButton.getBackground()).getCreatedFromResId());
        assertEquals(UpdateService.class.getName(), nextStoppedService());
        assertEquals("Screen Lock Unlock Stopped", ShadowToast.getTextOfLatestToast());

        // A new screen takes its drawable from the stored toggle value.
        UserSettingActivity stopped = launch();
        assertEquals(R.drawable.start, shadowOf(stopped.toggleButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void eachServiceSettingStartsOrStopsTheService() {
        launch();
        // Writing each key is enough for the screen to stop the service or start it again.
        prefs.edit().putBoolean("stopService", true).commit();
        assertEquals(UpdateService.class.getName(), nextStoppedService());
        prefs.edit().putBoolean("stopService", false).commit();
        assertEquals(UpdateService.class.getName(), nextStartedService());
        prefs.edit().putString("prefUpdateFrequency", "3").commit();
        assertEquals(UpdateService.class.getName(), nextStartedService());
        prefs.edit().putInt("seekBar", 40).commit();
        assertEquals(UpdateService.class.getName(), nextStartedService());
    }

    @Test
    public void theAdminBoxAsksForOrRemovesTheDeviceAdmin() {
        ActivityController<UserSettingActivity> controller = Robolectric.buildActivity(UserSettingActivity.class).setup();
        UserSettingActivity screen = controller.get();
        // Drains the first-run admin request, so the next one must come from ticking the box.
        shadowOf(screen).getNextStartedActivityForResult();
        prefs.edit().putBoolean("admin", true).commit();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // The box is unticked again while the admin is not yet active.
        assertFalse(prefs.getBoolean("admin", true));

        shadowOf(devicePolicy).setActiveAdmin(admin);
        // Pause and resume make the screen see the now-active admin and tick the box.
        controller.pause().resume();
        assertTrue(prefs.getBoolean("admin", false));
        assertTrue(((CheckBoxPreference) screen.findPreference("admin")).isChecked());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Unticking while the admin is active removes it.
        prefs.edit().putBoolean("admin", false).commit();
        assertFalse(devicePolicy.isAdminActive(admin));
    }

    @Test
    public void theLanguageRowSwitchesBetweenEnglishAndItalian() {
        UserSettingActivity screen = launch();
        // Value 2 picks Italian; the screen finishes and sends the restart intent used below.
        prefs.edit().putString("language", "2").commit();
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        UserSettingActivity italian = Robolectric.buildActivity(UserSettingActivity.class, restart).setup().get();
        assertEquals("Conteggio", italian.findPreference("count").getTitle());

        // Value 1 switches back to English on the next screen.
        prefs.edit().putString("language", "1").commit();
        UserSettingActivity english = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals("Count", english.findPreference("count").getTitle());
    }

    @Test
    public void theCountAboutAndUninstallRowsOpenTheirScreens() {
        UserSettingActivity screen = launch();
        // Drains the first-run admin request so the next started activity comes from a row click.
        shadowOf(screen).getNextStartedActivityForResult();
        click(screen, "count");
        assertEquals(Count.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen, "aboutMe");
        assertEquals(About.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With the admin active, the uninstall row removes it before asking to delete the package.
        shadowOf(devicePolicy).setActiveAdmin(admin);
        click(screen, "uninstall");
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.ralbedor.glejo.doubletap", uninstall.getDataString());
        assertFalse(devicePolicy.isAdminActive(admin));
    }

    /**
     * Backdates the first launch by four days, past the three-day wait, then expects exactly one
     * new dialog from the launch.
     */
    private AlertDialog rateDialogAfterThreeDays() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Screen Lock Unlock", title(dialog));
        return dialog;
    }

    @Test
    public void theRateDialogComesOnlyAfterThreeDaysUntilDeclined() {
        // Without the backdated date, the latest dialog is still the light warning, so no rating
        // dialog appeared.
        launch();
        assertEquals("Light sensor/ Sensore di Luce", title(ShadowAlertDialog.getLatestAlertDialog()));

        // After the neutral button the dialog returns on the next backdated launch; after the
        // negative button it must not.
        rateDialogAfterThreeDays().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        rateDialogAfterThreeDays().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stored date is still four days back, so no new dialog means the decline was
        // remembered.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateNowOpensTheStorePageAndEndsTheDialog() {
        launch();
        AlertDialog dialog = rateDialogAfterThreeDays();
        // Clearing earlier starts makes the next started activity the store page the button opens.
        shadowApp.clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralbedor.glejo.doubletap", store.getDataString());
        // RateNowListener's commit must land in the apprater file, which the rating check reads.
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }
}
