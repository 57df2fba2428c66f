/*
 * Immutable holder that pairs a Uri with its parent directory Uri and a name.
 */
package com.zenlalin.xeoma;

import android.net.Uri;

class UriInfo {
    public final Uri parentDir;
    public final Uri uri;
    public final String name;

    public UriInfo(Uri parentDir, Uri uri, String name) {
        this.parentDir = parentDir;
        this.uri = uri;
        this.name = name;
    }
}
