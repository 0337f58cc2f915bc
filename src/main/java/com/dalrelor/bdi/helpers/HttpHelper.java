package com.dalrelor.bdi.helpers;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class HttpHelper
{
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    public static OkHttpClient post()
    {
        return post(0);
    }

    public static OkHttpClient post(final int timeoutMS)
    {
        return createConnection(timeoutMS);
    }

    public static OkHttpClient get()
    {
        return get(5000);
    }

    public static OkHttpClient get(final int timeoutMS)
    {
        return createConnection(timeoutMS);
    }

    /**
     * All three timeouts take the value as milliseconds. In OkHttp zero disables a timeout, so post()
     * without an argument never times out.
     */
    public static OkHttpClient createConnection(final int timeoutMS)
    {
        return new OkHttpClient.Builder()
            .connectTimeout(timeoutMS, TimeUnit.MILLISECONDS) // connect timeout
            .readTimeout(timeoutMS, TimeUnit.MILLISECONDS) // socket timeout
            .writeTimeout(timeoutMS, TimeUnit.MILLISECONDS) // timeout
            .build();
    }
}
