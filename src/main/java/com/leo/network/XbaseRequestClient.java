/*
 * Lazily creates one Retrofit service per API, each on its own OkHttpClient made by build. The
 * xBase and ad services share the xBase base URL, and the account service uses the account URL.
 * Every request passes an interceptor that redirects it through ServerSetting.rewrite and logs it
 * when debug or logging is on.
 */
package com.leo.network;

import android.content.Context;
import android.util.Log;

import com.leo.network.request.AdApiService;
import com.leo.network.request.XBaseAccountApiService;
import com.leo.network.request.XBaseApiService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Retrofit clients for the xBase API, the ad config and the account server. */
public enum XbaseRequestClient {
    Instance;

    private static final String TAG = "XbaseRequestClient";
    private static final String XBASE_URL = "http://api.service.example/";
    private static final String ACCOUNT_URL = "https://account.service.example/";

    private boolean debug;
    private boolean logging;
    private XBaseApiService xBaseApiService;
    private XBaseAccountApiService xBaseAccountApiService;
    private AdApiService adApiService;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Synchronized so that concurrent first calls create only one service instance.
     */
    public synchronized XBaseApiService getXBaseApiService() {
        if (xBaseApiService == null) {
            xBaseApiService = build(XBASE_URL).create(XBaseApiService.class);
        }
        return xBaseApiService;
    }

    public synchronized XBaseAccountApiService getxBaseAccountApiService(Context context) {
        if (xBaseAccountApiService == null) {
            xBaseAccountApiService = build(ACCOUNT_URL).create(XBaseAccountApiService.class);
        }
        return xBaseAccountApiService;
    }

    public synchronized AdApiService getAdApiService() {
        if (adApiService == null) {
            adApiService = build(XBASE_URL).create(AdApiService.class);
        }
        return adApiService;
    }

    private Retrofit build(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        request = request.newBuilder().url(ServerSetting.rewrite(request.url().toString())).build();
                        Response response = chain.proceed(request);
                        // The flags are read on each request, so a later setDebug or setLogging
                        // also affects services already built.
                        if (logging || debug) {
                            Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
                        }
                        return response;
                    }
                })
                .build();
        // The RxJava adapter lets service methods return Observables, and Gson turns JSON bodies
        // into reply types such as OkJson.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
