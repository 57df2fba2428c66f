/*
 * Firebase Cloud Messaging service that turns each incoming message into a high-priority
 * notification and passes refreshed registration tokens to native code. A message's data payload
 * becomes extras on an intent that opens XeomaMain. Its notification part supplies the title, the
 * body and an optional image URL, and the image is downloaded before the notification is shown.
 * The static block loads the native libraries that the native methods here call into.
 */
package com.zenlalin.xeoma;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class XeomaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "XeomaFirebaseMsgService";

    /**
     * The libraries load in array order when the class is initialised, before any native method
     * here can be called.
     */
    static
    {
        final String [] libraries = { "c++_shared", "mgraphxeoma" };

        for(String library : libraries)
            System.loadLibrary(library);
    }

    /**
     * Either part of the message may be absent: data stays null when the payload is empty, and
     * title, message and image stay null without a notification part. A notification is still
     * shown in both cases.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = null;
        String title = null;
        String message = null;
        Bitmap image = null;

        if ( remoteMessage.getData().size() > 0 ) {
            data = remoteMessage.getData();
        }

        if ( remoteMessage.getNotification() != null ) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();

            Uri imageUrl = remoteMessage.getNotification().getImageUrl();
            if ( imageUrl != null )
                image = getBitmapFromURL(imageUrl.toString());
        }

        showNotification( title, message, image, data );
    }

    @Override
    public void onNewToken(String token) {
        nativeSetCloudMessagingNotificationToken(token, XeomaMain.CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE);
    }

    /**
     * Returns the decoded bitmap, or null when the download fails or the data cannot be decoded;
     * the connection is disconnected on every path.
     */
    private Bitmap getBitmapFromURL( String strURL ) {
        Bitmap result = null;

        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                result = BitmapFactory.decodeStream(input);
            }
        }
        catch(Exception e) { }
        finally {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    private void showNotification( String title, String message, Bitmap image, Map<String, String> data ) {

        Intent intent = new Intent(this, XeomaMain.class);
        // With CLEAR_TOP and SINGLE_TOP together, an existing XeomaMain at the top of the task is
        // reused instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if ( data != null ) {
            for ( Map.Entry<String, String> entry : data.entrySet() ) {
                intent.putExtra( entry.getKey(), entry.getValue() );
            }
        }

        String channelId = getString(R.string.default_notification_channel_id );

        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the extras
        // of the same pending intent. From Android 12 on a mutability flag is required, so
        // FLAG_IMMUTABLE is used there instead of FLAG_ONE_SHOT.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT)
                        | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed at 0, so each message replaces the previous notification instead of
        // adding another.
        notificationManager.notify( 0, notificationBuilder.build() );
    }

    public native void nativeSetCloudMessagingNotificationToken( final String token, int cloudMessagingSystem);
}
