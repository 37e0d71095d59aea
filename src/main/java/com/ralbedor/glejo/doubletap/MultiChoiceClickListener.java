/*
 * Mirrors each tick in the multi-choice dialog into the owner's checkedItems array, which
 * SelectionConfirmListener reads when the selection is confirmed.
 */
package com.ralbedor.glejo.doubletap;

import android.content.DialogInterface;
import android.util.Log;

class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {

    final AppMultiselectListPreference owner;

    MultiChoiceClickListener(final AppMultiselectListPreference owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean val) {
        // which is the row index into both checkedItems and entryValues.
        this.owner.checkedItems[which] = val; // save for later
        Log.v("applist", this.owner.entryValues[which].toString());
    }
}
