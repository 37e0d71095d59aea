/*
 * Negative-button handler of the rate prompt that stores dontshowagain as true, which makes
 * AppRater.showRateIfDue return early on every later call.
 */
package com.ralbedor.glejo.doubletap;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DontShowAgainListener implements DialogInterface.OnClickListener {

    final SharedPreferences.Editor editor;

    DontShowAgainListener(final SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null editor makes the click a no-op.
        if (this.editor != null) {
            this.editor.putBoolean("dontshowagain", true);
            this.editor.commit();
        }
    }

}
