/*
 * Hosts the one activity that connects Android to a native core loaded from shared libraries.
 * Lifecycle callbacks, permission results, locale changes and notification intents are forwarded
 * to native methods, and public methods such as startCamera, showKeyboard and sendSMS expose
 * device actions. onCreate runs a fixed setup order and reads the XeomaType from manifest
 * meta-data; that type then gates notifications, camera, microphone, SMS and APK updates. A
 * TaskHandlerManager polls native state between onResume and onPause, and some native calls go
 * through mGLView.queueEvent so they run on the GL thread. The static self and packageManager let
 * static helpers such as getDeviceID and getIMEI reach the activity.
 */
package com.zenlalin.xeoma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the preview-frame and error callback for the legacy Camera opened in startCameraInner.
 */
public class XeomaMain extends Activity implements Camera.PreviewCallback, Camera.ErrorCallback

{
	private static final String TAG = "XeomaApp";

	static {
		System.loadLibrary("c++_shared");
		System.loadLibrary("openal");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("mgraphxeoma");
	}

    /**
     * Handles permission requests on the main looper for code that only holds mHandler. The weak
     * reference keeps queued messages from holding a finished activity alive.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public MessageHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	Activity activity = mActivity.get();

        	if (activity != null)
        	{
        		// The what values are the small message codes REQUEST_PERMISSION_AUDIO_MS and
        		// REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE, not the 1001-range request codes;
        		// both requests end in onRequestPermissionsResult.
        		if (msg.what == REQUEST_PERMISSION_AUDIO_MS)
        		{
        			requestPermission(self, android.Manifest.permission.RECORD_AUDIO);
        		}
				else if (msg.what == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE)
				{
					requestPermission(self, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
        	}
        }
    }

	/**
	 * Implemented in the libraries loaded above; the ones passed to mGLView.queueEvent run on the
	 * GL thread, and the rest run on the calling thread.
	 */
	public native void nativeInitJava ();
	public native void nativeInitLogger (final String logAddress);
	public native void nativeInitStorageAccess(final Class sharedStorage, final String dirStr);
	public native void nativeOnCreate(final int startParameter, final double scaleCoefficient,
									  final String deviceInfo);
	public native void nativeOnReStart();
	public native void nativeOnStart();
	public native void nativeOnStop ();
	public native void nativeSetCameraParameter();
    public native boolean nativeIsRenderingRequested();
    public native void nativeProcessPreviewFrame (final byte [] byteBuffer, int width, int height, int rotationDegrees);
    public native void nativeCheckKeyboardVisibility();

    public native boolean nativeIsServerStarted();
    public native byte[] nativeGetSerializedServerList();
    public native void nativeSendLanguage(String userLang);
    public native void nativeSetCurrentTimeZoneID(final String timeZoneID);
    public native void nativeInitOEMResources(final byte[] serializedData);
    public native void nativeSetCloudMessagingNotificationToken(final String token, final int cloudMessagingSystem);
    public native void nativeClearCloudMessagingNotificationData();
    public native void nativeAddCloudMessagingNotificationData(final String key, final String value);
    public native void nativeSetNewCloudMessagingNotification();
    public native void nativeSetLowMemory(final boolean isLowMem);
    public native void nativeStopCore();
    public native void nativeProcessSMS();
    public native void nativeProcessUpdateRequest();
    public native void nativeProcessCameraRequests();
    public native void nativeOnIdle();

	/**
	 * Set near the end of onCreate; the static helpers and MessageHandler read it, so before that
	 * point getDeviceID falls back differently and getIMEI returns an empty string.
	 */
	static private Activity self;
    private CustomGLSurfaceView mGLView;
    SharedPreferences preferences;
	/**
	 * Static so that getIMEI, which has no instance, can check for telephony support.
	 */
	static private PackageManager packageManager;
	/**
	 * Number of preallocated frame buffers handed to the camera; each one is returned in
	 * onPreviewFrame after native processing.
	 */
	private static final int CAMERA_CALLBACK_BUFFERS_NUMBER = 4;

	private SurfaceView surfaceView;
	private Camera camera;
	private Camera.Parameters cameraParameters;
	private boolean cameraStarted;
	/**
	 * Set in onPause when camera or microphone were running, so onResume restarts only what was
	 * active and then clears the flag.
	 */
	private boolean needToResumeCameraActivity;
	private boolean needToResumeMicrophoneActivity;
	private Camera.Size selectedPreviewSize;

	/**
	 * Path of a downloaded APK awaiting install; an empty string means no update is pending, which
	 * updateApplicationExecute and the permission result both check.
	 */
	private static String xeomaApkUpdatePath = "";

	/**
	 * Request codes for permission and activity results; every runtime permission request in this
	 * class uses REQUEST_PERMISSIONS_USER.
	 */
	final private static int REQUEST_PERMISSIONS_USER = 1001;
	final private static int REQUEST_PERMISSIONS_CONFIG = 1002;
	final private static int REQUEST_RESTART = 1003;
	final private static int REQUEST_PERMISSION_SHARED_FOLDER = 1004;
	/**
	 * Width and height in pixels of the preview SurfaceView, which gives the legacy camera a
	 * display surface while staying close to invisible.
	 */
	final private static int surfaceViewSize = 1;
	final public static int REQUEST_PERMISSION_AUDIO_MS = 1;
	final public static int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;

