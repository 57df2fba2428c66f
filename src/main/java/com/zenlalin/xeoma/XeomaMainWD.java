/*
 * Activity that starts StartupService when it becomes visible, unless that service is already
 * running. It stops the service when the close button is pressed or the activity is destroyed.
 */
package com.zenlalin.xeoma;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class XeomaMainWD extends Activity {

    private static final String TAG = "XeomaMainWD";

    Button btnClose;

    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "On Create");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_wd);

        btnClose = findViewById(R.id.buttonClose);

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                stopCoreService();
                finish();
            }
        });
    }

    public void onStart() {

        Log.d(TAG, "On Start");

        super.onStart();

        startCoreService();
    }

    public void onResume() {

        Log.d(TAG, "On Resume");

        super.onResume();
    }

    @Override
    protected void onStop() {

        Log.d(TAG, "On Stop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d(TAG, "On destroy");

        // Stopping here as well as on close means that leaving through back or finish also stops
        // the service; a second stopService does nothing extra.
        stopCoreService();
    }

    public void startCoreService() {

        // Checking the running-service list first keeps the start intent from being sent again
        // each time the activity becomes visible.
        if ( !isCoreServiceRunning() )
        {
            Intent startServiceIntent = new Intent(this, StartupService.class);

            startServiceIntent.putExtra("MyCloudId", "1234");

            startService( startServiceIntent );
        }
    }

    public void stopCoreService() {

        Intent stopServiceIntent = new Intent( getBaseContext(), StartupService.class);
        stopService( stopServiceIntent );
    }

    /**
     * Matches StartupService by class name in getRunningServices. On Android 8 and later that call
     * lists only the caller's own services, which is enough for this check.
     */
    private boolean isCoreServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (StartupService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
