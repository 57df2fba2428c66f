/*
 * Declares Retrofit endpoints that POST a PushRequest as JSON to one notification path. The four
 * methods differ only in result type: a Call or an RxJava Observable, each either decoded into
 * PushNotificationResponse or left raw. No request goes out until a Call is executed or enqueued,
 * or an Observable is subscribed.
 */
package com.selrovik.nassdk.rest.api;

import com.selrovik.nassdk.rest.request.PushRequest;
import com.selrovik.nassdk.rest.response.PushNotificationResponse;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PushService {
// CALLS

    @Headers({"host:service.client.url", "Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("client/v1/client/notification")
    Call<PushNotificationResponse> sendPushNotification(@Body PushRequest pushRequest);

    /**
     * The ResponseBody is not decoded, so the caller must read and close it to release the
     * connection.
     */
    @Headers({"host:service.client.url", "Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("client/v1/client/notification")
    Call<ResponseBody> sendPushNotificationRaw(@Body PushRequest pushRequest);

// OBSERVABLES
    @Headers({"host:service.client.url", "Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("client/v1/client/notification")
    Observable<PushNotificationResponse> sendObservablePushNotification(@Body PushRequest pushRequest);

    @Headers({"host:service.client.url", "Content-Type: application/json", "Cache-Control: no-cache"})
    @POST("client/v1/client/notification")
    Observable<ResponseBody> sendObservablePushNotificationRaw(@Body PushRequest pushRequest);

}
