/*
 * Parcelable envelope for one stream event. It holds either a Parcelable payload or a string map
 * and leaves the other null. writeToParcel writes the payload and then the map, and the Parcel
 * constructor reads them back in that same order, so the two must change together. A String
 * travels wrapped in ParcelableString, which getAsJsonElement unwraps and parses.
 */
package com.priredex.common.aidlheplers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.priredex.common.parcels.ParcelableString;

import java.util.HashMap;
import java.util.Map;

/**
 * One event sent through an emitter: one of the app's parcels, a String (carried as a
 * ParcelableString) or a map of strings.
 */
public class AIDLEvent implements Parcelable {
  private final Parcelable data;
  private final HashMap<String, String> map;

  public AIDLEvent(Parcelable data) {
    this.data = data;
    this.map = null;
  }

  public AIDLEvent(String data) {
    this(new ParcelableString(data));
  }

  public AIDLEvent(Map<String, String> map) {
    this.data = null;
    // Copies the caller's map into a HashMap, the type the Parcel constructor casts readHashMap's
    // result to.
    this.map = new HashMap<>(map);
  }

  protected AIDLEvent(Parcel in) {
    // Uses this class's loader so that the app's own parcel classes can be found while the payload
    // is read.
    data = in.readParcelable(AIDLEvent.class.getClassLoader());
    map = (HashMap<String, String>) in.readHashMap(AIDLEvent.class.getClassLoader());
  }

  public Parcelable getData() {
    return data;
  }

  /**
   * The carried String parsed as JSON.
   */
  public JsonElement getAsJsonElement() {
    // Expects an event built from a String; any other payload fails the cast to ParcelableString.
    return new JsonParser().parse(((ParcelableString) data).getMessage());
  }

  public Map<String, String> getAsStringMap() {
    return map;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(data, flags);
    // Always written, even when null, so the reader's second read lines up.
    dest.writeMap(map);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<AIDLEvent> CREATOR = new Creator<AIDLEvent>() {
    @Override
    public AIDLEvent createFromParcel(Parcel in) {
      return new AIDLEvent(in);
    }

    @Override
    public AIDLEvent[] newArray(int size) {
      return new AIDLEvent[size];
    }
  };

  @Override
  public String toString() {
    return "AIDLEvent{" + (data != null ? data : map) + '}';
  }
}
