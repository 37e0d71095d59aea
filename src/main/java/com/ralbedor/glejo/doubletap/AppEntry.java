/*
 * Pairs one app's display label with its package name and keeps the AppMultiselectListPreference
 * that created it as owner.
 */
package com.ralbedor.glejo.doubletap;

class AppEntry {

    final AppMultiselectListPreference owner;
    public String appLabel;
    public String packageName;

    public AppEntry(AppMultiselectListPreference owner, String label, String packageName) {
        this.owner = owner;
        this.appLabel = label;
        this.packageName = packageName;
    }
}
