/*
 * Lazily created singleton holding one OkHttpClient for API calls, with fixed connect, read and
 * write timeouts. Each request first passes through an interceptor that may replace its scheme,
 * host and port from the skin.server system property. It then passes through an
 * HttpLoggingInterceptor, so the log shows the rewritten URL.
 */
package com.talleto.skin.biz.api;

import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 接口请求共用的OkHttpClient，日志经HttpLog输出。
 * 系统属性skin.server设置了基础地址时，每个请求的协议、主机和端口换成它的，路径和内容不变。
 */
public class ApiHttp {

    public static final String SERVER_PROPERTY = "skin.server";

    /**
     * Double-checked locking in obtain relies on this field being volatile.
     */
    public static volatile ApiHttp mApiHttp;
    public OkHttpClient okHttpClient;

    public static ApiHttp obtain() {
        if (null == mApiHttp) {
            synchronized (ApiHttp.class) {
                if (null == mApiHttp) {
                    mApiHttp = new ApiHttp();
                }
            }
        }
        return mApiHttp;
    }

    public ApiHttp() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLog());
        // BODY level logs the headers and the full request and response bodies of every call.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(redirect(chain.request()));
                    }
                })
                .addInterceptor(loggingInterceptor)
                .build();
    }

    private static Request redirect(Request request) {
        // Read on every request, so changing the property affects the next call without rebuilding
        // the client.
        String server = System.getProperty(SERVER_PROPERTY);
        // An empty value skips parsing, and an unparsable one makes HttpUrl.parse return null;
        // either way the request goes out unchanged.
        HttpUrl base = TextUtils.isEmpty(server) ? null : HttpUrl.parse(server);
        if (base == null) {
            return request;
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
        return request.newBuilder().url(url).build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
