/*
 * Builds Retrofit-backed Api instances for a given base URL, and hands out through get() one
 * shared MyApi that the rest of the code uses.
 */
package com.priredex.common.rest;

import de.blinkt.openvpn.logging.LogUtil;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiFactory {


  public static Api createApi(String baseUrl) {
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
      @Override
      public void log(String message) {
        LogUtil.logDebug(message);
      }
    });
    OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();
    // The scalars converter is registered before Gson, so String return types such as
    // getServerConfig receive the raw body while JsonElement types fall through to Gson.
    Retrofit restAdapter = new Retrofit.Builder()
            .client(httpClient)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    return restAdapter.create(Api.class);
  }

  /**
   * volatile makes the double-checked locking in get publish a fully built MyApi to other threads.
   */
  private static volatile MyApi api;

  public static Api get() {
    if (api == null) {
      synchronized (ApiFactory.class) {
        if (api == null) {
          api = new MyApi();
        }
      }
    }
    return api;
  }
}
