/*
 * Exception wrapper that can cross a Binder call: writeToParcel stores the whole object with Java
 * serialization, the CREATOR reads it back, and getReal returns the wrapped cause cast to a
 * requested type.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableException extends Exception implements Parcelable {
  public ParcelableException(Throwable real) {
    super(real);
  }
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Java serialization also writes the cause, so the write succeeds only if the cause is
    // serializable.
    dest.writeSerializable(this);
  }

  public static final Parcelable.Creator<ParcelableException> CREATOR = new Parcelable.Creator<ParcelableException>() {
    public ParcelableException createFromParcel(Parcel in) {
      return ParcelableException.readParcel(in);
    }

    public ParcelableException[] newArray(int size) {
      return new ParcelableException[size];
    }
  };
  private static ParcelableException readParcel(Parcel in) {
    return (ParcelableException) in.readSerializable();
  }
  /**
   * A null clazz is treated as Throwable.class. A cause that is not an instance of clazz raises
   * IllegalArgumentException instead of a failed cast at the caller.
   */
  public <T> T getReal(Class<T> clazz) {
    Object real;
    if (clazz == null) {
      real = this.getReal(Throwable.class);
    } else {
      real = this.getCause();
      if (!clazz.isInstance(real)) {
        throw new IllegalArgumentException(
            "cause has type " + real.getClass() + " which is not " + clazz);
      }
    }
    return (T) real;
  }
}
