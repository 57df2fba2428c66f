/*
 * Loads the whole "resource.oem" asset into memory by copying it through a 1024-byte buffer into a
 * byte array stream. It returns null instead of throwing when the asset cannot be opened or read.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class OEMResourcesReader {
    private static final String LOG_TAG = "OEMResourcesReader";
    private static final String OEM_RESOURCES_FILE_NAME = "resource.oem";
    private static final int READ_BUFFER_SIZE = 1024;

    private AssetManager assetManager;
    /**
     * Allocated once and reused by every call on this instance.
     */
    private byte[] buffer;

    OEMResourcesReader(Context context) {
        // Fails fast on a null context, so assetManager is never null.
        if (context == null) {
            throw new NullPointerException();
        }

        assetManager = context.getAssets();
        buffer = new byte[READ_BUFFER_SIZE];
    }

    byte[] getSerializedOEMResources() {
        boolean allIsReady = true;

        ByteArrayOutputStream outStream = null;
        InputStream inStream = null;

        try {
            inStream = assetManager.open(OEM_RESOURCES_FILE_NAME);
            outStream = new ByteArrayOutputStream();
        } catch (IOException exception) {
            Log.w(LOG_TAG, "Cannot create streams: " + exception.getLocalizedMessage());
            allIsReady = false;
        }

        if (allIsReady) {
            int count = 0;
            try {
                // read returns -1 at end of stream, so a 0-byte read keeps the loop going.
                while ((count = inStream.read(buffer)) >= 0) {
                    outStream.write(buffer, 0, count);
                }
            } catch (IOException exception) {
                Log.w(LOG_TAG, "Error on reading/writing operations: " + exception.getLocalizedMessage());
                allIsReady = false;
            }

            // Both streams are closed even after a failed copy; close errors are logged but do not
            // change the result.
            try {
                inStream.close();
            } catch (IOException exception) {
                Log.w(LOG_TAG, "Error closing input stream: " + exception.getLocalizedMessage());
            }
            try {
                outStream.close();
            } catch (IOException exception) {
                Log.w(LOG_TAG, "Error closing output stream: " + exception.getLocalizedMessage());
            }
        }

        // After a read failure, any bytes already copied are dropped and null is returned.
        return allIsReady ? outStream.toByteArray() : null;
    }
}
