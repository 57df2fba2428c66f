/*
 * Builds a plain-text device report of model, manufacturer, Android release and supported ABIs,
 * one "Tag: value" line each, in that order.
 */
package com.zenlalin.xeoma;

import android.os.Build;

class DeviceInfoHelper {
    private static final String SUPPORTED_ABI_TAG = "Supported ABI";
    private static final String ANDROID_VERSION_TAG = "Android version";
    private static final String MANUFACTURER_TAG = "Device manufacturer";
    private static final String MODEL_TAG = "Device model";

    static String getDeviceInfo() {
        StringBuilder reportBuilder = new StringBuilder();

        addReportParameter(reportBuilder, MODEL_TAG, Build.MODEL);
        addReportParameter(reportBuilder, MANUFACTURER_TAG, Build.MANUFACTURER);
        addReportParameter(reportBuilder, ANDROID_VERSION_TAG, Build.VERSION.RELEASE);
        addReportParameter(reportBuilder, SUPPORTED_ABI_TAG, getSupportedABIs());

        return reportBuilder.toString();
    }

    private static String getSupportedABIs() {
        StringBuilder reportBuilder = new StringBuilder();

        // Joins the ABIs with a comma and space, for example "arm64-v8a, armeabi-v7a"; the
        // separator is added before every item but the first.
        for (String ABI : Build.SUPPORTED_ABIS) {
            if (reportBuilder.length() > 0)
                reportBuilder.append(", ");

            reportBuilder.append(ABI);
        }

        return reportBuilder.toString();
    }

    private static void addReportParameter(StringBuilder builder, String tag, String value) {
        // A null value is appended as the text "null".
        builder.append(tag + ": " + value + "\n");
    }
}
