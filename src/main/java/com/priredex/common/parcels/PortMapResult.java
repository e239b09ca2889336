/*
 * Parcelable port mapping result: a SUCCESS or ERROR state plus TCP and UDP port lists.
 * writeToParcel writes the state ordinal, then the TCP list, then the UDP list. The parcel
 * constructor reads them back in that same order.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PortMapResult implements android.os.Parcelable {
  public static final Parcelable.Creator<PortMapResult> CREATOR = new Parcelable.Creator<PortMapResult>() {
    @Override
    public PortMapResult createFromParcel(Parcel in) {
      return new PortMapResult(in);
    }

    @Override
    public PortMapResult[] newArray(int size) {
      return new PortMapResult[size];
    }
  };
  private List<Integer> tcpPorts = new ArrayList<>();
  private List<Integer> udpPorts = new ArrayList<>();
  public final State state;


  /**
   * Reads in writeToParcel's order, filling the ArrayLists created by the field initializers; the
   * state ordinal must be a valid index into State.values().
   */
  protected PortMapResult(Parcel in) {
    final int stateIndex = in.readInt();
    state = State.values()[stateIndex];
    in.readList(tcpPorts, null);
    in.readList(udpPorts, null);
  }

  /**
   * Keeps the given lists without copying, so the getters hand back the caller's own list
   * instances.
   */
  public PortMapResult(State state, List<Integer> tcpPorts, List<Integer> udpPorts) {
    this.state = state;
    this.tcpPorts = tcpPorts;
    this.udpPorts = udpPorts;
  }

  public List<Integer> getTcpPorts() {
    return tcpPorts;
  }

  public List<Integer> getUdpPorts(){
    return udpPorts;
  }

  /**
   * Copies data by writing it to a temporary parcel, rewinding to 0 and reading it back.
   */
  public static PortMapResult of(Parcelable data) {
    Parcel dest = Parcel.obtain();
    data.writeToParcel(dest, 0);
    dest.setDataPosition(0);
    PortMapResult res = PortMapResult.CREATOR.createFromParcel(dest);
    dest.recycle();
    return res;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(state.ordinal());
    dest.writeList(tcpPorts);
    dest.writeList(udpPorts);
  }

  public enum State {
    ERROR, SUCCESS
  }
}
