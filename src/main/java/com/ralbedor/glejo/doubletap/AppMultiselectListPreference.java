package com.ralbedor.glejo.doubletap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The "exclude apps" row: the user ticks the launchable apps in which waving must not lock the
 * screen; their package names are stored joined by the separator.
 */
public class AppMultiselectListPreference extends ListPreference {

    /**
     * Package names hold no ';', so it can join them and split them again.
     */
    static final String separator = ";";
    CharSequence[] entryValues;
    boolean[] checkedItems;
    UserSettingActivity settings = new UserSettingActivity();

    public AppMultiselectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The summary comes from the stored value here, before the dialog has ever been opened.
        setSummary(ExcludeAppPreferences.getExcludedAppNames(context));
    }

    /**
     * Lists the launchable apps sorted by label, ticking those already stored.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Only apps with a launcher activity are offered, so this app's own entry is among them.
        PackageManager packageManager = getContext().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppEntry> apps = new ArrayList<AppEntry>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            apps.add(new AppEntry(this, info.loadLabel(packageManager).toString(), info.activityInfo.packageName));
        }
        Collections.sort(apps, new AppEntryComparator(this));

        // With nothing stored yet, no row starts ticked.
        List<String> stored = getValue() == null ? new ArrayList<String>() : Arrays.asList(getValue().split(separator));
        CharSequence[] labels = new CharSequence[apps.size()];
        entryValues = new CharSequence[apps.size()];
        checkedItems = new boolean[apps.size()];
        // labels, entryValues and checkedItems share one index, the sorted position, so row i of
        // the dialog stands for package entryValues[i].
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).appLabel;
            entryValues[i] = apps.get(i).packageName;
            checkedItems[i] = stored.contains(apps.get(i).packageName);
        }
        // buildSummary maps positions back to labels through getEntries, so the entries must be
        // set in this same sorted order.
        setEntries(labels);
        builder.setMultiChoiceItems(labels, checkedItems, new MultiChoiceClickListener(this));
        builder.setPositiveButton(android.R.string.ok, new SelectionConfirmListener(this));
    }

    /**
     * An empty list joins to an empty string.
     */
    static String join(List<String> values, String separator) {
        return TextUtils.join(separator, values);
    }

    /**
     * The labels of the chosen packages, as the row's summary shows them.
     */
    static String buildSummary(AppMultiselectListPreference owner, List<String> packageNames) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < owner.entryValues.length; i++) {
            if (packageNames.contains(owner.entryValues[i].toString())) {
                labels.add(owner.getEntries()[i].toString());
            }
        }
        return join(labels, ", ");
    }

    static void saveValue(AppMultiselectListPreference owner, String value) {
        owner.setValue(value);
    }

    /**
     * isExcludedAppInForeground reads usage stats, which need this access; this opens the page
     * where the user grants it.
     */
    public void checkUsageAccess(Context context) {
        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
