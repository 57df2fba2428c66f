/*
 * Android service base that, once created, builds the subclass's embedded HTTP server on a
 * background thread and starts it, then stops it when the service is destroyed. Subclasses only
 * supply the server through createMyCloudUIServer, and binding is not supported because onBind
 * returns null.
 */
package com.selrovik.nassdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public abstract class BaseStartupService extends Service {

    private static final String TAG = "BaseStartupService";
    MyCloudUIServer mUiServer;

    public BaseStartupService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startUiServer();
    }

    private void startUiServer() {
        if (mUiServer == null) {
            // Creation runs on its own thread because every MyCloudUIServer constructor calls
            // getPort, which may make an HTTP request, and Android forbids network calls on the
            // main thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mUiServer = createMyCloudUIServer();
                    try {
                        mUiServer.start();
                    } catch (IOException e) {
                        Log.e(TAG, "Ui Server start failed with " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    public abstract MyCloudUIServer createMyCloudUIServer();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopUiServer(this);
        super.onDestroy();
    }
    public void stopUiServer(Context context ){
        Log.e(TAG, "stopUiServer ");
        mUiServer.stop();
    }


}
