/*
 * Drives the phone activity under Robolectric the way the native side calls it. Results are
 * checked two ways: through Robolectric shadows (started activities, permission requests,
 * clipboard, camera, SMS, notification channels) and through CoreLog, which returns the native
 * calls logged after a mark. Tests that check native calls take CoreLog.mark() before acting, so
 * only lines written afterwards count, and CoreLog.saw waits for calls made on other threads.
 * start() stores the controller, so stop() can tear the activity down after each test.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The phone app's jobs, called as the native core calls them on the activity Robolectric built. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(), or directly by a test that must act before setup; stop() reads it.
     */
    private ActivityController<XeomaMain> controller;

    /**
     * setup() runs create, start, resume and visible, so work the activity does on startup has
     * begun by the time this returns.
     */
    private XeomaMain start() {
        controller = Robolectric.buildActivity(XeomaMain.class).setup();
        return controller.get();
    }

    /**
     * Grants runtime permissions to the app; tests call it between the denied check and the
     * granted check.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Declares a system feature present. The camera, microphone and SMS tests call it before the
     * activity is built.
     */
    private void feature(String name) {
        shadowOf(app.getPackageManager()).setSystemFeature(name, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The content view's first child is taken to be the GL view; this cast fails if the layout
     * puts something else first.
     */
    private CustomGLSurfaceView glView() {
        return (CustomGLSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Tests search this string with contains for the permission they expect.
     */
    private static String requested(Activity activity) {
        return Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @After
    public void stop() {
        // Tests that destroy the activity themselves would otherwise be torn down twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void touchesKeysAndKeyboardReachTheCore() throws Exception {
        start();
        CustomGLSurfaceView view = glView();
        long mark = CoreLog.mark();
        // Two pointers, traced from the loop: id 0 at (10, 20) and id 1 at (30, 40).
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // The pointer index 1 sits in the action bits above ACTION_POINTER_INDEX_SHIFT, marking
        // the second pointer as the one going down.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The first logged argument matches MotionEvent's action code (DOWN 0, POINTER_DOWN 5,
        // MOVE 2), followed by x, y and, last, the pointer id. A move is logged once per pointer.
        assertTrue(CoreLog.saw(mark, "nativeOnMouseEvent(0, 0, 10, 20, 0)"));
        assertTrue(CoreLog.saw(mark, "nativeOnMouseEvent(5, 0, 30, 40, 1)"));
        assertTrue(CoreLog.saw(mark, "nativeOnMouseEvent(2, 0, 10, 20, 0)"));
        assertTrue(CoreLog.saw(mark, "nativeOnMouseEvent(2, 0, 30, 40, 1)"));

        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        // The second DOWN is stamped with the current uptime, and the looper then advances one
        // second. After that, a call with 1 as its second argument must appear; its position is
        // not checked.
        long now = android.os.SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CoreLog.saw(mark, "nativeOnMouseEvent(0, 1, "));

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A character event for 'h' followed by a character outside the Basic Multilingual Plane,
        // written as two UTF-16 surrogates.
        view.dispatchKeyEvent(new KeyEvent(0, "h\uD83D\uDE00", 0, 0));
        // Keycodes go with true (BACK 4, ENTER 66, DEL 67). The A key arrives as its character 97
        // with false, and the character event arrives one code unit at a time: 104 for 'h', then
        // the surrogates 0xD83D = 55357 and 0xDE00 = 56832.
        for (String call : new String[] {"4, true", "66, true", "67, true", "97, false", "104, false", "55357, false", "56832, false"}) {
            assertTrue(call, CoreLog.saw(mark, "nativeOnKey(" + call + ")"));
        }
        assertTrue(CoreLog.saw(mark, "nativeIsRenderingRequested() -> true"));

        // Measuring the view is enough to make the view report the input method to the core; the
        // arguments are not checked.
        view.measure(100, 100);
        assertTrue(CoreLog.saw(mark, "nativeOnIMEShow("));

        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        // The shadow InputMethodManager records whether showKeyboard showed or hid the soft input.
        controller.get().showKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        controller.get().showKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void clipboardAndSharing() {
        Activity activity = start();
        CustomGLSurfaceView view = glView();
        // Text round-trips through the system ClipboardManager.
        view.setTextToClipboard("camera 1");
        assertEquals("camera 1", view.getTextFromClipboard());

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // With a URI clip on the clipboard, the bitmap getter returns that URI as a string.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", view.getImageBitmapFromClipboard());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The share and clipboard calls take a Base64 string (flags 0, the DEFAULT mode) of
        // encoded image bytes; here that is a 4×4 PNG.
        String image = Base64.encodeToString(png.toByteArray(), 0);
        view.setImageToClipboard(image);
        // Setting an image clip leaves a content URI on the clipboard.
        assertEquals("content", view.getImageFromClipboard().getScheme());

        view.sendImageToAnotherApp(image);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser that wraps the real intent. The inner intent is typed
        // image/jpeg even though the input was PNG, and it carries the stored image as
        // EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The media library fails to store the next picture: the share goes out with an empty Uri.
        long next = ContentUris.parseId(send.getParcelableExtra(Intent.EXTRA_STREAM)) + 1;
        // The next id is taken to be the last share's id plus 1, which assumes the resolver hands
        // out ids in sequence; only that insert's output stream fails.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next), () -> { throw new IllegalStateException("storage full"); });
        view.sendImageToAnotherApp(image);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // openURL starts a plain VIEW intent with the URL as its data.
        view.openURL("https://example.com/help");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/help", open.getDataString());
    }

    @Test
    public void cameraStartsOnlyWithPermissionAndFeedsPreviewFrames() throws Exception {
        // One back-facing camera at id 0 and FEATURE_CAMERA_ANY must exist before start().
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        feature(PackageManager.FEATURE_CAMERA_ANY);
        XeomaMain main = start();

        // Without CAMERA, startCamera returns false and requests the permission instead.
        assertFalse(main.startCamera());
        assertTrue(requested(main).contains(Manifest.permission.CAMERA));

        grant(Manifest.permission.CAMERA);
        assertTrue(main.startCamera());
        // The main looper is drained before the private camera field and its preview state are
        // read.
        idle();
        // Read by reflection under its private name, so renaming the field breaks this test.
        Camera camera = ReflectionHelpers.getField(main, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Four callback buffers are queued for preview frames.
        assertEquals(4, shadowOf(camera).getAddedCallbackBuffers().size());
        Camera.Size size = camera.getParameters().getPreviewSize();
        long mark = CoreLog.mark();
        // Frame length is width × height × 3 / 2 bytes; for example, 640 × 480 gives 460800. The
        // logged call repeats that length, then the width, the height and 0.
        main.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        assertTrue(CoreLog.saw(mark, "nativeProcessPreviewFrame(byte[" + size.width * size.height * 3 / 2 + "], "
                + size.width + ", " + size.height + ", 0)"));
        assertTrue(main.setCameraFocus(Camera.Parameters.FOCUS_MODE_AUTO));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        // The camera is released once the main looper has run.
        main.stopCamera();
        idle();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void microphoneFormatIsSentAndRecordingAsksForPermission() throws Exception {
        feature(PackageManager.FEATURE_MICROPHONE);
        // Built but not yet set up, so the microphone below is listed before onCreate reads the
        // input devices.
        controller = Robolectric.buildActivity(XeomaMain.class);
        AudioDeviceInfo microphone = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        // Sample rates, channel masks and formats are written into the device's private port by
        // reflection.
        Object port = ReflectionHelpers.getField(microphone, "mPort");
        ReflectionHelpers.setField(port, "mSamplingRates", new int[] {48000, 44100});
        ReflectionHelpers.setField(port, "mChannelMasks", new int[] {AudioFormat.CHANNEL_IN_MONO});
        ReflectionHelpers.setField(port, "mFormats", new int[] {AudioFormat.ENCODING_PCM_16BIT});
        shadowOf(controller.get().getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(microphone));
        long mark = CoreLog.mark();
        controller.setup();
        // The logged rate is 44100 although 48000 comes first in the list.
        assertTrue(CoreLog.saw(mark, "nativeSendSoundInfoParameters(44100, 1, 2)"));

        // RECORD_AUDIO is not asked for at once. The test expects the request only after 2.5 s of
        // wall time and a drained main looper.
        Thread.sleep(2500);
        idle();
        assertTrue(requested(controller.get()).contains(Manifest.permission.RECORD_AUDIO));

        grant(Manifest.permission.RECORD_AUDIO);
        // The grant is passed back through onRequestPermissionsResult, as Android would after the
        // dialog, and that is what makes audio buffers reach the core here.
        controller.get().onRequestPermissionsResult(1001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(CoreLog.saw(mark, "nativeSendAudioBuffer(byte["));
    }

    @Test
    public void smsIsSentOnlyWithPermission() {
        feature(PackageManager.FEATURE_TELEPHONY);
        XeomaMain main = start();
        // Without SEND_SMS, no message is sent.
        main.sendSMS("+100", "alarm");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        grant(Manifest.permission.SEND_SMS);
        // An empty body goes out as a single space.
        main.sendSMS("+100", "");
        assertEquals("+100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(" ", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void updateAsksForStorageThenInstallsThroughTheFileProvider() throws Exception {
        // As on a device, the public folders lie in the external storage folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        XeomaMain main = start();
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // updateApplication first asks for WRITE_EXTERNAL_STORAGE; the copy and the install wait
        // for the grant.
        main.updateApplication(apk.getPath());
        idle();
        assertTrue(requested(main).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that the next started activity read below is the installer and not anything
        // started earlier.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(1001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The apk is copied into a subfolder of Downloads; length 3 matches the three bytes
        // written.
        File copy = new File(downloads, "xeoma/update.apk");
        assertEquals(3, copy.length());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a FileProvider content URI under the xeoma_updates path rather
        // than a file URI.
        assertEquals("content://com.zenlalin.xeoma.provider/xeoma_updates/update.apk", install.getDataString());
    }

    @Test
    public void permissionResultsShowSettingsDialogRestartAndClose() throws Exception {
        XeomaMain main = start();
        // A denial brings up a dialog whose positive button opens this app's details page in
        // Settings.
        main.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenlalin.xeoma", settings.getDataString());

        long mark = CoreLog.mark();
        // A granted READ_PHONE_STATE restarts the core. Destroying the activity afterwards starts
        // a fresh main activity, which the next assertion reads.
        main.onRequestPermissionsResult(1001, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(CoreLog.saw(mark, "nativeOnReStart()"));
        controller.pause().stop().destroy();
        assertEquals(XeomaMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        XeomaMain second = start();
        // closeApplication finishes the activity.
        second.closeApplication();
        assertTrue(second.isFinishing());
    }

    @Test
    public void identityAndTimeZone() throws Exception {
        XeomaMain main = start();
        assertFalse(XeomaMain.getDeviceID().isEmpty());
        // With no permission granted in this test, the IMEI comes back as an empty string rather
        // than null.
        assertEquals("", XeomaMain.getIMEI());
        assertEquals(TimeZone.getDefault().getID(), XeomaMain.getTimeZoneID());
        long mark = CoreLog.mark();
        main.setTimeZoneID();
        assertTrue(CoreLog.saw(mark, "nativeSetCurrentTimeZoneID(\"" + TimeZone.getDefault().getID() + "\")"));
        // Device info is four newline-separated lines, with the model first and the ABI last.
        String[] info = DeviceInfoHelper.getDeviceInfo().split("\n");
        assertEquals(4, info.length);
        assertTrue(info[0].startsWith("Device model: "));
        assertTrue(info[3].startsWith("Supported ABI: "));
    }

    @Test
    public void localeChangeRestartsTheCoreAndRenewsTheChannels() throws Exception {
        XeomaMain main = start();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The channel is deleted first, so the test can see whether the locale broadcast recreates
        // it.
        notifications.deleteNotificationChannel("default");
        long mark = CoreLog.mark();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertTrue(CoreLog.saw(mark, "nativeOnReStart()"));
        // The core restarts at once, but the channel returns only after the looper has advanced 5
        // s of delayed work.
        assertNull(notifications.getNotificationChannel("default"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(notifications.getNotificationChannel("default"));
    }

    @Test
    public void lowMemoryFlagReachesTheCore() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.lowMemory = true;
        // The flag is set before start(), so the first report says true. The later change to false
        // is picked up without any further call from the test, within the 5 s that saw waits.
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        long mark = CoreLog.mark();
        start();
        assertTrue(CoreLog.saw(mark, "nativeSetLowMemory(true)"));
        memory.lowMemory = false;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertTrue(CoreLog.saw(CoreLog.mark(), "nativeSetLowMemory(false)"));
    }

    @Test
    public void crashReportGoesToTheCoreThenToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handled = new ArrayList<>();
        // A recording handler is installed as the default, and the finally block puts the original
        // back.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handled.add(error));
        try {
            long mark = CoreLog.mark();
            RuntimeException crash = new RuntimeException("camera thread died");
            new TopExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The report begins with the device info, then a blank line, then the stack trace.
            // Newlines are written as escaped \n inside the log line, while the tab before "at"
            // stays raw.
            assertTrue(CoreLog.since(mark).stream().anyMatch(line -> line.startsWith("nativeCrashReport(\"Device model: ")
                    && line.contains("\\n\\njava.lang.RuntimeException: camera thread died\\n\tat ")));
            // After logging, TopExceptionHandler passes the same Throwable, once, to the recording
            // default handler.
            assertEquals(Arrays.asList(crash), handled);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void debugLoggerWritesTwentyFourHourTimestampsUntilDisabled() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15 o'clock, which a 12-hour clock would write as 03.
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // For example, at 09 UTC the offset is +6 h and at 20 UTC it is -5 h, so local time is 15
        // either way.
        TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600_000, "afternoon"));
        try {
            File folder = app.getCacheDir();
            DebugLogger logger = new DebugLogger(folder.getPath());
            logger.writeLogMessage("camera 1 online");
            // Disabling the logger before the second message keeps that message out of the file,
            // so only one line is written.
            logger.setLoggerEnabled(false);
            logger.writeLogMessage("not written");
            logger.close();
            File[] logs = new File(folder, "XeomaLog").listFiles();
            assertEquals(1, logs.length);
            // The file name is 14 digits with 15 in positions 9 and 10. The line is a dotted date,
            // a 24-hour time and two tabs before the message.
            assertTrue(logs[0].getName(), logs[0].getName().matches("\\d{8}15\\d{4}\\.txt"));
            List<String> lines = Files.readAllLines(logs[0].toPath());
            assertEquals(1, lines.size());
            assertTrue(lines.get(0), lines.get(0).matches("\\d{4}\\.\\d\\d\\.\\d\\d 15:\\d\\d:\\d\\d\t\tcamera 1 online"));
        } finally {
            // The default zone is restored so later tests see the original one.
            TimeZone.setDefault(zone);
        }
    }
}
