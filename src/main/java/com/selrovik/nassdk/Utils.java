/*
 * Static helpers that find the device's first non-loopback IPv4 or IPv6 address, tell whether the
 * device is the NAS from its build strings, and send a push notification. The push path builds a
 * logging OkHttp client and gets UserService and PushService from MyCloudRestServiceGenerator with
 * an RxJava2 call adapter. It fetches the user's email by cloud id, then posts a PushRequest built
 * from that email and the arguments. Both calls are RxJava2 observables chained through subscribe
 * callbacks.
 */
package com.selrovik.nassdk;

import android.os.Build;
import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.selrovik.nassdk.rest.MyCloudRestServiceGenerator;
import com.selrovik.nassdk.rest.api.PushService;
import com.selrovik.nassdk.rest.api.UserService;
import com.selrovik.nassdk.rest.request.PushRequest;
import com.selrovik.nassdk.rest.response.PushNotificationResponse;
import com.selrovik.nassdk.rest.response.User;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Walks every interface and address in enumeration order and returns the first non-loopback
     * address of the requested family; an address counts as IPv4 when its text has no ':'. IPv6
     * results lose any %zone suffix and are upper-cased, so fe80::1%wlan0 becomes FE80::1. Returns
     * the empty string when nothing matches or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = (sAddr.indexOf(':') < 0);

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * True when none of Build.MANUFACTURER, Build.MODEL or Build.BRAND contains its marker string.
     * The match is case-sensitive, and the NAS and non-NAS branches in MyCloudUIServer depend on
     * it.
     */
    public static boolean isNotWdNas() {
        return !(Build.MANUFACTURER.contains("westerndigital") || Build.MODEL.contains("Western")
                || Build.BRAND.contains("westerndigital"));
    }

    public static void sendPushNotification(final String myCloudId, final String subject,
                                            final String message, final String locale){
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs the full request and response bodies of both calls.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .addInterceptor(interceptor);
        MyCloudRestServiceGenerator restServiceGenerator= MyCloudRestServiceGenerator.getInstance(okHttpBuilder.build(),null, RxJava2CallAdapterFactory.create(),null);
        final UserService userService = restServiceGenerator.createService(UserService.class);
        final PushService pushService= restServiceGenerator.createService(PushService.class);

        // Keeps only the first user entry's email. An empty data list makes get(0) throw inside
        // map, which RxJava routes to onError below, so no push is sent.
        userService.getObservableUserDetails(myCloudId)
                .map(new Function<User, String>() {
                    @Override
                    public String apply(User user) throws Exception {
                        String email = user.getData().get(0).getEmail();
                        Log.e(TAG,"email---> "+email);
                        return email;
                    }
                })
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String email) {
                        // Each list holds exactly one entry: the fetched email, and the
                        // URL-encoded cloud id.
                        List<String> emailIds = new ArrayList<>();
                        emailIds.add(email);

                        List<String> userIds = new ArrayList<>();
                        try {
                            // UTF-8 is a charset every Java platform must support, so this catch
                            // is not expected to run; if it did, userIds would stay empty.
                            String userId = URLEncoder.encode(myCloudId, "UTF-8");
                            userIds.add(userId);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        PushRequest pushRequest = new PushRequest();
                        pushRequest.setEmailIds(emailIds);
                        pushRequest.setUserIds(userIds);
                        // The event type is fixed to APP_UPDATE for every push sent here; subject,
                        // content and locale come straight from the arguments.
                        pushRequest.setEventType("APP_UPDATE");
                        pushRequest.setContent(message);
                        pushRequest.setLocale(locale);
                        pushRequest.setSubject(subject);

                        // The push is sent only from onNext, after the email lookup has succeeded;
                        // errors from either call are only printed.
                        pushService.sendObservablePushNotification(pushRequest)
                                .subscribe(new Observer<PushNotificationResponse>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(PushNotificationResponse pushNotificationResponse) {
                                        Log.e(TAG,pushNotificationResponse.getData());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
