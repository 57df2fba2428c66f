/*
 * Robolectric tests for the NAS helpers: port and root folder lookup, push notifications, this
 * machine's IP addresses, the request session helpers and broadcasts. Tests that need the NAS
 * start a local WdNasLocalService on port 80 with one app port and one known user, and the @After
 * method closes it after each test. The session helpers are fed a dynamic proxy rather than a real
 * HTTP session.
 */
package com.selrovik.nassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.zenlalin.xeoma.MyCloudWD;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import stubs.WdNasLocalService;

@RunWith(RobolectricTestRunner.class)
public class NasSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WdNasLocalService nas;

    private WdNasLocalService startNas() throws Exception {
        // Maps this app's package name to port 9191 and user auth0|5f2 to one email address; the
        // assertions below rely on these exact values.
        nas = new WdNasLocalService(80, Map.of(app.getPackageName(), "9191"), Map.of("auth0|5f2", "owner@example.com"));
        return nas;
    }

    @After
    public void stopNas() {
        if (nas != null) {
            nas.close();
        }
    }

    @Test
    public void portComesFromTheNasOnlyOnTheNas() throws Exception {
        startNas();
        // While the manufacturer is left at its default, 9090 comes back even though the NAS
        // service is running. Once the manufacturer is set to the NAS value, the port is 9191 from
        // the NAS map. After the service is closed, it falls back to 9090.
        assertEquals(9090, MyCloudUIServer.getPort(app));
        ShadowBuild.setManufacturer("westerndigital");
        assertEquals(9191, MyCloudUIServer.getPort(app));
        // The root folder is the app's data directory plus the given name and a trailing slash.
        assertEquals(app.getApplicationInfo().dataDir + "/Xeoma/", MyCloudUIServer.getRootFolder(app, "Xeoma"));
        nas.close();
        assertEquals(9090, MyCloudUIServer.getPort(app));
    }

    @Test
    public void pushNotificationIsPostedForAKnownUserOnly() throws Exception {
        startNas();
        Utils.sendPushNotification("auth0|5f2", "Update", "Version 2 is out", "en");
        assertEquals(1, nas.notifications().size());
        // The user id arrives percent-encoded ('|' as %7C) and the email comes from the NAS user
        // map. APP_UPDATE is set inside sendPushNotification, since the caller does not pass an
        // event type.
        assertEquals(new JsonParser().parse("{\"emailIds\":[\"owner@example.com\"],\"userIds\":[\"auth0%7C5f2\"],"
                + "\"eventType\":\"APP_UPDATE\",\"content\":\"Version 2 is out\",\"locale\":\"en\",\"subject\":\"Update\"}"),
                nas.notifications().get(0));

        // An id missing from the NAS user map delivers nothing, so the count stays at 1.
        Utils.sendPushNotification("nobody", "Update", "Version 2 is out", "en");
        assertEquals(1, nas.notifications().size());
    }

    @Test
    public void ipAddressesAreThisMachinesOwn() throws Exception {
        String v4 = Utils.getIPAddress(true);
        String v6 = Utils.getIPAddress(false);
        // An IPv4 result has no colon, and an IPv6 result has no %zone suffix and is upper case.
        assertFalse(v4.contains(":") || v6.contains("%") || !v6.equals(v6.toUpperCase()));
        for (String address : new String[] {v4, v6}) {
            if (!address.isEmpty()) {
                InetAddress inet = InetAddress.getByName(address);
                assertFalse(inet.isLoopbackAddress());
                // Each own interface address is compared with its zone suffix stripped and case
                // ignored, because getHostAddress writes IPv6 in lower case with a %zone.
                assertTrue(address, Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                        .anyMatch(nif -> Collections.list(nif.getInetAddresses()).stream()
                                .anyMatch(own -> own.getHostAddress().replaceAll("%.*", "").equalsIgnoreCase(address))));
            }
        }
    }

    private static IHTTPSession session(Map<String, String> headers, Map<String, String> parameters) {
        // getHeaders returns the header map and every other method returns the parameter map,
        // which is all the session helpers read here.
        return (IHTTPSession) Proxy.newProxyInstance(IHTTPSession.class.getClassLoader(), new Class<?>[] {IHTTPSession.class},
                (proxy, method, args) -> method.getName().equals("getHeaders") ? headers : parameters);
    }

    @Test
    public void sessionHelpersAndBroadcastOffTheNas() {
        IHTTPSession session = session(Map.of("x-wd-user-id", "10", "x-wd-mycloud-id", "auth0|5f2"),
                Map.of("redirect-ip", "http://192.0.2.1/ui", "access_token", "t0k"));
        assertEquals("10", MyCloudUIServer.getId(session));
        // A null session gives the id "0" rather than failing.
        assertEquals("0", MyCloudUIServer.getId(null));
        assertEquals("auth0|5f2", MyCloudUIServer.getMyCloudUserId(session));
        assertEquals("t0k", MyCloudUIServer.getAccessToken(session));
        // The access_token parameter is appended to redirect-ip as a query string; with no
        // parameters the result is null.
        assertEquals("http://192.0.2.1/ui?access_token=t0k", MyCloudUIServer.getBaseUrl(session));
        assertNull(MyCloudUIServer.getBaseUrl(session(Map.of(), Map.of())));

        // With the manufacturer at its default, sendBroadCastAsUser still delivers an ordinary
        // broadcast with the given action, which the shadow application records.
        new MyCloudWD(app).sendBroadCastAsUser(new Intent(), "10", "com.zenlalin.xeoma.CAMERAS_CHANGED");
        assertEquals("com.zenlalin.xeoma.CAMERAS_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
