/*
 * Turns passes of a hand over the proximity sensor into screen locks and wakes. onStartCommand
 * reads the settings and registers for proximity events, and for light events when that sensor
 * exists. onSensorChanged counts near-then-far passes. The first near reading of a gesture opens
 * light sampling and posts a 2-second reset. When the count reaches the configured number,
 * endGesture locks through the device admin if the screen is interactive, or wakes it with a wake
 * lock if not, provided the light test passes. Gesture and call state sit in static fields, so
 * every instance, including those used by the call listener, shares them.
 */
package com.ralbedor.glejo.doubletap;

import android.app.AlarmManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;

/**
 * While it runs, passes of a hand over the proximity sensor lock the screen when it is on and
 * wake it when it is off. A pass is the sensor going near and then far.
 */
public class UpdateService extends Service implements SensorEventListener {

    /**
     * Set for about a second after a lock, so the hand leaving the sensor does not wake the screen.
     */
    static boolean justLocked;
    /**
     * Set by a near reading during a lock gesture. The next far reading clears it and counts one
     * pass, so far readings alone count nothing; waitingFarUnlock does the same for wakes.
     */
    static boolean waitingFarLock;
    static boolean waitingFarUnlock;
    /**
     * Set once the light has dropped by the threshold during the gesture under way.
     */
    static boolean triggered;
    /**
     * Light readings change minLight and maxLight only while this is false, which startGesture
     * sets at the first near reading of a gesture.
     */
    static boolean notSampling = true;
    /**
     * The first sampled reading replaces both extremes when it lies between 0 and 100000.
     */
    static float maxLight = 0;
    static float minLight = 100000;
    /**
     * Passes counted so far in the current lock or wake gesture, compared with passes.
     */
    static int lockTapCount;
    static int unlockTapCount;
    /**
     * Static, because CallStateListener sets them on an instance of its own.
     */
    static boolean ringing;
    static boolean offHook;
    static boolean idle;
    /**
     * True once a lock gesture has started, so later near readings in it do not post another reset
     * timer.
     */
    boolean lockPending;
    boolean unlockPending;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Sensor lightSensor;
    private PowerManager powerManager;
    private DevicePolicyManager devicePolicy;
    private TelephonyManager telephonyManager;
    private CallStateListener callStateListener;
    private Handler handler;
    /**
     * Ends the gesture under way when it is left unfinished.
     */
    private Runnable resetTask;
    private InterstitialAd ad;
    /**
     * Passes a gesture needs, taken from prefUpdateFrequency on every start.
     */
    private int passes;
    /**
     * Percent drop in light a gesture needs, taken from seekBar; 0 turns the light test off.
     */
    private int lightThreshold;

    @Override
    public void onCreate() {
        super.onCreate();
        // Uncaught exceptions on any thread of the process go to ExitBroadcastHandler, whose
        // report RestoreReceiver uses to start the service again.
        Thread.setDefaultUncaughtExceptionHandler(new ExitBroadcastHandler(this));
        // Created on the main thread, so the posted reset and clear tasks run on that thread's
        // looper.
        handler = new Handler();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        // CallStateListener updates ringing, offHook and idle through the setters below; onDestroy
        // stops this listening.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        ad = new InterstitialAd(new ServiceAdListener(this));
        // An ad is requested only if a network is connected at creation; wake shows it only once
        // it has loaded.
        if (isNetworkAvailable()) {
            requestAd();
        }
    }

