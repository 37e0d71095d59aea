/*
 * Runnable that, when run, sets the static UpdateService.justLocked flag back to false, a flag
 * shared by every service instance.
 */
package com.ralbedor.glejo.doubletap;

class ClearJustLockedTask implements Runnable {

    final UpdateService service;

    ClearJustLockedTask(UpdateService service) {
        this.service = service;
    }

    /**
     * Resets the justLocked flag.
     */
    @Override
    public void run() {
        UpdateService.justLocked = false;
    }
}
