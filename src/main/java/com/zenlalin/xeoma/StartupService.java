/*
 * Runs the native core as a service. onCreate sets a default uncaught exception handler, starts
 * native logging in the root folder, loads OEM resources when the asset can be read, and sets
 * storage paths in WD mode. onStartCommand logs the intent and starts the core with the WD start
 * constant, zero scale and device info. onDestroy stops the core before the base class shuts down,
 * and createMyCloudUIServer supplies a MyCloudWD bound to the application context.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selrovik.nassdk.BaseStartupService;
import com.selrovik.nassdk.MyCloudUIServer;

public class StartupService extends BaseStartupService {
    private final String LOG_TAG = "StartupService";
    private final double NO_SCALE = 0.0;
    private PathsManager pathsManager = null;

    private XeomaMain nativeMethodsStorage;

    public StartupService() {
        // Created in the constructor so the native wrapper exists before onCreate uses it.
        nativeMethodsStorage = new XeomaMain();
    }

    @Override
    public MyCloudUIServer createMyCloudUIServer() {
        return new MyCloudWD(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        Context applicationContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

        String sdcardPath = MyCloudWD.getRootFolder(applicationContext);
        nativeMethodsStorage.nativeInitLogger(sdcardPath);

        byte[] serializedOEMResources = new OEMResourcesReader(this).getSerializedOEMResources();
        // null means the asset was missing or unreadable, and OEM initialisation is skipped.
        if (serializedOEMResources != null) {
            nativeMethodsStorage.nativeInitOEMResources(serializedOEMResources);
        }

        pathsManager = new PathsManager(applicationContext);
        pathsManager.setPaths(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            Log.w(LOG_TAG, "onStartCommand:  intent == null  !!!");
        } else {
            if (intent.getAction() != null) {
                Log.d(LOG_TAG, "onStartCommand: Action --> " + intent.getAction());
            }
            if (intent.getExtras() != null) {
                Log.d(LOG_TAG, "onStartCommand: StartupService extras --> " + intent.getExtras().getString("MyCloudId"));
            }
        }

        Log.d(LOG_TAG, "onStartCommand. Start Service. Flags: " + flags + ", StartId: " + startId);
        // Runs on every start command, not only the first.
        nativeMethodsStorage.nativeOnCreate(CommonConstants.START_CORE_WD, NO_SCALE, DeviceInfoHelper.getDeviceInfo());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy: Stop native core!");
        nativeMethodsStorage.nativeStopCore();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        // Returning null means clients cannot bind.
        return null;
    }
}
