/*
 * Handles confirmation of the app multi-select dialog. It collects the entry values whose
 * checkedItems flag is set, joins them into one stored value, builds a summary that is shown on
 * the preference and also saved as the excluded app names, then saves the joined value. On
 * Lollipop and later, if usage access is not recorded as granted, it then shows a prompt whose OK
 * button leads to PermissionDialogListener.
 */
package com.ralbedor.glejo.doubletap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class SelectionConfirmListener implements DialogInterface.OnClickListener {

    final AppMultiselectListPreference owner;

    SelectionConfirmListener(AppMultiselectListPreference owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("onclick","onclick");
        List<String> selectedValues = new ArrayList<String>();
        // Without entryValues nothing is saved, but the permission prompt below can still appear.
        if (this.owner.entryValues != null) {
            for (int i = 0; i < this.owner.entryValues.length; i++) {
                if (this.owner.checkedItems[i]) {
                    selectedValues.add((String) this.owner.entryValues[i]);
                }
            }
            // For example, ticked values "a" and "b" become a single string joined with
            // AppMultiselectListPreference.separator.
            String value = AppMultiselectListPreference.join(selectedValues, AppMultiselectListPreference.separator);
            String summary = AppMultiselectListPreference.buildSummary(owner, selectedValues);
            this.owner.setSummary(summary);
            ExcludeAppPreferences.setExcludedAppNames(this.owner.getContext(), summary);

            AppMultiselectListPreference.saveValue(owner, value);
        }


        // hasUsagePermission returns the static flag that UserSettingActivity.checkUsagePermission
        // sets in onResume, so it reflects the last resume, not this moment.
        if (!owner.settings.hasUsagePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());

            builder.setMessage(R.string.permission)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton("OK", new PermissionDialogListener(this));

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }


    }

}
