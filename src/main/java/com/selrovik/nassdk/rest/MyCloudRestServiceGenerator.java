package com.selrovik.nassdk.rest;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the NAS SDK. The services go through the NAS's own local address,
 * and the host header of each request names the cloud service it is meant for.
 */
public class MyCloudRestServiceGenerator {

    /**
     * Used when the caller passes a null base URL; requests then go to this host and rely on the
     * host header to reach the cloud service.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost/";

    private static MyCloudRestServiceGenerator instance;

    private final Retrofit retrofit;

    private MyCloudRestServiceGenerator(OkHttpClient client, String baseUrl,
                                        CallAdapter.Factory callAdapterFactory, Converter.Factory converterFactory) {
        // A null base URL or converter factory falls back to a default; the call adapter factory
        // is passed on as given.
        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl != null ? baseUrl : DEFAULT_BASE_URL)
                .addCallAdapterFactory(callAdapterFactory)
                .addConverterFactory(converterFactory != null ? converterFactory : GsonConverterFactory.create())
                .build();
    }

    /**
     * The first call creates the one instance; later calls return it as it is.
     */
    public static synchronized MyCloudRestServiceGenerator getInstance(OkHttpClient client, String baseUrl,
                                                                       CallAdapter.Factory callAdapterFactory,
                                                                       Converter.Factory converterFactory) {
        // Arguments of later calls are ignored even when they differ, so the first caller's
        // client, URL and factories stay for the life of the process.
        if (instance == null) {
            instance = new MyCloudRestServiceGenerator(client, baseUrl, callAdapterFactory, converterFactory);
        }
        return instance;
    }

    /**
     * Every service made here shares the one Retrofit instance, and with it its client and base
     * URL.
     */
    public <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
