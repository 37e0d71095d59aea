/*
 * Settings screen that drives setup and reacts to preference changes. onCreate loads the
 * preference XML and layout, routes clicks to onPreferenceClick, aligns the start/stop button and
 * UpdateService with the stored ImageButton flag, warns once about missing sensors, replaces a
 * zero update frequency, asks once for device admin and counts a launch for the rate prompt.
 * onResume re-registers the change listener, re-syncs the admin checkbox with the real admin state
 * and refreshes the static usage-access flag, while onPause unregisters it and starts the service.
 * onSharedPreferenceChanged restarts or stops the service, requests or drops admin, or switches
 * language and recreates the activity.
 */
package com.ralbedor.glejo.doubletap;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.Locale;

public class UserSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, SeekBar.OnSeekBarChangeListener {

    public static int defaultMode = 1;
    /**
     * Starts at 1 and is written as 2 by uninstallApp after admin is removed and as 3 when the
     * admin checkbox triggers an admin request.
     */
    public static int adminRequestState = 1;
    /**
     * Static so hasUsagePermission, and through it SelectionConfirmListener, sees the value across
     * instances; checkUsagePermission assigns it only on Lollipop and later, otherwise it keeps
     * its prior value, false by default.
     */
    public static boolean usageStatsGranted;
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * Last progress reported by onProgressChanged; it is saved only when the user lets go of the
     * bar.
     */
    int seekBarProgress;
    ImageButton toggleButton;
    DevicePolicyManager devicePolicy;
    ComponentName adminComponent;
    Preference updatePreference;
    Preference seekBarPreference;
    Preference uninstallPreference;
    Preference languagePreference;
    Preference countPreference;
    Preference aboutPreference;
    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;
    /**
     * Default shared preferences, assigned in onCreate; any method reading it must run after that.
     */
    SharedPreferences prefs;
    /**
     * Replaced by a fresh editor before each write, including by ToggleButtonListener, and each
     * write commits, so it carries no pending changes between calls.
     */
    SharedPreferences.Editor prefsEditor;
    private Locale locale;

    public UserSettingActivity() {
    }

    /**
     * Asks DevicePolicyManager on every call instead of reading the stored admin preference;
     * devicePolicy and adminComponent come from onCreate.
     */
    public boolean isAdminActive() {
        return this.devicePolicy.isAdminActive(this.adminComponent);
    }

    /**
     * Returns the static flag last set by checkUsagePermission, possibly by an earlier instance of
     * this activity.
     */
    public boolean hasUsagePermission() {
        return usageStatsGranted;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving on release instead of in onProgressChanged writes once per drag, under the key
        // seekBarProgress.
        prefsEditor = this.prefs.edit();
        prefsEditor.putInt("seekBarProgress", this.seekBarProgress).commit();
        Log.d("ValoreSeekBar", "" + this.seekBarProgress);
    }

    public void refreshAdminCheckbox() {
        // A missing admin key reads as true here; this method only ever checks the box, and
        // callers uncheck it themselves.
        if (prefs.getBoolean("admin", true)) {
            Log.d("CheckBoxAdmin", "CheckBoxAdmin");
            // The admin preference must be declared as a CheckBoxPreference in the settings XML,
            // or this cast fails.
            CheckBoxPreference checkbox = (CheckBoxPreference) this.findPreference("admin");
            Log.d("Check", " " + checkbox);
            checkbox.setChecked(true);
        }
    }

