/*
 * Why a connection ended, passed between processes as its ordinal.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why the VPN engine ended a connection.
 */
public enum EndReason implements Parcelable {
  USER_STOP_IT,
  PROCESS_EXITED;

  public static final Parcelable.Creator<EndReason> CREATOR = new Parcelable.Creator<EndReason>() {
    @Override
    public EndReason createFromParcel(Parcel in) {
      // Reads back the ordinal that writeToParcel wrote. Both processes share this enum, so adding
      // or reordering constants changes what each number means.
      return EndReason.values()[in.readInt()];
    }

    @Override
    public EndReason[] newArray(int size) {
      return new EndReason[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(ordinal());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
