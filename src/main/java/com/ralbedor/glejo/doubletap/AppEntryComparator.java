/*
 * Sorts AppEntry objects by label using String.compareTo, so ordering is case-sensitive, with
 * every uppercase ASCII letter before every lowercase one; compare just delegates to
 * compareEntries.
 */
package com.ralbedor.glejo.doubletap;

import java.util.Comparator;

/**
 * Sorting by app name
 */
class AppEntryComparator implements Comparator<AppEntry> {

    final AppMultiselectListPreference owner;

    AppEntryComparator(AppMultiselectListPreference owner) {
        this.owner = owner;
    }

    public int compareEntries(AppEntry ai1, AppEntry ai2) {
        return ai1.appLabel.compareTo(ai2.appLabel);
    }

    @Override
    public int compare(AppEntry object1, AppEntry object2) {
        return this.compareEntries(object1, object2);
    }
}
