/*
 * Holds ovpn config text, either taken as given or Base64-decoded (NO_WRAP) into a string in the
 * platform default charset. Any decoding failure, including a null input, is caught and marks the
 * event as an error, leaving data null.
 */
package com.priredex.service.rx.events;

import android.util.Base64;

import com.priredex.common.Event;

import java.nio.charset.Charset;

/**
 * An event containing string data of ovpn config file lines.
 */

public class OvpnConfigFileEvent extends Event {

  private String data;
  /**
   * Constructs event in case of error.
   */
  public OvpnConfigFileEvent(Throwable throwable) {
    super(throwable);
  }

  public OvpnConfigFileEvent(String data,boolean alreadyDecoded){
      if (alreadyDecoded){
          this.data=data;
      }else{
          try {
              byte[] decodedBytes = Base64.decode(data, Base64.NO_WRAP);
              this.data = new String(decodedBytes, Charset.defaultCharset());
          } catch (Throwable e) {
              this.markThisAsError(e);
          }
      }


  }
  @Override
  public String toString() {
    return "OvpnConfigFileEvent{" +
      "data='" + data + '\'' +
      '}';
  }

  public String getData() {
    return data;
  }
}
