/*
 * Resolves six storage directories and passes each one to native code through its own setter, in
 * the fixed order internal data, external storage, cache, pictures, movies and documents. In WD
 * mode the external directory is the root folder from MyCloudWD; otherwise it is the device's
 * external storage. Pictures, movies, documents and, outside WD mode, external storage go through
 * getSharedDirPath, which swaps the real path for the shared storage prefix when scoped storage is
 * available.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

public class PathsManager {
    private static final String TAG = "PathsManager";

    private Context context;

    PathsManager(Context context) {
        this.context = context;
    }

    /**
     * wdMode only affects the external storage directory; every other path is resolved the same
     * way in both modes.
     */
    void setPaths(boolean wdMode) {
        String internalStorageDirPath = getInternalStorageDirPath();
        Log.d(TAG, "Internal storage directory path is " + internalStorageDirPath);
        nativeSetInternalStorageDirPath(internalStorageDirPath);

        String externalStorageDirPath = getExternalStorageDirPath(wdMode);
        Log.d(TAG, "External storage directory path is " + externalStorageDirPath);
        nativeSetExternalStorageDirPath(externalStorageDirPath);

        String cacheDirPath = getCacheDirPath();
        Log.d(TAG, "Cache directory path is " + cacheDirPath);
        nativeSetCacheDirPath(cacheDirPath);

        String pictureDirPath = getPictureDirPath();
        Log.d(TAG, "Picture directory path is " + pictureDirPath);
        nativeSetPictureDirPath(pictureDirPath);

        String videoDirPath = getVideoDirPath();
        Log.d(TAG, "Video directory path is " + videoDirPath);
        nativeSetVideoDirPath(videoDirPath);

        String documentDirPath = getDocumentDirPath();
        Log.d(TAG, "Document directory path is " + documentDirPath);
        nativeSetDocumentDirPath(documentDirPath);
    }

    private String getInternalStorageDirPath() {
        return context.getApplicationInfo().dataDir;
    }

    private String getExternalStorageDirPath(boolean wdMode) {
        if (wdMode) {
            // In WD mode the shared-storage substitution is not applied, so native code gets the
            // root folder path as is.
            return MyCloudWD.getRootFolder(context);
        } else {
            String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            return getSharedDirPath(extStorage);
        }
    }

    private String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    private String getPictureDirPath() {
        String picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        return getSharedDirPath(picPath);
    }

    private String getVideoDirPath() {
        String videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        return getSharedDirPath(videoPath);
    }

    private String getDocumentDirPath() {
        String docPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        return getSharedDirPath(docPath);
    }

    private String getSharedDirPath(String userPath) {
        // On Android 10 or later with a persisted tree permission, every caller gets the same
        // "/shared_storage" prefix, so pictures, movies and documents all map to one directory. On
        // older versions, or without a permission, the real public path is kept. isSupported is
        // evaluated again on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && StorageAccess.isSupported()) {
            return StorageAccess.kSharedStoragePrefix;
        } else {
            return userPath;
        }
    }

    // Native methods
    private native void nativeSetInternalStorageDirPath(String path);
    private native void nativeSetExternalStorageDirPath(String path);
    private native void nativeSetCacheDirPath(String path);
    private native void nativeSetPictureDirPath(String path);
    private native void nativeSetVideoDirPath(String path);
    private native void nativeSetDocumentDirPath(String path);
}