    public void checkUsagePermission() {
        // Usage access is only checked on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT and MODE_IGNORED both leave the
            // flag false.
            int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), getPackageName());

            usageStatsGranted = (mode == AppOpsManager.MODE_ALLOWED);
            Log.d("HasPermission", "" + usageStatsGranted);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else so a crash later in setup relaunches this activity with
        // the stack trace in its extras.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, UserSettingActivity.class));

        // The preferences must be inflated before the findPreference calls below, and every key
        // looked up there must exist, since the results are used without null checks.
        this.addPreferencesFromResource(R.xml.settings);
        this.setContentView(R.layout.activity_main);
        devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdminReceiver.class);
        updatePreference = findPreference("prefUpdateFrequency");
        seekBarPreference = findPreference("seekBar");
        uninstallPreference = findPreference("uninstall");
        languagePreference = findPreference("language");
        aboutPreference = findPreference("aboutMe");
        countPreference = findPreference("count");
        updatePreference.getOnPreferenceChangeListener();
        // Each click-enabled preference routes to onPreferenceClick, which tells them apart by
        // reference.
        updatePreference.setOnPreferenceClickListener(this);
        languagePreference.getOnPreferenceChangeListener();
        countPreference.getOnPreferenceChangeListener();
        countPreference.setOnPreferenceClickListener(this);
        aboutPreference.getOnPreferenceChangeListener();
        aboutPreference.setOnPreferenceClickListener(this);
        uninstallPreference.getOnPreferenceChangeListener();
        uninstallPreference.setOnPreferenceClickListener(this);
        seekBarPreference.getOnPreferenceChangeListener();
        seekBarPreference.setOnPreferenceClickListener(this);
        languagePreference.setOnPreferenceClickListener(this);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.toggleButton = findViewById(R.id.imageButton);
        // A device without the sensor gets null here, which the first-run block below turns into a
        // warning dialog.
        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        Log.d("TAG", "mSensorManager");
        Log.d("FirstTimeImageButton", "" + prefs.contains("FirstTimeImageButton"));
        // On the very first launch the button state is stored as stopped before the checks below
        // read it.
        if (!prefs.contains("FirstTimeImageButton")) {
            Log.d("FirstTimeImageButton", "FirstTimeImageButton");
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("FirstTimeImageButton", true);
            prefsEditor.putBoolean("ImageButton", false);
            prefsEditor.commit();
            this.toggleButton.setImageResource(R.drawable.start);
        }

        // Both checks read the same flag, which exists by now: false shows the start icon and
        // stops the service, true shows the stop icon and starts it, so each create leaves the
        // service matching the stored state.
        if (!prefs.getBoolean("ImageButton", false)) {
            Log.d("StartImageButton", "StartImageButton");
            this.toggleButton.setBackgroundResource(R.drawable.start);
            this.stopUpdateService();

        }

        if (prefs.getBoolean("ImageButton", true)) {
            Log.d("StopImageButton", "StopImageButton");
            this.toggleButton.setBackgroundResource(R.drawable.stop);
            this.startUpdateService();
        }

        this.toggleButton.setOnClickListener(new ToggleButtonListener(this));
        // FirstTime is committed before the dialogs are shown, so the sensor warnings appear on
        // one launch only, even if the user leaves without answering.
        if (!prefs.contains("FirstTime")) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("FirstTime", true);
            prefsEditor.commit();
            if (this.proximitySensor == null) {
                Log.d("Sensor", "sensor");
                alertBuilder = new AlertDialog.Builder(this)
                        .setTitle("Proximity sensor")
                        .setMessage("You don't have the proximity sensor, Uninstall / Non hai il sensore di prossimit\u00e0, Disinstalla")
                        .setCancelable(false)
                        .setNeutralButton("OK", new ProximityAlertListener(this));
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }

            if (this.lightSensor == null) {
                alertBuilder = new AlertDialog.Builder(this)
                        .setTitle("Light sensor/ Sensore di Luce")
                        .setMessage("You don't have the light sensor/Non hai il sensore di luminosit\u00e0")
                        .setCancelable(false)
                        .setNeutralButton("OK", new LightAlertListener(this));
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }

        // A missing key reads as "0" in the check below, so a missing, zero or empty frequency is
        // replaced by "1" and committed.
        Log.d("s", "" + prefs.getString("prefUpdateFrequency", "0"));
        /**impostazione valore default su più di 0 piuttosto che su 0
         */
        if (prefs.getString("prefUpdateFrequency", "0").equals("0") || prefs.getString("prefUpdateFrequency", "0").isEmpty() || prefs.getString("prefUpdateFrequency", "0").equals("")) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("prefUpdateFrequency", "1");
            prefsEditor.commit();
            updatePreference.setDefaultValue("1");
            Log.d("DefaultLockUnlock", "" + prefs.getString("prefUpdateFrequency", "0"));
        }
        // FirstTimeAdmin limits this automatic admin request to the first launch; later requests
        // come from the admin checkbox.
        if (!prefs.contains("FirstTimeAdmin")) {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("FirstTimeAdmin", true);
            prefsEditor.commit();
            if (!isAdminActive()) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable to Lock the screen/ Attivare per Bloccare lo schermo");
                // The system screen answers asynchronously; onResume re-reads the real admin state
                // when this activity returns to the front.
                startActivityForResult(intent, 15);
                Log.d("admin", "admin");
            }
        }

        //rateme
        AppRater.showRateIfDue(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering keeps preference writes from reaching a screen that is not in the
        // foreground; the start request after it is sent on every pause, whatever the ImageButton
        // flag says.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        Intent intent = new Intent(this, UpdateService.class);
        this.startService(intent);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Preferences are matched by reference against the fields set in onCreate; returning false
        // leaves further click handling, such as opening a list dialog, to the framework.
        if (preference == countPreference) {
            startActivity(new Intent(getApplicationContext(), Count.class));
        }

        if (preference == uninstallPreference) {
            // uninstallApp does not read its View parameter, so null is passed.
            uninstallApp(null);
        }

        if (preference == aboutPreference) {
            startActivity(new Intent(getApplicationContext(), About.class));
        }

        if (preference == languagePreference) {
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        Log.d("onResume", "onResume");
        // Syncs the stored "admin" flag with the real admin state on every resume, since the user
        // can revoke admin outside the app.
        if (isAdminActive()) {
            Log.d("AdminIsActive", "AdminIsActive");
            // Writing the admin key here triggers onSharedPreferenceChanged, registered just
            // above, whenever the stored value actually changes.
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("admin", true);
            prefsEditor.commit();
            refreshAdminCheckbox();
        } else {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("admin", false);
            prefsEditor.commit();
            ((CheckBoxPreference) this.findPreference("admin")).setChecked(false);
        }
        // Re-checking on every resume lets a grant made in the system usage-access screen take
        // effect as soon as the user comes back.
        this.checkUsagePermission();
    }

    @Override
    protected void onStop() {
        Log.d("onStop", "onStop");
        super.onStop();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.seekBarProgress = progress;
    }

    public void uninstallApp(View view) {
        // Active device admin has to be removed first, because Android will not uninstall a
        // package that is an active device admin.
        if (isAdminActive()) {
            devicePolicy.removeActiveAdmin(adminComponent);
            prefsEditor = this.prefs.edit();
            prefsEditor.putBoolean("admin", false);
            prefsEditor.commit();
            CheckBoxPreference checkbox = (CheckBoxPreference) this.findPreference("admin");
            checkbox.setChecked(false);
            adminRequestState = 2;
        }
        prefs.edit().commit();
        // The package URI is fixed, so it must match this app's application id for the uninstall
        // screen to target it.
        Uri packageUri = Uri.parse("package:com.ralbedor.glejo.doubletap");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(uninstallIntent);
    }

    public void startUpdateService() {
        // startService on a running service creates no second instance; it delivers another start
        // command to the existing one.
        Intent intent = new Intent(this, UpdateService.class);
        this.startService(intent);
    }

    public void stopUpdateService() {
        Intent intent = new Intent(this, UpdateService.class);
        this.stopService(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("SharedPreference", " " + sharedPreferences + " " + key);

        switch (key) {
            case "stopService":
                // Both checks read the same stored value: true stops the service and false starts
                // it.
                if (prefs.getBoolean("stopService", true)) {
                    Log.d("stopService", "stop");
                    this.stopUpdateService();
                }
                if (!prefs.getBoolean("stopService", false)) {
                    this.startUpdateService();
                }
                break;

            case "prefUpdateFrequency":
                this.startUpdateService();
                break;

            case "seekBar":
                Log.d("seekbar", "" + prefs.getInt("seekBar", 0));
                this.startUpdateService();
                break;
            case "admin":

                // Unticking the box removes device admin right away.
                if (!prefs.getBoolean("admin", false)) {
                    devicePolicy.removeActiveAdmin(adminComponent);
                    Log.d("adminRemoved", "adminRemoved");

                }

                // Ticking the box while admin is inactive opens the system admin request under
                // request code 15, the same code onCreate uses.
                if (prefs.getBoolean("admin", true) && !isAdminActive()) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable to Lock the screen/ Attivare per Bloccare lo schermo");
                    startActivityForResult(intent, 15);
                    adminRequestState = 3;

                    // This check runs right after launching the request, before the user has
                    // answered; onResume re-syncs the flag and checkbox once the system screen
                    // closes.
                    if (isAdminActive()) {
                        Log.d("AdminIsActive", "AdminIsActive");
                        prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("admin", true);
                        prefsEditor.commit();
                        refreshAdminCheckbox();
                    } else {
                        // Writing admin here re-enters this method with key admin whenever the
                        // stored value changes.
                        prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("admin", false);
                        prefsEditor.commit();
                    }
                    Log.d("adminRequest", "adminRequest");
                }
                break;

            case "language":
                // Value "1" selects English and "2" Italian; each choice stores the code through
                // LocaleHelper and then recreates the activity through changeLanguage.
                if (prefs.getString("language", "1").equals("1")) {
                    LocaleHelper.setLanguage(this, "en");
                    changeLanguage("en");
                    Log.d("scelto inglese", "inglese");
                }
                if (prefs.getString("language", "2").equals("2")) {
                    LocaleHelper.setLanguage(this, "it");
                    changeLanguage("it");
                    Log.d("scelto italiano", "italiano");
                }

                break;


        }
        Log.d("SharedPreferenceChanged", " passato: " + key);
    }


    /**
     * Applies the locale to this activity's resources, then starts a fresh instance and finishes
     * this one, since views already built would otherwise keep strings in the old language.
     */
    public void changeLanguage(String locale){

        Log.d("Locale", "Locale");

        this.locale = new Locale(locale);
        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = this.locale;
        res.updateConfiguration(conf, dm);
        startActivity(new Intent(this, UserSettingActivity.class));
        finish();
    }
}
