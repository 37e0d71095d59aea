/*
 * Switches the app language in two steps: setLanguage first stores the language code in default
 * preferences, then makes it the JVM default locale and writes it into the context's resource
 * configuration.
 */
package com.ralbedor.glejo.doubletap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    public static void setLanguage(Context context, String language) {
        persistLanguage(context, language);
        applyLocale(context, language);
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        // apply saves in the background, so the value may reach disk after the locale has already
        // changed.
        editor.apply();
    }

    private static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // Strings loaded after this call resolve against the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
