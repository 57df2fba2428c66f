/*
 * Answer to a push notification request, holding one string, data.
 */
package com.selrovik.nassdk.rest.response;

public class PushNotificationResponse {
    private String data;

    public String getData() {
        return data;
    }
}
