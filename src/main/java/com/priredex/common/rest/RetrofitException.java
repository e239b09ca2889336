/*
 * Wraps Retrofit HTTP errors so that the error response body is read once and kept as a string for
 * later use.
 */
package com.priredex.common.rest;

import java.io.IOException;

import retrofit2.HttpException;
import retrofit2.Response;

public class RetrofitException extends HttpException {

  private final String responseString;

  public RetrofitException(Response<?> response) {
    super(response);
    // Falls back to "{}" if the body cannot be read, so a caller that parses it as JSON gets an
    // empty object.
    String tmpResponseString = "{}";
    try {
      tmpResponseString = response.errorBody().string();
    } catch (IOException ignore) {
    }
    responseString = tmpResponseString;
  }

  public RetrofitException(HttpException in) {
    this(in.response());
  }

  public static Throwable wrapIfIsRetrofit(Throwable e) {
    // Wraps only plain HttpException instances. A RetrofitException or any other throwable is
    // returned unchanged, so calling this twice never wraps twice.
    return (HttpException.class.isInstance(e) && ! RetrofitException.class.isInstance(e)) ? new RetrofitException((HttpException) e) : e;
  }

  public String getResponseString() {
    return responseString;
  }

}
