/*
 * Shows how many times the screen was locked and woken, read from the lockCount and unlockCount
 * keys in the default shared preferences; a key not yet written reads as 0.
 */
package com.ralbedor.glejo.doubletap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Shows how many times UpdateService has locked and woken the screen.
 */
public class Count extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TextView text = new TextView(this);
        // Both counts are put into the count_text format string in that order: locks first, then
        // wakes.
        text.setText(getString(R.string.count_text, prefs.getInt("lockCount", 0), prefs.getInt("unlockCount", 0)));
        setContentView(text);
    }
}
