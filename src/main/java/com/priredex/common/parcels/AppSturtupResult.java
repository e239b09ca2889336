/*
 * Parcelable enum telling startup whether to open the login or the main screen; it is sent as its
 * ordinal.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppSturtupResult implements Parcelable {
  GOTO_LOGIN_SCREEN,
  GOTO_MAIN_SCREEN
  ;

  public static final Parcelable.Creator<AppSturtupResult> CREATOR = new Parcelable.Creator<AppSturtupResult>() {

    @Override
    public AppSturtupResult createFromParcel(Parcel in) {
      // The int indexes values(), so constant order is the wire format and an out-of-range int
      // throws ArrayIndexOutOfBoundsException.
      return AppSturtupResult.values()[in.readInt()];
    }

    @Override
    public AppSturtupResult[] newArray(int size) {
      return new AppSturtupResult[size];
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

  /**
   * Copies through a temporary parcel rewound to 0; data must write a leading ordinal as
   * writeToParcel does.
   */
  public static AppSturtupResult of(Parcelable data) {
    Parcel dest = Parcel.obtain();
    data.writeToParcel(dest, 0);
    dest.setDataPosition(0);
    AppSturtupResult res = AppSturtupResult.CREATOR.createFromParcel(dest);
    dest.recycle();
    return res;
  }
}
