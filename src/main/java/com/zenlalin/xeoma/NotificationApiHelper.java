/*
 * Thin static wrappers that keep API-level-specific calls in one place, the notification channel
 * constructor (API 26) and class-based system service lookup (API 23), for callers that check the
 * platform version first.
 */
package com.zenlalin.xeoma;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationApiHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id,
                                                    CharSequence name, int importance)
    {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static Object getSystemService(XeomaMain xeomaApplication, Class serviceClass)
    {
        return xeomaApplication.getSystemService(serviceClass);
    }
}
