/*
 * Runnable that abandons a lock gesture in progress: it clears the service's lockPending flag and
 * zeroes the static lock tap count along with the waiting, trigger and sampling state.
 */
package com.ralbedor.glejo.doubletap;

/**
 * Lock-side counterpart of ResetUnlockGestureTask, which also resets the shared light extremes.
 */
class ResetLockGestureTask implements Runnable {

    final UpdateService service;

    ResetLockGestureTask(UpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.lockPending = false;
        UpdateService.waitingFarLock = false;
        UpdateService.triggered = false;
        UpdateService.notSampling = true;
        UpdateService.maxLight = 0;
        UpdateService.minLight = 100000;
        UpdateService.lockTapCount = 0;
    }
}
