/*
 * Parcelable enum for the coarse VPN state, sent as its ordinal; getEstate reduces a
 * ConnectionStatus to ON, OFF or CONNECTING.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import de.blinkt.openvpn.core.ConnectionStatus;

public enum EState implements Parcelable {
  ON,
  OFF,
  CONNECTING;

  public static final Parcelable.Creator<EState> CREATOR = new Parcelable.Creator<EState>() {

    @Override
    public EState createFromParcel(Parcel in) {
      return EState.values()[in.readInt()];
    }

    @Override
    public EState[] newArray(int size) {
      return new EState[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(ordinal());
  }

  /**
   * Failure, idle, waiting and paused levels give OFF, the start and two connecting levels give
   * CONNECTING, and only LEVEL_CONNECTED gives ON; for example LEVEL_CONNECTING_SERVER_REPLIED
   * yields CONNECTING.
   */
  public static EState getEstate(ConnectionStatus level) {
    // Levels with no case keep this OFF default.
    EState state = EState.OFF;
    switch (level) {
      case LEVEL_AUTH_FAILED:
      case UNKNOWN_LEVEL:
      case LEVEL_NONETWORK:
      case LEVEL_NOTCONNECTED:
      case LEVEL_WAITING_FOR_USER_INPUT:
        state = EState.OFF;
        break;
      case LEVEL_START:
      case LEVEL_CONNECTING_SERVER_REPLIED:
      case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
        state = EState.CONNECTING;
        break;
      case LEVEL_CONNECTED:
        state = EState.ON;
        break;
      case LEVEL_VPNPAUSED:
        state = EState.OFF;
        break;
    }
    return state;
  }

  public static EState of(Parcelable data) {
    // A null input yields null rather than a state.
    if(data == null) return null;
    Parcel dest = Parcel.obtain();
    data.writeToParcel(dest, 0);
    dest.setDataPosition(0);
    EState res = EState.CREATOR.createFromParcel(dest);
    dest.recycle();
    return res;
  }
}