    /**
     * Reads the settings on each start; stops when the toggle is off or the service is paused.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // START_NOT_STICKY stops the system from recreating a service that turned itself off here.
        if (!prefs.getBoolean("ImageButton", false) || prefs.getBoolean("stopService", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The default is defaultMode as text; a stored value that is not a number makes parseInt
        // throw.
        passes = Integer.parseInt(prefs.getString("prefUpdateFrequency", "" + UserSettingActivity.defaultMode));
        lightThreshold = prefs.getInt("seekBar", 0);
        // Dropping any earlier registration first lets each start register afresh.
        sensorManager.unregisterListener(this);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Light widens the range only while a gesture is under way. triggered is set once the
            // spread reaches lightThreshold percent of the maximum: at threshold 50, readings 100
            // then 30 give 70 >= 50, but 100 then 80 give 20 < 50.
            if (!notSampling) {
                minLight = Math.min(minLight, event.values[0]);
                maxLight = Math.max(maxLight, event.values[0]);
                if (maxLight - minLight >= maxLight * lightThreshold / 100) {
                    triggered = true;
                }
            }
            // Light events never reach the proximity logic below.
            return;
        }
        // During a ringing or off-hook call, and for a second after a lock, proximity readings
        // neither start nor count a gesture.
        if (ringing || offHook || justLocked) {
            return;
        }
        // A reading below the maximum range is near: with range 5, 0 is near and 5 is far.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        // The screen state at each reading decides whether it counts toward a lock or a wake.
        if (powerManager.isInteractive()) {
            if (near && !lockPending) {
                lockPending = true;
                startGesture(new ResetLockGestureTask(this));
            }
            if (near) {
                waitingFarLock = true;
            } else if (waitingFarLock) {
                waitingFarLock = false;
                lockTapCount++;
                if (lockTapCount >= passes) {
                    endGesture(true);
                }
            }
        } else {
            if (near && !unlockPending) {
                unlockPending = true;
                startGesture(new ResetUnlockGestureTask(this));
            }
            if (near) {
                waitingFarUnlock = true;
            } else if (waitingFarUnlock) {
                waitingFarUnlock = false;
                unlockTapCount++;
                if (unlockTapCount >= passes) {
                    endGesture(false);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The reset task is kept so endGesture can cancel it. A gesture that does not reach its count
     * within 2000 ms is reset by it.
     */
    private void startGesture(Runnable reset) {
        notSampling = false;
        resetTask = reset;
        handler.postDelayed(reset, 2000);
    }

    /**
     * Locks or wakes when the light allows it, then resets the gesture's state.
     */
    private void endGesture(boolean lock) {
        // Cancelling first keeps the timer from resetting a later gesture.
        handler.removeCallbacks(resetTask);
        // With a threshold set and a light sensor present, passes without enough darkening end the
        // gesture with no effect.
        if (triggered || lightThreshold == 0 || lightSensor == null) {
            if (lock) {
                lock();
            } else {
                wake();
            }
        }
        // The reset runs at once either way, so the next near reading starts a new gesture.
        resetTask.run();
    }

    private void lock() {
        // Without an active admin for MyAdminReceiver, or with an excluded app in front, nothing
        // locks and lockCount is not raised.
        if (!devicePolicy.isAdminActive(new ComponentName(this, MyAdminReceiver.class)) || isExcludedAppInForeground()) {
            return;
        }
        devicePolicy.lockNow();
        // For the next 1000 ms onSensorChanged ignores proximity, so the hand leaving after the
        // lock does not start a wake.
        justLocked = true;
        handler.postDelayed(new ClearJustLockedTask(this), 1000);
        addToCount("lockCount");
    }

    private void wake() {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on; the 3000 ms timeout releases the lock by
        // itself.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "doubletap:wake");
        wakeLock.acquire(3000);
        addToCount("unlockCount");
        if (ad.isLoaded()) {
            ad.show();
        }
    }

    private void addToCount(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as 0, so the first lock stores 1.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
    }

    /**
     * Asks usage stats, which need usage access, for the app that came to the foreground last.
     */
    private boolean isExcludedAppInForeground() {
        String excluded = ExcludeAppPreferences.getExcludedPackages(this);
        // With no stored list, or below Lollipop, nothing is excluded.
        if (excluded == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        UsageStatsManager usageStats = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The last day's events are scanned and the last MOVE_TO_FOREGROUND wins: mail at -3 s
        // then music at -2 s gives music.
        UsageEvents events = usageStats.queryEvents(now - AlarmManager.INTERVAL_DAY, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        // With no foreground event, foreground stays null, the split names never contain it, and
        // the lock goes ahead.
        return Arrays.asList(excluded.split(AppMultiselectListPreference.separator)).contains(foreground);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void requestAd() {
        ad.loadAd();
    }

    /**
     * These setters write the static fields, so calls on the listener's own instance reach the
     * running service.
     */
    public void setRinging(boolean ringing) {
        UpdateService.ringing = ringing;
    }

    public void setIdle(boolean idle) {
        UpdateService.idle = idle;
    }

    public void setOffHook(boolean offHook) {
        UpdateService.offHook = offHook;
    }
}
