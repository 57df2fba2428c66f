package com.zenlalin.xeoma;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selrovik.nassdk.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import stubs.WdNasLocalService;

/**
 * Starts the app under Robolectric, its Android host here, and keeps it running for -Dseconds:
 * {@code mvn -q test-compile exec:exec -Dstart=phone|wd|nas -Dseconds=N} (README). Not a test: the
 * plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Runs for 10 seconds unless -Dseconds is given.
        long seconds = Long.getLong("seconds", 10);
        // Any other -Dstart value, or none, starts the phone app.
        if ("wd".equals(System.getProperty("start"))) {
            startWd(seconds);
        } else if ("nas".equals(System.getProperty("start"))) {
            startNas();
        } else {
            startPhone(seconds);
        }
    }

    /** XeomaMain as the launcher starts it. */
    private static void startPhone(long seconds) throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), XeomaMain.class.getName());
        ActivityController<XeomaMain> main = Robolectric.buildActivity(XeomaMain.class, launch).setup();
        runFor(seconds);
        main.pause().stop().destroy();
    }

    /** XeomaMainWD, then the StartupService it starts, created and started as Android would. */
    private static void startWd(long seconds) throws InterruptedException {
        ActivityController<XeomaMainWD> screen = Robolectric.buildActivity(XeomaMainWD.class).setup();
        // The service intent XeomaMainWD issued during setup is taken from the shadow, so
        // StartupService gets that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<StartupService> service =
                Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1);
        System.out.println("UI server: http://localhost:" + MyCloudWD.getPort(service.get()) + "/ for " + seconds + " s");
        runFor(seconds);
        // The close button is pressed before the service is destroyed, as a user would end the
        // session.
        screen.get().findViewById(R.id.buttonClose).performClick();
        service.destroy();
    }

    /** The NAS SDK's push notification and IP address, against the NAS stand-in with one user. */
    private static void startNas() throws Exception {
        try (WdNasLocalService nas = new WdNasLocalService(80, Map.of(), Map.of("auth0|1", "owner@example.com"))) {
            Utils.sendPushNotification("auth0|1", "Update", "A new version is ready", "en");
            System.out.println("NAS stand-in received: " + nas.notifications());
            System.out.println("IPv4: " + Utils.getIPAddress(true) + ", IPv6: " + Utils.getIPAddress(false));
        }
    }

    private static void runFor(long seconds) throws InterruptedException {
        // A wall-clock deadline: the looper's clock moves only when it is idled below.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Posted and delayed work runs only when the main looper is idled; 100 ms of looper
            // time per 100 ms of sleep keeps both clocks in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
