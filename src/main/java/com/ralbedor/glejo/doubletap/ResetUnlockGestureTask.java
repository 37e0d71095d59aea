/*
 * Runnable that abandons an unlock gesture: it zeroes the static unlock tap count, clears
 * unlockPending and waitingFarUnlock, and resets triggered, sampling and the light extremes to the
 * same values ResetLockGestureTask uses.
 */
package com.ralbedor.glejo.doubletap;

class ResetUnlockGestureTask implements Runnable {

    final UpdateService service;

    ResetUnlockGestureTask(UpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        UpdateService.unlockTapCount = 0;
        this.service.unlockPending = false;
        UpdateService.waitingFarUnlock = false;
        UpdateService.triggered = false;
        UpdateService.notSampling = true;
        UpdateService.maxLight = 0;
        UpdateService.minLight = 100000;
    }
}
