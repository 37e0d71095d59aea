/*
 * Positive-button handler of the usage-access prompt, which asks the owning preference, reached
 * through the SelectionConfirmListener that showed the prompt, to check usage access.
 */
package com.ralbedor.glejo.doubletap;

import android.content.DialogInterface;

class PermissionDialogListener implements DialogInterface.OnClickListener {

    final SelectionConfirmListener parent;

    PermissionDialogListener(final SelectionConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.parent.owner.checkUsageAccess(this.parent.owner.getContext());
    }
}
