/*
 * Setter-only request body; the keys the NAS receives match these field names, as NasSdkTest
 * checks for emailIds, userIds, eventType, content, locale and subject, so renaming a field
 * changes the JSON key.
 */
package com.selrovik.nassdk.rest.request;

import java.util.List;

/**
 * Body of a push notification request, sent as JSON.
 */
public class PushRequest {
    private List<String> emailIds;
    private List<String> userIds;
    private String eventType;
    private String content;
    private String locale;
    private String subject;

    public void setEmailIds(List<String> emailIds) {
        this.emailIds = emailIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
