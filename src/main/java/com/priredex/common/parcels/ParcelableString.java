/*
 * Wraps one String so it can go wherever a Parcelable is required, as AIDLEvent's payload does; it
 * writes and reads only that string.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableString implements Parcelable {
  private final String message;

  public ParcelableString(String message) {
    this.message = message;
  }

  protected ParcelableString(Parcel in) {
    // Reads the single string in the order writeToParcel wrote it; a null message comes back as
    // null.
    message = in.readString();
  }

  public String getMessage() {
    return message;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ParcelableString> CREATOR = new Creator<ParcelableString>() {
    @Override
    public ParcelableString createFromParcel(Parcel in) {
      return new ParcelableString(in);
    }

    @Override
    public ParcelableString[] newArray(int size) {
      return new ParcelableString[size];
    }
  };
}
