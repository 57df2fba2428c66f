/*
 * Maps paths under "/shared_storage" onto documents inside the first persisted Storage Access
 * Framework tree permission, so callers can open, test, list, create and delete files there using
 * plain paths. setApplicationContext must run first: without a context, getSharedStorageRoot
 * returns Uri.EMPTY and every path is rejected. isSharedStoragePath guards each public method, and
 * constructUri turns a path into a document URI by appending its encoded segments, joined by %2F,
 * to the tree's document id. DocumentFile wrappers built from those URIs do the actual work.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StorageAccess {
    private static final String TAG = "Storage Access Wrapper";

    private static final String kSharedStorageName = "shared_storage";
    private static final String kUriDocument = "/document/";
    private static final String kUriTree = "/tree/";
    private static final String kUriEncodedDelimiter = "%2F";

    public static final String kSharedStoragePrefix =  File.separator + kSharedStorageName;

    private static Context context;
    /**
     * Caches a positive answer only: once true it is never reset, while false triggers a new
     * permission lookup on each isSupported call.
     */
    private static AtomicBoolean isSharedStorageSupported = new AtomicBoolean(false);

    public static void setApplicationContext(Context context) {
        StorageAccess.context = context;
    }

    public static boolean isSupported() {
        boolean isSupported = isSharedStorageSupported.get();
        if (!isSupported) {
            Uri sharedRoot = getSharedStorageRoot();
            isSupported = (sharedRoot != null && !sharedRoot.equals(Uri.EMPTY));
            isSharedStorageSupported.set(isSupported);
        }
        return isSupported;
    }

    /**
     * Returns a raw descriptor detached from its ParcelFileDescriptor, so the caller owns it and
     * must close it. -1 means any failure, including a path outside shared storage or an unknown
     * mode.
     */
    public static int openFileDescriptor(String path, String mode) {
        int fileDescriptor = -1;

        if (mode != null && path != null && mode.length() > 0 && isSharedStoragePath(path)) {
            UriInfo uriInfo = constructUri(path);
            FileMode fileMode = getAndroidFileMode(mode);
            // An empty Android mode, for example from "x", refuses the open.
            if (fileMode.mode.length() > 0) {
                try {
                    if (isExist(uriInfo.uri, FileSystemObjectType.Any)) {
                        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uriInfo.uri, fileMode.mode);
                        fileDescriptor = pfd.detachFd();
                    }
                    else if (fileMode.canCreateFile) {
                        DocumentFile file = createFile(uriInfo);
                        if (file != null) {
                            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), fileMode.mode);
                            fileDescriptor = pfd.detachFd();
                        }
                    }
                } catch (Exception error) {
                    Log.e(TAG, "ERROR opening file. " + error.getLocalizedMessage());
                }
            }
        }

        return fileDescriptor;
    }

    public static boolean isFileExist(String path, boolean isDir) {
        return (path != null && isSharedStoragePath(path)) ? isExist(constructUri(path).uri, (isDir ? FileSystemObjectType.Dir : FileSystemObjectType.File)) : false;
    }

    public static boolean removeFile(String path) {
        return (path != null && isSharedStoragePath(path)) ? remove(constructUri(path).uri, false, false) : false;
    }

    public static boolean removeDir(String path, boolean recursive) {
        // The length test needs more than 16 characters, that is, longer than "/shared_storage/",
        // so the shared root itself can never be removed.
        return (path != null && isSharedStoragePath(path) && path.length() > kSharedStoragePrefix.length()+1)
                ? remove(constructUri(path).uri, true, recursive) : false;
    }

    public static boolean createDir(String path) {
        boolean success = false;
        if (path != null && isSharedStoragePath(path)) {
            success = true;

            // Splitting "/shared_storage/a/b" gives "", "shared_storage", "a", "b", so the walk
            // starts at index 2; empty segments from doubled separators are skipped.
            String[] separatedPath = path.split(File.separator);

            Uri uri = getSharedStorageRoot();
            DocumentFile file = DocumentFile.fromTreeUri(context, uri);
            for (int index=2; index < separatedPath.length; ++index) {
                if (separatedPath[index].length() > 0) {
                    String dirName = separatedPath[index].trim();
                    try {
                        // An existing entry with the same name is reused if it is a directory and
                        // aborts the walk if it is a file; a missing one is created.
                        DocumentFile nested = file.findFile(dirName);
                        if (nested != null) {
                            if (!nested.isDirectory()) {
                                success = false;
                                break;
                            }
                        } else {
                            nested = file.createDirectory(dirName);
                            if (nested == null) {
                                success = false;
                                break;
                            }
                        }
                        file = nested;
                    } catch (Exception error) {
                        Log.e(TAG, "ERROR create directory. " + error.getLocalizedMessage());
                        // After an exception the walk stops, so no later name is created under the
                        // wrong parent.
                        success = false;
                        break;
                    }
                }
            }
        }
        return success;
    }

    public static String[] listDir(String path) {
        // null is returned both for an empty directory and for any failure.
        String[] result = null;
        if (path != null && isSharedStoragePath(path)) {
            UriInfo uriInfo = constructUri(path);
            DocumentFile directory = DocumentFile.fromTreeUri(context, uriInfo.uri);
            if (directory != null) {
                try {
                    DocumentFile[] files = directory.listFiles();
                    if (files != null && files.length > 0) {
                        result = new String[files.length];
                        for (int index = 0; index < files.length; ++index) {
                            result[index] = files[index].getName();
                        }
                    }
                } catch (Exception error) {
                    Log.e(TAG, "ERROR list directory content. " + error.getLocalizedMessage());
                }
            }
        }
        return result;
    }


    // Private methods
    private static DocumentFile createFile(UriInfo uriInfo) {
        DocumentFile file = DocumentFile.fromTreeUri(context, uriInfo.parentDir);
        return (file != null && file.exists()) ? file.createFile("*/*", uriInfo.name) : null;
    }

    private static boolean isExist(Uri uri, FileSystemObjectType objectType) {
        DocumentFile file = DocumentFile.fromSingleUri(context, uri);
        // Any matches both kinds; Dir requires a directory and File requires a non-directory.
        return (file != null && file.exists() && (objectType == FileSystemObjectType.Any || file.isDirectory() == (objectType == FileSystemObjectType.Dir)));
    }

    // A missing object counts as removed
    private static boolean remove(Uri uri, boolean tree, boolean recursive) {
        // The tree flag picks a tree URI for directories and a single URI for files, and the
        // object's kind must match it, so removeFile on a directory fails.
        DocumentFile file = tree ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromSingleUri(context, uri);
        boolean success = true;
        if (file != null && file.exists()) {
            success = (file.isDirectory() == tree);
            if (success && !recursive && tree) {
                try {
                    // Without recursive set, only an empty directory is deleted.
                    success = (file.listFiles().length == 0);
                } catch (Exception error) {
                    Log.e(TAG, "ERROR list directory. " + error.getLocalizedMessage());
                    success = false;
                }
            }
            if (success)
                success = file.delete();
        }
        return success;
    }

    /**
     * Translates C-style fopen modes: "a" or "a+" gives "wa", "r" gives "r", "r+" gives "rw", "w"
     * gives "wt" and "w+" gives "rwt". Only append and write modes allow creating a missing file.
     * "a" is tested before "r" and "w", and other letters are ignored, so "rb" maps to "r".
     */
    private static FileMode getAndroidFileMode(String mode) {
        StringBuilder result = new StringBuilder();
        boolean canCreate = false;
        if (mode.contains("a")) {
            result.append("wa");
            canCreate = true;
        }
        else {
            boolean isReadWrite = mode.contains("+");
            if (mode.contains("r")) {
                result.append("r");
                if (isReadWrite)
                    result.append("w");
            } else if (mode.contains("w")) {
                if (isReadWrite)
                    result.append("r");
                result.append("wt");
                canCreate = true;
            }
        }
        return new FileMode(result.toString(), canCreate);
    }

    private static Uri getSharedStorageRoot() {
        List<UriPermission> permissions = (context != null) ? context.getContentResolver().getPersistedUriPermissions() : null;
        // Only the first persisted permission is used, in the order the resolver returns them;
        // having none gives Uri.EMPTY.
        return (permissions != null && permissions.size() > 0) ? permissions.get(0).getUri() : Uri.EMPTY;
    }

    private static String constructPath(Uri uri) {
        String rootPath = getSharedStorageRoot().getPath();
        String treeStr = rootPath.replace(kUriTree, kUriDocument);
        String path = uri.getPath().replace(treeStr, "");
        if (path.startsWith(File.separator))
            path = path.substring(1);

        return kSharedStoragePrefix + File.separator + path;
    }

    private static UriInfo constructUri(String path) {
        Uri uri = Uri.EMPTY;
        Uri parentDir = Uri.EMPTY;
        String name = "";

        Uri rootUri = getSharedStorageRoot();
        // For "/shared_storage/a b/c.txt" the segments give name "c.txt", uriPart
        // "%2Fa%20b%2Fc.txt" and parentPart "%2Fa%20b". The "shared_storage" segment is dropped
        // only while nothing has been appended yet.
        String[] separatedPath = path.split(File.separator);
        // "/shared_storage" alone splits to "" and "shared_storage", so uriPart stays empty and
        // the URI points at the root document itself.
        if (separatedPath.length > 0) {
            name = separatedPath[separatedPath.length - 1];
            StringBuilder uriPart = new StringBuilder();
            StringBuilder parentPart = new StringBuilder();
            for (int index = 0; index < separatedPath.length; ++index) {
                if (separatedPath[index].length() > 0 && (uriPart.length() > 0 || !separatedPath[index].equals(kSharedStorageName))) {
                    String encodedPart = Uri.encode(separatedPath[index]);
                    uriPart.append(kUriEncodedDelimiter).append(encodedPart);
                    if (index != separatedPath.length - 1)
                        parentPart.append(kUriEncodedDelimiter).append(encodedPart);
                }
            }
            String[] separatedRootPath = rootUri.getPath().split(File.separator);
            StringBuilder rootPart = new StringBuilder();
            // For a root path like "/tree/primary:Cam", the loop starts past "" and "tree" and
            // yields the encoded id "primary%3ACam".
            for (int index = 2; index < separatedRootPath.length; ++index) {
                if (separatedRootPath[index].length() > 0) {
                    if (rootPart.length() > 0)
                        rootPart.append(kUriEncodedDelimiter);
                    rootPart.append(Uri.encode(separatedRootPath[index]));
                }
            }

            String rootStr = rootPart.toString();

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(rootUri.getScheme());
            builder.authority(rootUri.getAuthority());
            // The complete document URI of the path.
            builder.encodedPath(kUriTree + rootStr + kUriDocument + rootStr + uriPart.toString());
            // With the examples above, the path becomes
            // "/tree/primary%3ACam/document/primary%3ACam%2Fa%20b%2Fc.txt".
            uri = builder.build();

            // A top-level name has an empty parentPart, so its parent is the bare tree URI, which
            // createFile opens as the tree root.
            builder.encodedPath(kUriTree + rootStr + (parentPart.length() > 0 ? (kUriDocument + rootStr + parentPart.toString()) : ""));
            parentDir = builder.build();
        }
        return new UriInfo(parentDir, uri, name);
    }

    private static boolean isSharedStoragePath(String path) {
        // The character after the prefix must be a separator, so "/shared_storage2/x" is rejected
        // while "/shared_storage" itself is accepted.
        return path.startsWith(kSharedStoragePrefix) &&
                (path.length() == kSharedStoragePrefix.length() || path.charAt(kSharedStoragePrefix.length()) == File.separatorChar) &&
                isSupported();
    }
}
