/*
 * Uncaught-exception handler that sends device info plus the exception's stack trace to a native
 * crash reporter. It then forwards the exception to the default handler that was in place when it
 * was constructed.
 */
package com.zenlalin.xeoma;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "Top Exception Handler";
    private Thread.UncaughtExceptionHandler handler;

    TopExceptionHandler() {
        this.handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        nativeCrashReport(DeviceInfoHelper.getDeviceInfo().concat("\n").concat(result.toString()));

        handler.uncaughtException(t, e);
    }

    public native void nativeCrashReport(final String logMessage);
}