    private final static String keyXeomaType = "XeomaType";
	/**
	 * Stays Undefined when the manifest value is missing or unknown, which turns off camera, SMS,
	 * microphone and update handling.
	 */
	private XeomaType xeomaType = XeomaType.Undefined;

	/**
	 * Set by restart(); onDestroy checks it to relaunch the app in a new task.
	 */
	private boolean isRestartRequested = false;
	private boolean closeAppRequested = false;

	private MemoryHelper memoryHelper;
	private TaskHandlerManager taskHandlerManager;

	private final MessageHandler mHandler = new MessageHandler(this);
	private int usedCameraIndex = -1;
	private boolean canUseYV12;
	private AudioRecordProcessorWrapper microphoneProcessor;
	/**
	 * Atomic and volatile so the getters at the end of the class see the latest value when they
	 * are called off the main thread.
	 */
	private final AtomicBoolean bHasAudioRecordPermission = new AtomicBoolean(false);
	private final AtomicBoolean bAudioRecordPermissionDeniedCompletely = new AtomicBoolean(false);
	private volatile AudioDeviceInfo preferredAudioRecordDevice = null;

	private BroadcastReceiver langReceiver = null;

    /**
     * Registers the locale receiver only when none is held, so repeated calls from onCreate and
     * onStart add no duplicates; onStop unregisters it and sets the field to null.
     */
    protected BroadcastReceiver setupLangReceiver () {
        if (langReceiver == null) {
            langReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    XeomaMain.this.nativeOnReStart();
                    // Resources and notification channel names are refreshed 5000 ms after
                    // nativeOnReStart, on the main thread.
                    final Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Resources res = XeomaMain.this.getResources();
                            Configuration conf = res.getConfiguration();
                            // Applies the new default locale to this activity's resources so
                            // getString in createNotificationChannel returns text in the new
                            // language.
                            conf.setLocale(Locale.getDefault());
                            res.updateConfiguration(conf, null);
                            // Creating a channel with an existing id updates its name, so this
                            // renames the channels for the new language.
                            XeomaMain.this.createNotificationChannel();
                        }
                    }, 5000);
                }
            };

			IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
			registerReceiver(langReceiver, filter);
		}

		return langReceiver;
	}

	/**
	 * Must run after setContentView, because addContentView adds this 1x1 view on top of the
	 * existing GL content; startCameraInner uses its holder as the preview display.
	 */
	public void createPreview ()
	{
		surfaceView = new SurfaceView(this);

		surfaceView.setZOrderOnTop (true);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		addContentView (surfaceView, new ViewGroup.LayoutParams(surfaceViewSize, surfaceViewSize));
	}

	/**
	 * Copies inputPath/inputFile to outputPath under the same file name, creating outputPath
	 * first; an existing target file is overwritten.
	 */
	private void copyFile(String inputPath, String inputFile, String outputPath) throws IOException {
		try {
			//create output directory if it doesn't exist
			File dir = new File (outputPath);
			if (!dir.exists()) dir.mkdirs();            

			try (InputStream in = new FileInputStream(inputPath + File.separator + inputFile);
				 OutputStream out = new FileOutputStream(outputPath + File.separator + inputFile)) {
				// Streams in 1024-byte chunks until read returns -1, so files of any size are
				// copied without loading them whole.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);

				out.flush();
			}
		}
		// The caller shows the failure instead of installing a missing or partial file.
		catch (Exception e) { e.printStackTrace(); throw e; }
	}

	/**
	 * Only the Full type installs updates. Without storage permission the path is kept and
	 * MessageHandler requests the permission; when it is granted, onRequestPermissionsResult sees
	 * the non-empty path and continues with updateApplicationExecute.
	 */
	void updateApplication (String path)
	{
		if (xeomaType == XeomaType.Full)
		{
			xeomaApkUpdatePath = path;

			if (hasPermission (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				updateApplicationExecute();
			} else {
				Message message = mHandler.obtainMessage();
				message.what = REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE;
				mHandler.sendMessage (message);
			}
		}
	}

	void updateApplicationExecute ()
	{
		// An empty path means no update is pending, so a storage grant with no pending update does
		// nothing.
		if (!xeomaApkUpdatePath.isEmpty ())
		{
			try
			{
				String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				File newApkFile = new File (xeomaApkUpdatePath);
				String inputPath = newApkFile.getParent();
				// The APK is copied into a "xeoma" folder under the public Downloads directory,
				// and the installer is pointed at that copy.
				String outputPath = downloadPath + File.separator + "xeoma";
				copyFile(inputPath, newApkFile.getName(), outputPath);

				Intent promptInstall = new Intent(Intent.ACTION_VIEW);
				promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String filePath = downloadPath + File.separator + "xeoma" + File.separator + newApkFile.getName();
				File fileToInstall = new File (filePath);

				Uri uriToInstall;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					uriToInstall = FileProvider.getUriForFile(this, getPackageName() + ".provider", fileToInstall);
					promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				else
				{
					uriToInstall = Uri.fromFile(fileToInstall);
				}

				promptInstall.setDataAndType(uriToInstall, "application/vnd.android.package-archive");
				startActivity(promptInstall);
			}
			catch (Exception e)
			{
				Log.e(TAG,"Problems with updating application: " + e.getMessage());
				showMessage(getString(R.string.update_manually));
			}
		}
	}

	/**
	 * Handles results for REQUEST_PERMISSIONS_USER and passes other codes to the superclass. A
	 * single result can list several permissions; each one is logged and acted on by name, and any
	 * denial at all leads to the settings dialog afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions, final int[] grantResults)
	{
		if (REQUEST_PERMISSIONS_USER == requestCode)
		{
			boolean granted = true;

			for (int i = 0; i < grantResults.length; i++)
			{
				Log.i(TAG, permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED  ? " granted" : " denied"));

				if (grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					Log.w (TAG, "W A R N I N G! Permission denied: " + permissions[i]);
					granted = false;
				}

				// A denial with no rationale to show marks RECORD_AUDIO as denied completely,
				// which is how the platform reports a permanent refusal after a denial.
				if (permissions[i].equals(android.Manifest.permission.RECORD_AUDIO)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						bHasAudioRecordPermission.set(true);
					} else {
						bHasAudioRecordPermission.set(false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (!ActivityCompat.shouldShowRequestPermissionRationale(
									self, android.Manifest.permission.RECORD_AUDIO)) {
								bAudioRecordPermissionDeniedCompletely.set(true);
							}
						}
					}
				} else if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					// Resumes an update that updateApplication deferred while waiting for storage
					// permission.
					if (!xeomaApkUpdatePath.isEmpty () && grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						updateApplicationExecute ();
					}
				} else if (permissions [i].equals(android.Manifest.permission.CAMERA))
				{
					// startCamera asked for the camera permission; once it is granted, the camera
					// start is retried.
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						startCamera ();
					}
				}
			}

			if (!granted)
			{
				showPermissionDialog(this);
			}

			// A READ_PHONE_STATE grant restarts the app through restart() and onDestroy, so setup
			// runs again now that the permission is held.
			for (int index = 0 ; index < grantResults.length; index++)
			{
				String permission = permissions[index];
				if (permission != null && permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
					if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
						restart();
					}
				}
			}

		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/**
	 * Offers to open the app's settings page so a denied permission can be enabled there; the
	 * continue button only dismisses the dialog.
	 */
	private void showPermissionDialog(Context context) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

		alertBuilder.setTitle(getResources().getString(R.string.app_name));
		alertBuilder.setMessage(R.string.dialog_text);

		alertBuilder.setPositiveButton(R.string.dialog_key_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				openApplicationSettings();
			}
		});

		alertBuilder.setNegativeButton(R.string.dialog_key_continue, null);

		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * The settings page is opened for result, but onActivityResult does not handle
	 * REQUEST_PERMISSIONS_CONFIG; failures are only logged.
	 */
	private void openApplicationSettings() {
		Intent appSettingsIntent = new Intent();
		appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		appSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
		try {
			startActivityForResult(appSettingsIntent, XeomaMain.REQUEST_PERMISSIONS_CONFIG);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}


	/**
	 * Posts a long toast to the UI thread, so it can be called from any thread; the anonymous
	 * Runnable holds the text through init.
	 */
	private void showMessage(final String text) {
		this.runOnUiThread(new Runnable() {
			String str;
			public Runnable init(String str) {
				this.str = str;
				return this;
			}

			public void run() {
				try {
					Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e(TAG, "Problems with showing Toast. Additional info: " + e.getMessage());
				}
			}
		}.init(text));
	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent data) {
		Log.d(TAG, new Object() {
		}.getClass().getEnclosingMethod().getName());
		super.onActivityResult(requestCode, resultCode, data);

		// After the user picks a folder, the grant is persisted so it survives restarts, and the
		// paths are rebuilt with access to the new folder.
		if (requestCode == REQUEST_PERMISSION_SHARED_FOLDER) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Log.d(TAG, "REQUEST_PERMISSION_SHARED_FOLDER data = " + data);

				Uri uri = data.getData();
				// A persisted grant also makes requestPermissionsToSharedFolder skip its dialog on
				// later launches.
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				initPathManager();
			}
		}
	}

	/**
	 * Marks the restart for onDestroy and tells the native core.
	 */
	private void restart() {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		isRestartRequested = true;
		nativeOnReStart();
	}

	/**
	 * Compares with PERMISSION_GRANTED; any other result counts as missing.
	 */
	private static boolean hasPermission(Context context, String perm)
	{
		if (ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		return false;
	}

	/**
	 * Asks only when the permission is missing; the answer arrives later in
	 * onRequestPermissionsResult, so callers cannot rely on the permission right after this
	 * returns.
	 */
	private static void requestPermission(Context context, String perm)
	{
		if (!hasPermission (context, perm))
		{
			ActivityCompat.requestPermissions((Activity)context, new String[] {perm}, REQUEST_PERMISSIONS_USER);
		}
	}

	/**
	 * On Android 10 and newer, offers to pick a shared folder when no persisted folder grant
	 * exists and the user has not chosen to ignore it. Errors while building the dialog are only
	 * logged.
	 */
	private void requestPermissionsToSharedFolder() {
		try {
			if (!preferences.getBoolean(CommonConstants.IS_SHARED_DIR_IGNORED, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
				// Any persisted grant, for any folder, counts as already having access.
				if (uriPermissions == null || uriPermissions.size() == 0) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									try {
										Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
										intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
										startActivityForResult(intent, REQUEST_PERMISSION_SHARED_FOLDER);
									} catch (Exception e) {
										showMessage(getResources().getString(R.string.shared_dir_error));
										Log.e(TAG, e.getMessage());
									}
									break;
								// Ignore stores a flag so the dialog never returns; Later stores
								// nothing, so the dialog appears again on the next onCreate.
								case DialogInterface.BUTTON_NEGATIVE:
									preferences.edit().putBoolean(CommonConstants.IS_SHARED_DIR_IGNORED, true).apply();
									break;
								case DialogInterface.BUTTON_NEUTRAL:
									break;
							}
						}
					};

					new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.app_name))
							.setMessage(getResources().getString(R.string.shared_dir_caption))
							.setPositiveButton(getResources().getString(R.string.shared_dir_ok), listener)
							.setNeutralButton(getResources().getString(R.string.shared_dir_later), listener)
							.setNegativeButton(getResources().getString(R.string.shared_dir_ignore), listener).show();
				}
			}
		} catch (Exception e) { Log.e(TAG, e.getMessage()); }
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Called before super.onCreate so the native side is set up before any other native call
		// below.
		nativeInitJava();
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

		super.onCreate(savedInstanceState);

		// Preferences must be loaded before getStartParameter and requestPermissionsToSharedFolder
		// read them.
		preferences = getSharedPreferences(CommonConstants.PREFERENCES_NAME, MODE_PRIVATE);
		packageManager = getPackageManager();

		// The type is resolved first because the notification, permission, microphone and
		// start-parameter steps below depend on it.
		initXeomaType();
		StorageAccess.setApplicationContext(getApplicationContext());
		nativeInitStorageAccess(StorageAccess.class, StorageAccess.kSharedStoragePrefix);

		// WD builds create no notification channels.
		if (xeomaType != XeomaType.WD) {
			createNotificationChannel();
		}

		// Phone-state permission is requested below Android 10 only and not for the Client type;
		// granting it triggers restart().
		if (xeomaType != XeomaType.Client) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				requestPermission(this, android.Manifest.permission.READ_PHONE_STATE);
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		requestPermissionsToSharedFolder();
		// Three-letter ISO 639-2 code, for example "eng" for English.
		String userLang = java.util.Locale.getDefault().getISO3Language();
		nativeSendLanguage(userLang);

		// Handles a notification intent that launched the activity; onNewIntent covers intents
		// that arrive while it is already running.
		setNativeNotificationData(getIntent());

		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

		self = this;

		getDeviceID();

		Log.v (TAG, "OnCreate");

		// The first input device the AudioManager reports becomes the preferred recording device;
		// with no inputs it stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo [] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
			if (audioDevices.length >= 1) {
				preferredAudioRecordDevice = audioDevices[0];
			}
		}

		// Only the Full type records from the microphone, and only when the device has one;
		// onPause and onResume stop and restart it.
		if (xeomaType == XeomaType.Full) {
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
			microphoneProcessor = new AudioRecordProcessorWrapper(mHandler, MediaRecorder.AudioSource.MIC, this);
			microphoneProcessor.start();
			}
		}

	    // The native logger is initialized with the external storage root.
	    String logDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		nativeInitLogger (logDirPath);

        // OEM resources are passed only when the reader returns data.
        byte [] serializedOEMResData = new OEMResourcesReader(this).getSerializedOEMResources();

        if (serializedOEMResData != null) {
            nativeInitOEMResources(serializedOEMResData);
        }

		DisplayHelper displayHelper = new DisplayHelper (this);
		initPathManager();
		setTimeZoneID();
		// The logger, OEM resources, storage paths and time zone are all set up above before the
		// native core is created.
		nativeOnCreate(this.getStartParameter(), displayHelper.getScaleCoefficient(),
				DeviceInfoHelper.getDeviceInfo());

		// requestWindowFeature must come before setContentView, otherwise the platform throws.
		setFullScreenMode();
		initializeCustomGLSurfaceView();
		setContentView (mGLView);

		createPreview();
		memoryHelper = new MemoryHelper(this);
		// Handlers are added here but only start in onResume.
		initTaskHandlerManager();

        setCloudMessagingNotificationToken();

		// Records a permission that was granted in an earlier run, since no result callback
		// arrives for it.
		if (hasPermission (self, android.Manifest.permission.RECORD_AUDIO))
		{
			bHasAudioRecordPermission.set(true);
		}
		setupLangReceiver();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        setNativeNotificationData(intent);
    }

	private void initPathManager() {
		new PathsManager(this).setPaths(false);
	}

    /**
     * Always clears earlier data first. An intent is forwarded only when it has both the _s and _a
     * extras; then every extra is passed as a key and its string value, and the native side is
     * told a new notification arrived.
     */
    private void setNativeNotificationData (Intent intent)
    {
        nativeClearCloudMessagingNotificationData();

        if (intent != null && intent.hasExtra(CLOUD_MESSAGING_DATA_KEY_SERVER_ID)
                && intent.hasExtra(CLOUD_MESSAGING_DATA_KEY_ACCOUNT_ID)) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                Set<String> keys = extras.keySet();

                for (String key : keys)
                {
                    nativeAddCloudMessagingNotificationData(key, extras.get(key).toString());
                }

                nativeSetNewCloudMessagingNotification();
            }
        }
    }

	/**
	 * Client builds always start without the core. Otherwise the flag saved in onStop decides: if
	 * the server was running last time only the client starts, else both; isSideLoaded picks the
	 * full or limited variant.
	 */
	private int getStartParameter(){
		int startParameter = 0;
		if (xeomaType == XeomaType.Client)
			startParameter = CommonConstants.START_CLIENT_LIMITED_WITHOUT_CORE_RUN_ABILITY;
		else if (preferences.getBoolean(CommonConstants.IS_SERVER_STARTED_KEY, false))
			startParameter = getClientOnlyStartParameter();
		else
			startParameter = getCoreAndClientStartParameter();
		return startParameter;
	}

	private int getClientOnlyStartParameter()
	{
		return isSideLoaded() ? CommonConstants.START_CLIENT_ONLY : CommonConstants.START_CLIENT_ONLY_LIMITED;
	}

	private int getCoreAndClientStartParameter()
	{
		return isSideLoaded() ? CommonConstants.START_CORE_AND_CLIENT_FULL : CommonConstants.START_CORE_AND_CLIENT_LIMITED;
	}

	/**
	 * Counts as sideloaded if the app label matches the literal in the code, ignoring case, or,
	 * failing that, if the package manager reports no installer package.
	 */
	private boolean isSideLoaded()
	{
		boolean sideloadedByName = false;
		boolean sideloadedByInfo = false;

		ApplicationInfo applicationInfo = getApplicationInfo();
		if(applicationInfo != null){
			String applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
			sideloadedByName = applicationName.equalsIgnoreCase("Xeoma");
		}


		if(!sideloadedByName){
			String packageName = getPackageName();
			if(packageName != null && !packageName.isEmpty()) {
				String installerPackageName = packageManager.getInstallerPackageName(packageName);
				sideloadedByInfo = installerPackageName == null || installerPackageName.isEmpty();
			}
		}
		return sideloadedByName || sideloadedByInfo;
	}

	/**
	 * Focus settings make the GL view receive keys and touches, which showKeyboard relies on when
	 * it asks for focus again.
	 */
	private void initializeCustomGLSurfaceView()
	{
		mGLView = new CustomGLSurfaceView(this);
		mGLView.setZOrderOnTop (true);
		mGLView.setFocusable(true);
		mGLView.requestFocus();
		mGLView.setFocusableInTouchMode (true);
		mGLView.requestFocusFromTouch();
	}

	/**
	 * Each TaskHandler gets its first argument and a callback; the SMS, camera-parameter and
	 * low-memory checks use 1000, updates, camera requests and keyboard checks use 50, and
	 * rendering and idle use 20.
	 */
	private void initTaskHandlerManager()
	{
		taskHandlerManager = new TaskHandlerManager();

		TaskHandler [] handlers =
		{
				new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
					@Override
					public void processTask ()
					{
						nativeProcessSMS();
					}

					@Override
					public void onStop () {}
				}),

				new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
					@Override
					public void processTask ()
					{
						nativeSetCameraParameter();
					}

					@Override
					public void onStop () {}
				}),

				new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
					@Override
					public void processTask ()
					{
						nativeSetLowMemory (memoryHelper.isLowMemoryDetected());
					}

					@Override
					public void onStop () {}
				}),

                new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
                    @Override
                    public void processTask ()
                    {
                        nativeProcessUpdateRequest();
                    }

                    @Override
                    public void onStop () {}
                }),

				new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
					@Override
					public void processTask ()
					{
						nativeProcessCameraRequests ();
					}

					@Override
					public void onStop () {}
				}),

				new TaskHandler(20, new TaskHandler.TaskHandlerCallback() {
					@Override
					public void processTask ()
					{
						processRenderingRequest();
					}

					@Override
					public void onStop () {}
				}),

				new TaskHandler(20, new TaskHandler.TaskHandlerCallback() {
					@Override
					public void processTask ()
					{
						// nativeOnIdle is queued onto the GL thread instead of running on the
						// handler's thread.
						mGLView.queueEvent(new Runnable(){
							@Override
							public void run() {
		                    	nativeOnIdle();
							}});
					}

					@Override
					public void onStop () {}
				}),

                new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
                    @Override
                    public void processTask ()
                    {
                        nativeCheckKeyboardVisibility();
                    }

                    @Override
                    public void onStop () {}
                })
		};

		// onResume starts every handler and onPause stops them all.
		for (TaskHandler handler: handlers)
		{
			taskHandlerManager.addHandler(handler);
		}
	}

	/**
	 * Ends the activity; onDestroy relaunches it only if a restart was also requested.
	 */
	public void closeApplication()
	{
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		closeAppRequested = true;

		XeomaMain.this.finish();
	}

	/**
	 * Logs the action and coordinates and consumes the event, so touches that reach the activity
	 * are not passed on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName()
				+ ". " + event.getAction() + " @" + event.getX() + "x" + event.getY());

		return true;
	}

	/**
	 * Removes the title bar.
	 */
	private void setFullScreenMode()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onStart() {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		super.onStart();
		// Keeps the screen on while the activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// onStop unregisters the locale receiver, so a return from the background registers it again.
		setupLangReceiver();

		// Runs on the GL thread so native start happens where the GL context lives.
		mGLView.queueEvent(new Runnable(){
			@Override
			public void run() {
				nativeOnStart();
			}});
	}

	@Override
	public void onResume() {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		super.onResume();

		mGLView.onResume();

		// Only the camera stopped by onPause is reopened; a camera never started stays closed.
		if (needToResumeCameraActivity) {
			startCameraInner();
			needToResumeCameraActivity = false;
		}

		if (microphoneProcessor != null && needToResumeMicrophoneActivity) {
			microphoneProcessor.start();
			needToResumeMicrophoneActivity = false;
		}

		taskHandlerManager.startHandlers();
	}
	/**
	 * Does nothing if a camera is already open. It opens the first back camera, sets the 1x1
	 * preview surface, queues callback buffers sized for one frame and starts the preview; any
	 * failure after opening releases the camera through stopCameraInner.
	 */
	public void startCameraInner()
	{
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

		if (camera == null)
		{
			camera = openBackFacingCamera();

			if (camera != null)
			{
				if (initializeCameraParameters ())
				{
					try
					{
						camera.setPreviewDisplay(surfaceView.getHolder());

						selectedPreviewSize = cameraParameters.getPreviewSize();

						if (selectedPreviewSize != null) {
							// Bytes per frame are width times height times format bits over 8; for
							// example a 640x480 NV21 preview at 12 bits per pixel gives
							// 640*480*12/8 = 460800 bytes.
							int bufferSize = selectedPreviewSize.width * selectedPreviewSize.height *
									ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8;
							for (int i = 0; i < CAMERA_CALLBACK_BUFFERS_NUMBER; i++) {
								byte[] b = new byte[bufferSize];
								camera.addCallbackBuffer(b);
							}

							camera.setPreviewCallbackWithBuffer(this);
						}
						else {
							// Without a known size no buffers can be sized, so the callback
							// without buffers is used; onPreviewFrame then skips the frames.
							camera.setPreviewCallback(this);
						}

						try {
							camera.startPreview();
						}
						catch (Exception e) {
							Log.e(TAG, "Problems with starting camera preview. Additional info: " + e.getMessage());
							stopCameraInner();
						}
					}
					catch (IOException e)
					{
						Log.e(TAG,"Problems with camera preview appeared. Additional info: " + e.getMessage());
						stopCameraInner();
					}
				}
				else {
					// A camera whose parameters cannot be read is released so the next start
					// attempt opens it again.
					camera.release();
					camera = null;
				}
			}
		}
	}

	/**
	 * Returns the first back-facing camera that opens, or null when none exists or opening throws;
	 * usedCameraIndex records which one, for the rotation math.
	 */
	private Camera openBackFacingCamera()
	{
		Camera cam = null;

		try
		{
			int cameraCount = Camera.getNumberOfCameras();
			Camera.CameraInfo camInfo = new Camera.CameraInfo();

			for (int i = 0 ; i < cameraCount; i++)
			{
				Camera.getCameraInfo( i, camInfo );

				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					cam = Camera.open (i);
					usedCameraIndex = i;
					if (cam != null)
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e (TAG,"Camera failed to open. Additional info: " + e.getMessage());
		}

		return cam;
	}

	/**
	 * Caches the parameters that setCameraFocus later changes; false means the camera can't be
	 * configured.
	 */
	private boolean initializeCameraParameters () {

		boolean res = true;
		try
		{
			cameraParameters = camera.getParameters();
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "Camera parameters initialization failed" + e.getMessage());
			res = false;
		}

		return res;
	}

	/**
	 * Uses the cached parameters, so before any camera is opened the call fails and returns false,
	 * just as for a focus mode the camera rejects.
	 */
	public boolean setCameraFocus(String focusMode)
	{
		boolean res = true;


		try {
			cameraParameters.setFocusMode(focusMode);
			camera.setParameters(cameraParameters);

		} catch (Exception e) {
			Log.e(TAG, "FOCUS MODE " + focusMode + " NOT AVAILABLE");

			res = false;
		}
		return res;
	}

	/**
	 * Returns false when the type, missing camera hardware or a missing permission prevents
	 * starting now; the actual start is posted to the main looper. If permission was just
	 * requested, a later grant calls this method again.
	 */
	public boolean startCamera()
	{
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		requestPermission (this, android.Manifest.permission.CAMERA);

		boolean res = true;
		if ((xeomaType == XeomaType.Full || xeomaType == XeomaType.Client) &&
				packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
				&& hasPermission(this, android.Manifest.permission.CAMERA))
		{
			Handler handler = new Handler (getMainLooper());
			final Runnable r = new Runnable()
			{
				public void run()
				{
					startCameraInner ();
				}
			};

			handler.post(r);
		}
		else
		{
			res = false;
		}

		return res;
	}

	/**
	 * Stops polling, the GL view, camera and microphone, saving resume flags so onResume restores
	 * the same state.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

		taskHandlerManager.stopHandlers();

		mGLView.onPause();

		if (camera != null)
		{
			needToResumeCameraActivity = true;
			stopCameraInner ();
		}

		if (microphoneProcessor != null) {
			needToResumeMicrophoneActivity = true;
			microphoneProcessor.stop();
		}

		super.onPause();
	}

	/**
	 * Clears the callback before stopping so no more frames reach onPreviewFrame, then releases
	 * and nulls the camera so startCameraInner can reopen it.
	 */
	public void stopCameraInner()
	{
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

		if (camera != null)
		{

			camera.setPreviewCallback(null);
			camera.stopPreview();

			camera.release();
			camera = null;
		}
	}

	/**
	 * Posts the stop to the main looper, the thread where startCamera also runs startCameraInner.
	 */
	public void stopCamera()
	{
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		Handler handler = new Handler (getMainLooper());
		final Runnable r = new Runnable()
		{
			public void run()
			{
				stopCameraInner ();
			}
		};

		handler.post(r);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		// The receiver is dropped here and registered again in onStart.
		if (langReceiver != null) {
			unregisterReceiver(langReceiver);
			langReceiver = null;
		}
		super.onStop();

		// Saves whether the server is running so getStartParameter on the next launch chooses a
		// client-only start.
		boolean serverStarted = this.nativeIsServerStarted();
		preferences.edit().putBoolean(CommonConstants.IS_SERVER_STARTED_KEY, serverStarted).apply();

		mGLView.queueEvent(new Runnable(){
			@Override
			public void run() {
				nativeOnStop();
			}});
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		super.onDestroy();
		// A new task is started from the launcher intent with clear flags, so the restarted app
		// begins with a fresh back stack.
		if (isRestartRequested) {
			Context ctx = getBaseContext();
			Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.w(TAG, "Restart Activity");
			startActivity(launchIntent);
		}
	}

	/**
	 * Runs on the UI thread. Showing needs the GL view to get focus first and is skipped if it
	 * doesn't; hiding uses the view's window token.
	 */
	public void showKeyboard (boolean bShow)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null)
				{
					if (bShow)
					{
						if (mGLView.requestFocus())
						{
							imm.showSoftInput (mGLView, 0);
						}
					}
					else
					{
						imm.hideSoftInputFromWindow (mGLView.getWindowToken(), 0);
					}
				}
			}
		});
	}

	/**
	 * Tries each DRM scheme in order and keeps the first non-empty device-unique-id property,
	 * formatted by Arrays.toString as a bracketed list of signed byte values such as "[12, -3,
	 * ...]". Each MediaDrm is released in finally; if every scheme fails the result is an empty
	 * string.
	 */
	public static String getDRMDeviceId ()
	{
		final UUID [] wellKnownUUIDs =
				{
						// Widevine
						new UUID (0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL),
						// CENC
						new UUID (0x1077EFECC0B24D02L, 0xACE33C1E52E2FB4BL),
						// ClearKey
						new UUID (0xE2719D58A985B3C9L, 0x781AB030AF78D30EL),
						// PlayReady
						new UUID (0x9A04F07998404286L, 0xAB92E65BE0885F95L)
				};

		String deviceId = "";

		for (UUID drmId : wellKnownUUIDs)
		{
			MediaDrm mediaDrm = null;

			try {
				mediaDrm = new MediaDrm (drmId);
				deviceId = Arrays.toString(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));
			}
			catch (Exception e)
			{
				Log.e (TAG, "DRM NOT AVAILABLE");
			}
			finally
			{
				if (mediaDrm != null) {
					mediaDrm.release ();
				}
			}

			if (!deviceId.isEmpty ())
			{
				break;
			}
		}

		return deviceId;
	}

	/**
	 * On Android 8 and newer the DRM id comes first. If it is empty, the ANDROID_ID setting is
	 * used once self is set; below Android 8 with no self, the DRM id is tried as the last
	 * fallback.
	 */
	public static String getDeviceID ()
	{
		String retDevID = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			retDevID = getDRMDeviceId ();
		}

		if (retDevID.isEmpty ())
		{
			if (null != self)
			{
				retDevID = Settings.Secure.getString(self.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				retDevID = getDRMDeviceId ();
			}
		}

		return retDevID;
	}

	/**
	 * Needs self and telephony hardware; it logs both SIM slots but returns only the first slot's
	 * IMEI.
	 */
	public static String getIMEI ()
	{
		String retIMEI = "";

		// On Android 10 and newer an empty string is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (null != self && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			{
				TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(self);

				String imeiSIM1 = telephonyInfo.getImeiSIM1();
				String imeiSIM2 = telephonyInfo.getImeiSIM2();

				boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
				boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

				boolean isDualSIM = telephonyInfo.isDualSIM();

				Log.v(TAG, " IME1 : " + imeiSIM1
						+ "\n IME2 : " + imeiSIM2
						+ "\n IS DUAL SIM : " + isDualSIM
						+ "\n IS SIM1 READY : " + isSIM1Ready
						+ "\n IS SIM2 READY : " + isSIM2Ready
						+ "\n");

				retIMEI = imeiSIM1;
			}
		}

		return retIMEI;
	}

	/**
	 * Sends the default time zone id, for example "Europe/Berlin", to the native core.
	 */
	public void setTimeZoneID () {
        final String timeZoneID = getTimeZoneID ();
        Log.d (TAG, "Timezone ID is " + timeZoneID);
        nativeSetCurrentTimeZoneID(timeZoneID);
    }

    public static String getTimeZoneID () {
        return TimeZone.getDefault().getID();
    }

	/**
	 * Requests the permission and sends only if it is already granted, so a first call with no
	 * permission sends nothing. An empty text is replaced by a single space because
	 * sendTextMessage rejects an empty body.
	 */
	public void sendSMS (String phone, String text) {
		Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
		requestPermission (this, android.Manifest.permission.SEND_SMS);
		if (xeomaType == XeomaType.Full && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
				hasPermission(this, android.Manifest.permission.SEND_SMS)) {
			SmsManager smsManager = SmsManager.getDefault();
			if (smsManager != null) {
				smsManager.sendTextMessage(phone, null, text.isEmpty() ? " " : text, null, null);
			}
		}
	}


    /**
     * Parsed by name from manifest meta-data in initXeomaType; Undefined is also the result of any
     * failure.
     */
    private static enum XeomaType
	{
		Undefined,
		WD,
		Full,
		Client,
	}

	/**
	 * Polled by a task handler; the GL view redraws only when the native side asks for it.
	 */
	public void processRenderingRequest ()
	{
		if (nativeIsRenderingRequested())
		{
			mGLView.requestRender ();
		}
	}

	@Override
	public void onPreviewFrame(final byte[] byteBuffer, Camera camera) {

		// Without a preview size the frame's dimensions are unknown, so it is skipped.
		if (null != camera && null != selectedPreviewSize) {
			nativeProcessPreviewFrame(byteBuffer, selectedPreviewSize.width, selectedPreviewSize.height,
                    getRotationForPreviewFramesInDegrees());
			// The buffer is handed back to the camera only after native processing returns, since
			// the camera reuses it for a later frame.
			camera.addCallbackBuffer(byteBuffer);
		}
	}

	/**
	 * Inverts the display rotation, then combines it with the sensor orientation. Example: display
	 * at ROTATION_90 gives (360-90)%360 = 270; a back sensor at 90 gives (90+270)%360 = 0, and a
	 * front sensor at 270 gives (270-270+360)%360 = 0. If the sensor data can't be read, the
	 * inverted display rotation is returned.
	 */
	private int getRotationForPreviewFramesInDegrees()
	{
		int degrees = 0;

		if (usedCameraIndex >= 0)
		{
			int rotation = getWindowManager().getDefaultDisplay().getRotation();

			switch (rotation) {
				case Surface.ROTATION_90:
					degrees = 90;
					break;

				case Surface.ROTATION_180:
					degrees = 180;
					break;

				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			degrees = (360 - degrees) % 360;

			try {
				CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
				String[] cameraIds = manager.getCameraIdList();
				// The legacy camera index is used to look up the camera2 id list and is skipped if
				// it is out of range.
				if (cameraIds.length > usedCameraIndex) {
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[usedCameraIndex]);
					Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
					if (orientation != null) {
						final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
						boolean isFrontCamera = facing != null
								&& facing == CameraCharacteristics.LENS_FACING_FRONT;
						degrees = isFrontCamera
								? (orientation - degrees + 360) % 360
								: (orientation + degrees) % 360;

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return degrees;
	}

    /**
     * Camera errors are only logged; the camera stays open.
     */
    @Override
    public void onError(int error, Camera camera) {
        Log.v (TAG, "Camera ERROR: " + error);
    }

    /**
     * A missing meta-data bundle, a missing key or a name that matches no constant all throw and
     * end in Undefined.
     */
    private void initXeomaType() {
		try {
			xeomaType = XeomaType.valueOf(
					getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(keyXeomaType));
			Log.d(TAG, "Init Xeoma Type: '" + xeomaType + "'\n");
		} catch (Exception e) {
			Log.e(TAG, "Failed Init Xeoma Type: " + e.getMessage());
			xeomaType = XeomaType.Undefined;
		}
	}

    /**
     * Extra keys that setNativeNotificationData requires on a notification intent; 0 tags tokens
     * from the Firebase system.
     */
    public static final int CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE = 0;
    public static final String CLOUD_MESSAGING_DATA_KEY_SERVER_ID = "_s";
    public static final String CLOUD_MESSAGING_DATA_KEY_ACCOUNT_ID = "_a";

    /**
     * The token arrives asynchronously on the listener; failures are logged and the native side
     * gets no token.
     */
    private void setCloudMessagingNotificationToken() {
	    try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        }
                        else {
                            String token = task.getResult();
                            nativeSetCloudMessagingNotificationToken(token, CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE);
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Builds both channels at high importance on Android 8 and newer; ids and names come from
	 * string resources, so a locale change followed by this call renames them. Exceptions are only
	 * printed.
	 */
	private void createNotificationChannel () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Map<String, CharSequence> notificationChannels = new HashMap<>();

                notificationChannels.put(getString(R.string.default_notification_channel_id),
                        getString(R.string.default_notification_channel_name));

                notificationChannels.put(getString(R.string.newsletter_channel_id),
                        getString(R.string.newsletter_channel_name));

                NotificationManager notificationManager = null;

                for (Map.Entry<String, CharSequence> pair : notificationChannels.entrySet()) {
                    NotificationChannel notificationChannel = NotificationApiHelper.createChannel(pair.getKey(),
                            pair.getValue(), NotificationManager.IMPORTANCE_HIGH);

                    // The NotificationManager is looked up once, on the first channel.
                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) NotificationApiHelper.getSystemService(this,
                                NotificationManager.class);
                    }

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AudioDeviceInfo getPreferredAudioRecordDevice () {
	    return preferredAudioRecordDevice;
	}

	public boolean hasAudioRecordPermission () {
	    return bHasAudioRecordPermission.get();
	}

	/**
	 * True only after a RECORD_AUDIO denial for which the platform would show no rationale.
	 */
	public boolean isAudioRecordPermissionDeniedCompletely() {
	    return bAudioRecordPermissionDeniedCompletely.get();
	}
}
