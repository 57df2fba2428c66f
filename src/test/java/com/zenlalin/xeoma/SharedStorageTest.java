package com.zenlalin.xeoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class SharedStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installProvider() {
        FolderDocumentsProvider.install();
    }

    private ActivityController<XeomaMain> start() {
        return Robolectric.buildActivity(XeomaMain.class).setup();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedFolderBecomesTheSharedStoragePaths() throws Exception {
        ActivityController<XeomaMain> main = start();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        long mark = CoreLog.mark();
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri("Xeoma")));
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        for (String path : new String[] {"ExternalStorage", "Picture", "Video", "Document"}) {
            assertTrue(path, CoreLog.saw(mark, "nativeSet" + path + "DirPath(\"/shared_storage\")"));
        }
        main.pause().stop().destroy();
    }

    @Test
    public void laterAsksAgainAndIgnoreIsRemembered() {
        ActivityController<XeomaMain> main = start();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        main.pause().stop().destroy();

        ShadowAlertDialog.reset();
        main = start();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.getSharedPreferences("com.zenlalin.xeoma", 0).getBoolean("isSharedDirIgnored", false));
        main.pause().stop().destroy();

        ShadowAlertDialog.reset();
        start().pause().stop().destroy();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The core's view of shared storage, once the user has granted the folder "Xeoma". */
    private void grantTree() {
        StorageAccess.setApplicationContext(app);
        app.getContentResolver().takePersistableUriPermission(FolderDocumentsProvider.treeUri("Xeoma"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private static FileDescriptor descriptor(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", fd);
        return descriptor;
    }

    @Test
    public void coreReadsAndWritesFilesInTheTree() throws Exception {
        grantTree();
        File folder = new File(Environment.getExternalStorageDirectory(), "Xeoma");

        assertTrue(StorageAccess.createDir("/shared_storage/archive//front"));
        assertTrue(new File(folder, "archive/front").isDirectory());
        String log = "/shared_storage/archive/front/events.log";
        try (FileOutputStream out = new FileOutputStream(descriptor(StorageAccess.openFileDescriptor(log, "w")))) {
            out.write("motion".getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(descriptor(StorageAccess.openFileDescriptor(log, "a")))) {
            out.write(" again".getBytes(StandardCharsets.UTF_8));
        }
        try (FileInputStream in = new FileInputStream(descriptor(StorageAccess.openFileDescriptor(log, "r")))) {
            assertEquals("motion again", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("motion again", Files.readString(new File(folder, "archive/front/events.log").toPath()));

        assertTrue(StorageAccess.isFileExist(log, false));
        assertFalse(StorageAccess.isFileExist(log, true));
        assertTrue(StorageAccess.isFileExist("/shared_storage/archive/front", true));
        assertFalse(StorageAccess.isFileExist("/shared_storage/archive/front", false));
        assertArrayEquals(new String[] {"events.log"}, StorageAccess.listDir("/shared_storage/archive/front"));

        assertFalse(StorageAccess.createDir(log + "/deeper"));
        assertFalse(StorageAccess.removeFile("/shared_storage/archive"));
        assertFalse(StorageAccess.removeDir("/shared_storage/archive", false));
        assertTrue(StorageAccess.removeFile(log));
        assertFalse(new File(folder, "archive/front/events.log").exists());
        assertTrue(StorageAccess.removeDir("/shared_storage/archive/front", false));
        assertTrue(StorageAccess.createDir("/shared_storage/archive/back/2024"));
        assertTrue(StorageAccess.removeDir("/shared_storage/archive", true));
        assertFalse(new File(folder, "archive").exists());
    }

    @Test
    public void pathsOutsideTheTreeAndBadModesAreRefused() {
        grantTree();
        assertEquals(-1, StorageAccess.openFileDescriptor("/sdcard/events.log", "w"));
        assertEquals(-1, StorageAccess.openFileDescriptor("/shared_storage_old/events.log", "w"));
        assertEquals(-1, StorageAccess.openFileDescriptor("/shared_storage/events.log", ""));
        assertEquals(-1, StorageAccess.openFileDescriptor("/shared_storage/events.log", "x"));
        assertEquals(-1, StorageAccess.openFileDescriptor("/shared_storage/missing.log", "r"));
        assertFalse(StorageAccess.createDir("/sdcard/archive"));
        assertFalse(StorageAccess.removeDir("/shared_storage", true));
        assertFalse(StorageAccess.removeDir("/shared_storage/", true));
        assertNull(StorageAccess.listDir("/sdcard"));
    }
}
