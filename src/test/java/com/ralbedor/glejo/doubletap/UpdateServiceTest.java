/*
 * Robolectric tests that drive UpdateService with fake sensor events. setUp adds a proximity
 * sensor with range 5 and a light sensor, makes the admin active, turns the screen on, clears the
 * static gesture state and enables the service with two passes. Each test starts the service,
 * sends passes of 0 then 5, and reads the result from the keyguard, the latest wake lock or the
 * stored counts.
 */
package com.ralbedor.glejo.doubletap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private SensorManager sensorManager;
    private Sensor proximity;
    private Sensor light;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(proximity);
        shadowOf(sensorManager).addSensor(light);
        admin = new ComponentName(app, MyAdminReceiver.class);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        screenOn(true);
        // The service keeps its gesture state in static fields, which outlive a test.
        UpdateService.justLocked = false;
        UpdateService.ringing = false;
        UpdateService.offHook = false;
        // The reset tasks run on throwaway instances only to clear the static counters and flags
        // an earlier test left behind.
        new ResetLockGestureTask(new UpdateService()).run();
        new ResetUnlockGestureTask(new UpdateService()).run();
        prefs.edit().putBoolean("ImageButton", true).putString("prefUpdateFrequency", "2").commit();
    }

    /** Starts the service with the intent that the settings screen's toggle sends. */
    private ServiceController<UpdateService> start() {
        // create then one startCommand, so onStartCommand reads the preferences written before
        // this call.
        return Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
    }

    private void proximity(float value) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {value}).build());
    }

    private void light(float value) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {value}).build());
    }

    private void pass() {
        proximity(0);
        proximity(5);
    }

    private void screenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * A held latest wake lock stands for a wake; wake acquires one with a 3000 ms timeout.
     */
    private boolean woken() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    @Test
    public void twoPassesLockTheScreenOnceAndOneDoesNot() {
        start();
        pass();
        // One pass of two leaves the gesture open; the second locks and the tap count is back at
        // 0.
        assertFalse(locked());
        pass();
        assertTrue(locked());
        assertEquals(1, prefs.getInt("lockCount", 0));
        assertEquals(0, UpdateService.lockTapCount);
    }

    @Test
    public void withTheScreenOffTwoPassesWakeItAndTheCountScreenShowsTheCounts() {
        start();
        screenOn(false);
        pass();
        assertFalse(woken());
        pass();
        assertTrue(woken());
        assertFalse(locked());

        Count count = Robolectric.buildActivity(Count.class).setup().get();
        TextView text = (TextView) ((ViewGroup) count.findViewById(android.R.id.content)).getChildAt(0);
        // Only a wake happened, so lockCount is still 0 and unlockCount is 1.
        assertEquals("Screen locked: 0 times\nScreen woken: 1 times", text.getText().toString());
    }

    @Test
    public void anUnfinishedGestureIsForgottenAfterItsWindow() {
        start();
        pass();
        // Idling 3 seconds lets the 2-second reset run, so the next pass starts a new gesture at
        // count 1 and nothing locks.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pass();
        assertFalse(locked());
    }

    @Test
    public void nothingLocksWhileACallRingsOrIsOffHook() {
        start();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes reach the listener through the main looper, hence the idle before
        // each pair of passes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        pass();
        pass();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        pass();
        pass();
        assertFalse(locked());
        // Once the call is idle, the same two passes lock.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        pass();
        pass();
        assertTrue(locked());
    }

    @Test
    public void nothingLocksWithoutTheDeviceAdmin() {
        ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
        start();
        pass();
        pass();
        assertFalse(locked());
    }

    @Test
    public void nothingLocksWhileAnExcludedAppIsInTheForeground() {
        prefs.edit().putString(ExcludeAppPreferences.KEY_EXCLUDE_APPS, "com.example.maps;com.example.music").commit();
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Of the two events, the later one is music, which is excluded, so the lock is skipped;
        // the mail event added after it lets the next gesture lock.
        shadowOf(usageStats).addEvent("com.example.mail", now - 3000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usageStats).addEvent("com.example.music", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        start();
        pass();
        pass();
        assertFalse(locked());

        shadowOf(usageStats).addEvent("com.example.mail", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        pass();
        pass();
        assertTrue(locked());
    }

    @Test
    public void theHandLeavingAfterALockDoesNotWakeTheScreen() {
        // With one pass per gesture, the pass just after the lock would at once count as a wake if
        // it were not ignored.
        prefs.edit().putString("prefUpdateFrequency", "1").commit();
        start();
        pass();
        assertTrue(locked());
        screenOn(false);
        // Within a second of the lock, justLocked drops this pass, so the screen stays off.
        pass();
        assertFalse(woken());
        // Once that second passes the flag is cleared, and a pass wakes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pass();
        assertTrue(woken());
    }

    @Test
    public void withALightThresholdOnlyAPassThatDarkensTheSensorCounts() {
        // Threshold 50: within a gesture, the light must fall by at least half of its highest
        // reading.
        prefs.edit().putInt("seekBar", 50).commit();
        start();
        pass();
        // The first pass opened sampling. 100 then 80 is a 20% drop, so the second pass ends the
        // gesture without locking.
        light(100);
        light(80);
        pass();
        assertFalse(locked());

        // Here 100 then 30, a 70% drop, falls inside the first pass, so the next pass locks.
        proximity(0);
        light(100);
        light(30);
        proximity(5);
        pass();
        assertTrue(locked());
    }

    @Test
    public void aStartStopsTheServiceWhenTheToggleIsOffOrItIsPaused() {
        prefs.edit().putBoolean("ImageButton", false).commit();
        // isStoppedBySelf records the stopSelf call that onStartCommand makes when the toggle is
        // off or the pause flag is set.
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        prefs.edit().putBoolean("ImageButton", true).putBoolean("stopService", true).commit();
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        prefs.edit().putBoolean("stopService", false).commit();
        UpdateService running = start().get();
        assertFalse(shadowOf(running).isStoppedBySelf());
        // A running service must have registered for proximity events.
        assertTrue(shadowOf(sensorManager).hasListener(running, proximity));
    }

    @Test
    public void theCrashBroadcastStartsTheServiceAgain() {
        // RestoreReceiver checks only the extra, not this action.
        Intent restore = new Intent("com.ralbedor.glejo.doubletap");
        restore.putExtra("yourvalue", "torestore");
        app.sendBroadcast(restore);
        ShadowLooper.idleMainLooper();
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
