/*
 * Follows telephony state broadcasts as a small state machine kept in a preferences file: a
 * RINGING broadcast stores the ringing state and the caller number, OFFHOOK clears both, and an
 * IDLE broadcast that follows RINGING without OFFHOOK counts as a missed call. In that case the
 * number is taken from the IDLE intent or else from the stored value, the stored state is cleared,
 * and createCallBackTask gets the number.
 */
package com.dg.android.soda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;

/**
 * Tracks the phone call state to detect missed calls.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    final static String TAG = "PhoneStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        SharedPreferences prefs = PrefsHelper.getPhoneCallStatus(context);

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            String phoneNumber = null;

            // The default 0 equals CALL_STATE_IDLE, so with no stored state no number is looked
            // up.
            if (prefs.getInt(PrefKeys.phone_call_state.name(), 0) == TelephonyManager.CALL_STATE_RINGING) {
                phoneNumber = getPhoneNumber(context, prefs, intent);
            }

            // Clearing before the callback resets the state to idle, so a repeated IDLE broadcast
            // does not report the same call a second time.
            prefs.edit()
                    .remove(PrefKeys.phone_call_state.name())
                    .remove(PrefKeys.missed_call_phone_nr.name())
                    .commit();

            if (phoneNumber != null) {
                createCallBackTask(context, phoneNumber);
            }

        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            prefs.edit()
                    .remove(PrefKeys.phone_call_state.name())
                    .remove(PrefKeys.missed_call_phone_nr.name())
                    .commit();
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            prefs.edit().putInt(PrefKeys.phone_call_state.name(), TelephonyManager.CALL_STATE_RINGING).commit();
            prefs.edit().putString(PrefKeys.missed_call_phone_nr.name(), extractPhoneNumber(intent)).commit();
        }
    }

    /**
     * Prefers the number in the current intent and falls back to the one saved at RINGING,
     * returning null when neither exists.
     */
    private String getPhoneNumber(Context context, SharedPreferences prefs, Intent intent) {
        String phoneNumber = extractPhoneNumber(intent);
        if (phoneNumber == null) {
            phoneNumber = prefs.getString(PrefKeys.missed_call_phone_nr.name(), null);
        }
        return phoneNumber;
    }

    /**
     * Checks EXTRA_INCOMING_NUMBER first, then Intent.EXTRA_PHONE_NUMBER, and returns null if the
     * intent carries neither.
     */
    private String extractPhoneNumber(Intent intent) {
        String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (phoneNumber == null) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        return phoneNumber;
    }

    /**
     * Intentionally does nothing; no task is created for a missed call.
     */
    private void createCallBackTask(Context context, String phoneNumber) {
    }

}
