/*
 * Turns call-state callbacks into ringing, off-hook and idle flags and pushes each one to an
 * UpdateService object created with this listener. Ringing and off-hook each set only their own
 * flag, while idle clears both before marking idle, so a call that ends resets the state for the
 * next one.
 */
package com.ralbedor.glejo.doubletap;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends PhoneStateListener {

    private boolean ringing;
    private boolean offHook;
    private boolean idle;
    UpdateService service = new UpdateService();

    /**
     * Get the telephony state string from type
     */
    String callStateName(int state) {
        String stateName;

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "***********IDLE********");
                stateName = "Idle";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "***********RINGING********");
                stateName = "Ringing";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "***********OFFHOOK********");
                stateName = "Off hook";
                break;
            default:
                // States other than the three known ones are shown as their number, for example 5
                // gives "5".
                stateName = Integer.toString(state);
        }

        return stateName;
    }

    /**
     * Respond to a change in telephony state (overrides PhoneStateListener)
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // callStateName is called only for this log line and adds its own marker log for each
        // known state.
        Log.i("telephony-example", "State changed: " + callStateName(state));
        Log.d("State", " " + state);
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            Log.d("MPR", "RingingState");
            ringing = true;
            service.setRinging(ringing);
        }
        // Off-hook is cleared together with ringing so neither flag carries over into the next
        // call.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            Log.d("MPR", "Its Idle");
            ringing = false;
            offHook = false;
            service.setRinging(ringing);
            idle = true;
            service.setIdle(idle);
            service.setOffHook(offHook);
        }
        if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
            Log.d("MPR", "Its OffHook");
            offHook = true;
            service.setOffHook(offHook);
        }
    }
}
