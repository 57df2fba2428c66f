package com.zenlalin.xeoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PushAndServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private static RemoteMessage message(boolean withNotification, String imageUrl) {
        Bundle bundle = new Bundle();
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Motion");
            bundle.putString("gcm.n.body", "Camera 2 saw motion");
            bundle.putString("gcm.n.image", imageUrl);
        }
        bundle.putString("_s", "server-1");
        bundle.putString("_a", "account-1");
        return new RemoteMessage(bundle);
    }

    private Notification waitForNotification() throws InterruptedException {
        for (int attempt = 0; attempt < 50 && shadowOf(notifications).size() == 0; attempt++) {
            Thread.sleep(100);
        }
        return shadowOf(notifications).getNotification(0);
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheAppWithItsData() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/snapshot.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        XeomaFirebaseMessagingService service = Robolectric.buildService(XeomaFirebaseMessagingService.class).create().get();
        try {
            service.onMessageReceived(message(true, "http://127.0.0.1:" + images.getAddress().getPort() + "/snapshot.png"));
        } finally {
            images.stop(0);
        }
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("default", shown.getChannelId());
        assertEquals("Motion", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Camera 2 saw motion", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_notification, shown.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.colorAccent), shown.color);
        assertEquals(8, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(XeomaMain.class.getName(), open.getComponent().getClassName());
        assertEquals("server-1", open.getStringExtra("_s"));

        long mark = CoreLog.mark();
        service.onNewToken("token-7");
        assertTrue(CoreLog.saw(mark, "nativeSetCloudMessagingNotificationToken(\"token-7\", 0)"));

        Robolectric.buildActivity(XeomaMain.class, open).setup().newIntent(open).pause().stop().destroy();
        assertEquals(2, CoreLog.since(mark).stream().filter(line -> line.equals("nativeSetNewCloudMessagingNotification()")).count());
        assertTrue(CoreLog.saw(mark, "nativeAddCloudMessagingNotificationData(\"_a\", \"account-1\")"));
    }

    @Test
    public void messageWithoutNotificationPartOrWithAFailingImageStillNotifies() throws Exception {
        XeomaFirebaseMessagingService service = Robolectric.buildService(XeomaFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(false, null));
        Notification plain = shadowOf(notifications).getNotification(0);
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_TITLE));

        notifications.cancelAll();
        service.onMessageReceived(message(true, "http://127.0.0.1:9/missing.png"));
        Notification withoutPicture = shadowOf(notifications).getNotification(0);
        assertEquals("Motion", withoutPicture.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(withoutPicture.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aLaterMessageReplacesTheDataThatTheNotificationOpensWith() {
        XeomaFirebaseMessagingService service = Robolectric.buildService(XeomaFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(false, null));
        Bundle next = new Bundle();
        next.putString("_s", "server-2");
        service.onMessageReceived(new RemoteMessage(next));
        assertEquals("server-2", shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getStringExtra("_s"));
    }

    @Test
    public void appStartedWithoutServerAndAccountOnlyClearsNotificationData() throws Exception {
        long mark = CoreLog.mark();
        Robolectric.buildActivity(XeomaMain.class, new Intent().putExtra("_s", "server-1")).setup().pause().stop().destroy();
        assertTrue(CoreLog.saw(mark, "nativeClearCloudMessagingNotificationData()"));
        assertFalse(CoreLog.since(mark).stream().anyMatch(line -> line.startsWith("nativeAddCloudMessagingNotificationData")));
    }

    @Test
    public void serviceSavesItsDataNotifiesAndReplaysAfterARestart() throws Exception {
        byte[] data = {1, 2, 3};
        long mark = CoreLog.mark();
        ServiceController<XeomaService> started = Robolectric.buildService(XeomaService.class,
                new Intent(app, XeomaService.class).putExtra("SerializedData", data)).create().startCommand(0, 1);
        assertArrayEquals(data, Base64.decode(app.getSharedPreferences("com.zenlalin.xeoma", 0).getString("SerializedData", ""), 0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(CoreLog.saw(mark, "startProcessing(byte[3])"));
        Notification shown = waitForNotification();
        assertEquals("Xeoma notification", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals(0, shown.defaults);
        assertEquals(XeomaMain.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A second start command while the service runs.
        started.startCommand(0, 2);
        started.destroy();
        assertTrue(CoreLog.saw(mark, "stopProcessing()"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        notifications.cancelAll();
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        mark = CoreLog.mark();
        ServiceController<XeomaService> restarted = Robolectric.buildService(XeomaService.class).create();
        restarted.get().onStartCommand(null, 0, 2);
        assertTrue(CoreLog.saw(mark, "startProcessing(byte[3])"));
        assertEquals(Notification.DEFAULT_ALL, waitForNotification().defaults);
        restarted.destroy();
    }
}
