/*
 * Response entry carrying one email address; User holds a list of these.
 */
package com.selrovik.nassdk.rest.response;

public class Detail {
    private String email;

    public String getEmail() {
        return email;
    }
}
