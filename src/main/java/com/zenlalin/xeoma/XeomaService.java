/*
 * Runs a background service that passes a serialized byte payload to native code and polls native
 * code once a second to decide when to post a notification. onStartCommand takes the payload from
 * the intent and saves it Base64-encoded in shared preferences, or reads it back when the intent
 * is null. It then acquires a partial wake lock, starts native processing and starts the polling
 * thread once. onDestroy stops the poller, waits for it, then stops native processing and releases
 * the wake lock.
 */
package com.zenlalin.xeoma;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

/* Background Service */
public class XeomaService extends Service {
	static {
		System.loadLibrary("xeomaservice");
	}

	/**
	 * Polls the native flag and then sleeps a second, so a due notification is posted about a
	 * second after it becomes due.
	 */
	class NotificationProcessor implements Runnable {
		private final String LOG_TAG = "Notification Processor";
		private final long SLEEP_INTERVAL = 1000;

		/**
		 * Volatile because terminate runs on the service's thread while run reads the flag on the
		 * polling thread.
		 */
		private volatile boolean isRunning_ = true;

		public void terminate() {
			Log.d(LOG_TAG, "Terminated");
			isRunning_ = false;
		}

		@Override
		public void run() {
			while(isRunning_) {
				Log.d(LOG_TAG, "Processor running...");

				if (needToSendNotification()) {
					Log.d(LOG_TAG, "Send notification");
					sendNotification();
				}

				try {
					Thread.sleep(SLEEP_INTERVAL);
				} catch (InterruptedException e) {
					Log.d(LOG_TAG, "Interrupted");
					// An interrupt ends the loop just as terminate does.
					isRunning_ = false;
					e.printStackTrace();
				}
			}
		}
	}

	/* Native methods */
	public native void startProcessing(byte[] serializedData);
	public native void stopProcessing();
	public native boolean needToSendNotification();
	
	/* Variables */
	private SharedPreferences preferences;
	
	private NotificationProcessor notificationProcessor;
	private Thread notificationThread;
	
	/**
	 * One fixed id makes each new notification replace the previous one instead of adding another.
	 */
	private final int DEFAULT_NOTIFICATION_ID = 0;

	private final String LOG_TAG = "Xeoma Service";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(LOG_TAG, "Create service.");

		createNotificationBuilder();
		createNotificationManager();
		notificationProcessor = new NotificationProcessor();
		notificationThread = new Thread(notificationProcessor);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Wake Lock!");
		// Each start command acquires it and onDestroy releases it once, so it is not counted.
		wakeLock.setReferenceCounted(false);

		/* Used for old SDK */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// On platforms before Honeycomb the service starts itself here. A stored true
			// first-start flag is cleared and nothing starts; an absent or false flag resumes from
			// the saved payload through the null-intent path.
			preferences = getSharedPreferences(CommonConstants.PREFERENCES_NAME, MODE_PRIVATE);
			boolean isFirstStart = preferences.getBoolean(CommonConstants.IS_FIRST_START_KEY, false);
			if (isFirstStart) {
				preferences.edit().putBoolean(CommonConstants.IS_FIRST_START_KEY, false).apply();
			} else {
				onStartCommand(null, 0, 0);
			}	
		}
	}
	
	private void createNotificationBuilder() {
	    notificationBuilder = new NotificationCompat.Builder(this)
	    	.setContentTitle("Xeoma notification")
			.setSmallIcon(R.drawable.ic_launcher)
			.setAutoCancel(true);
	    
	    setPendingIntent();
	}
	
	private void setPendingIntent() {
	    Intent intent = new Intent(this, XeomaMain.class);
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
	    notificationBuilder.setContentIntent(contentIntent);
	}
	
	private void createNotificationManager() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private void sendNotification() {
		notificationBuilder.setWhen(System.currentTimeMillis());
		
	    // Sound, vibration and lights are used only while the screen is off; defaults of 0 post it
	    // silently.
	    if (!powerManager.isScreenOn()) {
	        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
	    } else {
	        notificationBuilder.setDefaults(0);
	    }

		notificationManager.notify(DEFAULT_NOTIFICATION_ID, notificationBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences preferences = getSharedPreferences(CommonConstants.PREFERENCES_NAME, MODE_PRIVATE);
		byte[] serializedData;
		
		if (intent != null) {
			Log.d(LOG_TAG, "Started mode");
			// The intent must carry extras holding the payload. It is saved so that a later
			// null-intent start can reuse it.
			serializedData = intent.getExtras().getByteArray(CommonConstants.SERIALIZED_DATA_KEY);
			preferences.edit().putString(CommonConstants.SERIALIZED_DATA_KEY, Base64.encodeToString(serializedData, Base64.DEFAULT)).apply();
		} else {
			Log.d(LOG_TAG, "Restarted mode");
			// A null intent is what the system passes when it restarts a START_STICKY service.
			serializedData = Base64.decode(preferences.getString(CommonConstants.SERIALIZED_DATA_KEY, ""), Base64.DEFAULT);
		}
		
		wakeLock.acquire();
		startProcessing(serializedData);
		// A later start command finds the polling thread already running.
		if (notificationThread.getState() == Thread.State.NEW) {
			notificationThread.start();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "Destroy");

		super.onDestroy();

		// Stopping and joining the poller first means needToSendNotification is no longer being
		// called when stopProcessing runs.
		notificationProcessor.terminate();
		try {
			notificationThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		stopProcessing();

		// The lock is held only if some start command ran, so release is guarded.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
