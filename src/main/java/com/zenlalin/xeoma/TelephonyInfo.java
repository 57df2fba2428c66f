/*
 * Wraps the system TelephonyManager and reads IMEI and SIM readiness by slot index, 0 for the
 * first SIM and 1 for the second. Both per-slot lookups first compare the slot with getPhoneCount,
 * so a single-slot phone answers null or false for the second slot without querying it.
 */
package com.zenlalin.xeoma;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * IMEI and SIM state of the phone's first two slots.
 */
@TargetApi(Build.VERSION_CODES.O)
class TelephonyInfo {
    private static final int SIM1 = 0;
    private static final int SIM2 = 1;

    private final TelephonyManager telephonyManager;

    private TelephonyInfo(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    static TelephonyInfo getInstance(Context context) {
        // Each call builds a new wrapper around the current TelephonyManager; nothing is cached
        // between calls.
        return new TelephonyInfo((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    String getImeiSIM1() {
        return getImei(SIM1);
    }

    String getImeiSIM2() {
        return getImei(SIM2);
    }

    boolean isSIM1Ready() {
        return isSimReady(SIM1);
    }

    boolean isSIM2Ready() {
        return isSimReady(SIM2);
    }

    boolean isDualSIM() {
        return telephonyManager.getPhoneCount() > 1;
    }

    /**
     * Null for a slot the phone does not have, or while READ_PHONE_STATE is not granted.
     */
    private String getImei(int slot) {
        try {
            // On a one-slot phone getPhoneCount is 1, so slot 1 gives null and getImei is never
            // called.
            return slot < telephonyManager.getPhoneCount() ? telephonyManager.getImei(slot) : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    private boolean isSimReady(int slot) {
        return slot < telephonyManager.getPhoneCount()
                && telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
    }
}
