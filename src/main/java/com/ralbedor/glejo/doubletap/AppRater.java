/*
 * Decides on each call whether to show a rate prompt, keeping its state in the private preferences
 * file "apprater": a launch counter, the first-launch time and a dontshowagain flag. showRateIfDue
 * stages changes on one editor and hands that same editor to showRateDialog, whose negative-button
 * listener writes to it later.
 */
package com.ralbedor.glejo.doubletap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppRater {

    /**
     * Assigned by showRateIfDue and read by showRateDialog, so showRateDialog must not run before
     * showRateIfDue.
     */
    public static SharedPreferences appRaterPrefs;

    public static void showRateIfDue(final Context mContext) {
        appRaterPrefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        Log.d("dontshowagain", "" + appRaterPrefs.getBoolean("dontshowagain", false));

        if (appRaterPrefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = appRaterPrefs.edit();

        // Increment launch counter
        long launch_count = appRaterPrefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = appRaterPrefs.getLong("date_firstlaunch", 0);

        // A missing key reads as 0, so the first call records the current time as the first
        // launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least 3 days before opening
        if (launch_count >= 0) {
            // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, three days, small enough for int
            // arithmetic.
            if (System.currentTimeMillis() >= date_firstLaunch + (3 * 24 * 60 * 60 * 1000)) {
                Log.d("ShowRateDialog", "ShowRateDialog");
                showRateDialog(mContext, editor);
            }
        }

        // The dialog does not block, so this commit of the counter and first-launch time happens
        // before the user presses any button.
        editor.commit();

    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        Log.d("dontshowagain2", "" + appRaterPrefs.getBoolean("dontshowagain", false));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Set Alert Dialog Message
        builder.setMessage(R.string.if_you)
        .setCancelable(false)
        .setTitle("Rate Screen Lock Unlock")
                .setPositiveButton(R.string.rate_now,
                        new RateNowListener(editor, mContext))
                .setNeutralButton(R.string.remind_later, null)
                .setNegativeButton(R.string.no_thanks, new DontShowAgainListener(editor));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
}}
