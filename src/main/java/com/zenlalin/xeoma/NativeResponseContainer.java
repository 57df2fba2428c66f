/*
 * Plain holder that native code fills with an HTTP status, content type and body bytes.
 */
package com.zenlalin.xeoma;

public class NativeResponseContainer {
    public int status = 0;
    public String contentType = null;
    public byte[] content = null;
}
