package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class XeomaMainWDTest {

    /** Asks the UI server, waiting for its thread to start listening. */
    static String request(String method, String path) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:9090" + path).openConnection();
                connection.setRequestMethod(method);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    return connection.getResponseCode() + " " + connection.getContentType() + " " + body;
                }
            } catch (IOException notYet) {
                if (attempt == 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void screenStartsTheServiceWhoseServerAnswersUntilClose() throws Exception {
        ActivityController<XeomaMainWD> screen = Robolectric.buildActivity(XeomaMainWD.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StartupService.class.getName(), started.getComponent().getClassName());
        assertEquals("1234", started.getStringExtra("MyCloudId"));

        long mark = CoreLog.mark();
        ServiceController<StartupService> service = Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1);
        assertTrue(CoreLog.saw(mark, "nativeOnCreate(1, 0.00, "));
        assertEquals("200 text/plain \"GET\" \"/cameras\" query=\"id=7\" post=\"\"", request("GET", "/cameras?id=7"));
        assertEquals("200 text/html <html><body>Sucess<body></html>", request("PUT", "/cameras"));

        screen.get().findViewById(R.id.buttonClose).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(StartupService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        service.destroy();
        assertTrue(CoreLog.saw(mark, "nativeStopCore()"));

        // The UI server stopped with the service, so its port is free and a new start serves again.
        new ServerSocket(9090).close();
        service = Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1);
        assertEquals("200 text/plain \"GET\" \"/\" query=null post=\"\"", request("GET", "/"));
        service.destroy();
    }
}
