/*
 * Reads and writes the excluded-app settings in the default shared preferences: a package list
 * under one key and a display string of app names under the other.
 */
package com.ralbedor.glejo.doubletap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ExcludeAppPreferences {

    public static final String KEY_EXCLUDE_APPS = "prefExludePackages";
    public static final String KEY_EXCLUDE_APP_NAMES = "prefExcludeAppNames";

    public static String getExcludedPackages(Context context) {
        // Returns null, not an empty string, when no package list has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_EXCLUDE_APPS, null);
    }

    public static String getExcludedAppNames(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_EXCLUDE_APP_NAMES, "");
    }

    public static void setExcludedAppNames(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_EXCLUDE_APP_NAMES, value);
        // commit writes synchronously, so a read straight after sees the new names.
        editor.commit();
    }
}
