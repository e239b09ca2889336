/*
 * Parcelable message with a Type, an optional text and an optional Parcelable extra. The parcel
 * layout is fixed: type ordinal, then a presence flag and a string slot, then a presence flag and
 * a Parcelable slot. Both slots are written and read even when empty, and the extra is loaded with
 * this class's class loader. Reader and writer must keep that order.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemChannelMessage implements Parcelable {
  private final Type type;
  private final String message;
  private final Parcelable extra;

  public static final Creator<SystemChannelMessage> CREATOR =
      new Creator<SystemChannelMessage>() {
        @Override
        public SystemChannelMessage createFromParcel(Parcel in) {
          return new SystemChannelMessage(in);
        }

        @Override
        public SystemChannelMessage[] newArray(int size) {
          return new SystemChannelMessage[size];
        }
      };

  public SystemChannelMessage(Type type, String message, Parcelable extra) {
    this.type = type;
    this.message = message;
    this.extra = extra;
  }

  public Type getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public Parcelable getExtra() {
    return extra;
  }

  public enum Type {
    ERROR_NO_ACTION, USER_DATA_UPDATE, LOGOUT, SEND_OUT_OF_TRAFFIC, SEND_BANNED_EVENT,
     SERVER_LOCATION_UPDATE, VPN_STATE_CHANGE,
    PING
  }

  private final static int MESSAGE_HAVE_NO = 0;

  private SystemChannelMessage(Parcel in) {
    final int typeFromParcel = in.readInt();
    this.type = Type.values()[typeFromParcel];
    final int haveMessage = in.readInt();
    // Any flag other than YES means absent. The string slot is still consumed so the extra's flag
    // is read from the right position.
    if (haveMessage != YES) {
      this.message = null;
      in.readString();
    } else {
      this.message = in.readString();
    }
    final int haveExtra = in.readInt();
    if (haveExtra != YES) {
      this.extra = null;
      // Consumes the null Parcelable slot written for an absent extra, matching writeToParcel.
      in.readParcelable(getClass().getClassLoader());
    } else {
      this.extra = in.readParcelable(getClass().getClassLoader());
    }
  }

  public SystemChannelMessage(Type type) {
    this(type, null, null);
  }

  public SystemChannelMessage(Type type, String message) {
    this(type, message, null);
  }

  public SystemChannelMessage(Type type,
                              Parcelable userData) {
    this(type, null, userData);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type.ordinal());
    // A null message still gets a written slot, so the layout stays the same whether or not the
    // text exists.
    if (message != null) {
      dest.writeInt(YES);
      dest.writeString(message);
    } else {
      dest.writeInt(MESSAGE_HAVE_NO);
      dest.writeString(null);
    }
    if (extra != null) {
      dest.writeInt(YES);
      dest.writeParcelable(extra, 0);
    } else {
      dest.writeInt(MESSAGE_HAVE_NO);
      dest.writeParcelable(null, 0);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Marks a present message or extra; MESSAGE_HAVE_NO marks an absent one.
   */
  private final static int YES = 1;

  public static SystemChannelMessage of(Parcelable data) {
    Parcel dest = Parcel.obtain();
    data.writeToParcel(dest, 0);
    dest.setDataPosition(0);
    SystemChannelMessage res = SystemChannelMessage.CREATOR.createFromParcel(dest);
    dest.recycle();
    return res;
  }
}
