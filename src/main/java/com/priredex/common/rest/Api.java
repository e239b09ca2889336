/*
 * Declares the REST endpoints as a Retrofit interface whose calls return RxJava Observables. Most
 * responses are parsed as JSON, while server configs come back as raw text. Every path begins with
 * a slash, so Retrofit resolves it from the root of the base URL's host.
 */
package com.priredex.common.rest;

import com.google.gson.JsonElement;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface Api {

  @POST("/Session")
  Observable<JsonElement> loginUser(@Body JsonElement userDto);

  @GET("/Session")
  Observable<JsonElement> getSession(@QueryMap Map<String, String> params);

  @POST("/Users")
  Observable<JsonElement> register(@Body JsonElement userDto);

  @GET("/ServerCredentials")
  Observable<JsonElement> getCredentials(@QueryMap Map<String, String> sessionMap);

  @GET("/ServerLocations")
  Observable<JsonElement> getLocations(@QueryMap Map<String, String> params);

  @GET("/PortMap")
  Observable<JsonElement> getPortMap(@QueryMap Map<String, String> params);

  @GET("/ServerConfigs")
  Observable<String> getServerConfig(@QueryMap Map<String, String> params);

  @POST("/AndroidIPN")
  Observable<JsonElement> verifyPayment(@Body JsonElement userDto);

  /**
   * Sent as a form-encoded body built from the map's entries, not as JSON like the other POST
   * calls.
   */
  @FormUrlEncoded
  @POST("/Report/applog")
  Observable<JsonElement> postReport(@FieldMap Map<String, String> data);

}
