package com.zenlalin.xeoma;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XeomaMainTest {

    @Test
    public void startRunsTheCoreAndRestartAfterItOnlyStartsTheClient() throws Exception {
        long mark = CoreLog.mark();
        ActivityController<XeomaMain> first = Robolectric.buildActivity(XeomaMain.class).setup();
        assertTrue(CoreLog.saw(mark, "nativeOnCreate(0, "));
        assertTrue(CoreLog.saw(mark, "nativeInitStorageAccess(\"com.zenlalin.xeoma.StorageAccess\", \"/shared_storage\")"));
        NotificationManager notifications = first.get().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("default"));
        assertNotNull(notifications.getNotificationChannel("newsletter"));
        first.pause().stop().destroy();

        mark = CoreLog.mark();
        Robolectric.buildActivity(XeomaMain.class).setup().pause().stop().destroy();
        assertTrue(CoreLog.saw(mark, "nativeOnCreate(2, "));
    }
}
