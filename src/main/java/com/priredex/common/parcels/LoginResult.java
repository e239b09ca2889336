/*
 * A parcelable outcome of a login or registration, written as the state's ordinal followed by the
 * message.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a login or registration as sent to the UI: the state and a message to show.
 */
public class LoginResult implements Parcelable {
  public final State state;
  private final String message;

  public LoginResult(State state, String message) {
    this.state = state;
    this.message = message;
  }

  protected LoginResult(Parcel in) {
    // State is sent by ordinal, like PortMapResult's.
    state = State.values()[in.readInt()];
    message = in.readString();
  }

  public String getMessage() {
    return message;
  }

  /**
   * Turns any Parcelable whose written form is an int followed by a string into a LoginResult. It
   * writes the source into a scratch parcel, rewinds it and reads it back through CREATOR.
   */
  public static LoginResult of(Parcelable data) {
    Parcel dest = Parcel.obtain();
    data.writeToParcel(dest, 0);
    // Writing leaves the position at the end; without this rewind the read would start past the
    // data.
    dest.setDataPosition(0);
    LoginResult res = LoginResult.CREATOR.createFromParcel(dest);
    dest.recycle();
    return res;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(state.ordinal());
    dest.writeString(message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
    @Override
    public LoginResult createFromParcel(Parcel in) {
      return new LoginResult(in);
    }

    @Override
    public LoginResult[] newArray(int size) {
      return new LoginResult[size];
    }
  };

  @Override
  public String toString() {
    return "LoginResult{" + state + ", " + message + '}';
  }

  public enum State {
    SUCCESS, ERROR
  }
}
