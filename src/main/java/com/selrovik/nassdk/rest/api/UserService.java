/*
 * Declares Retrofit GET endpoints that fetch user details for the userId query parameter, as a
 * Call or an RxJava Observable, decoded into User or kept as a raw ResponseBody.
 */
package com.selrovik.nassdk.rest.api;

import com.selrovik.nassdk.rest.response.User;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface UserService {
    // CALLS

    @GET("authservice/v1/auth0/user")
    @Headers({"host:service.auth.url"})
    Call<User> getUserDetails(@Query("userId") String userId);

    @GET("authservice/v1/auth0/user")
    @Headers({"host:service.auth.url"})
    Call<ResponseBody> getUserDetailsRaw(@Query("userId") String userId);

    // OBSERVABLES

    @GET("authservice/v1/auth0/user")
    @Headers({"host:service.auth.url"})
    Observable<User> getObservableUserDetails(@Query("userId") String userId);

    /**
     * Each subscription sends its own request, and the raw body must be closed after reading.
     */
    @GET("authservice/v1/auth0/user")
    @Headers({"host:service.auth.url"})
    Observable<ResponseBody> getObservableUserDetailsRaw(@Query("userId") String userId);
}
