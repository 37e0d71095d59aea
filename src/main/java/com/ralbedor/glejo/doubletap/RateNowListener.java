/*
 * Handles the rating dialog's rate-now button. It stores dontshowagain as true through the editor
 * it was given, then opens the app's store page through a market URI built from the package name.
 */
package com.ralbedor.glejo.doubletap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Opens the app's store page and, like DontShowAgainListener, stops the rating dialog for good.
 */
final class RateNowListener implements DialogInterface.OnClickListener {

    final SharedPreferences.Editor editor;
    final Context context;

    RateNowListener(final SharedPreferences.Editor editor, final Context context) {
        this.editor = editor;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is committed before the store opens, so it is stored even if starting the store
        // activity throws.
        this.editor.putBoolean("dontshowagain", true);
        this.editor.commit();
        this.context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + this.context.getPackageName())));
    }
}
