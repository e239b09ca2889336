/*
 * Binder interface through which a VPN component is told that the VPN ended, that it should be
 * destroyed, or that it should terminate. Stub.asInterface turns an IBinder into an object the
 * caller can use. Proxy packs each call into a Parcel behind the interface token and sends it
 * one-way. Stub.onTransact, on the receiving side, checks the token, unpacks the arguments and
 * calls the implementation. Both sides rely on the same TRANSACTION_ codes and argument layout, so
 * a change must be made on both.
 */
package com.priredex.common.aidlheplers;

import com.priredex.common.parcels.EndReason;

public interface OpenVPNSupervisor extends android.os.IInterface {
  void onEndVpn(EndReason endReason) throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements com.priredex.common.aidlheplers.OpenVPNSupervisor {
    private static final java.lang.String DESCRIPTOR =
        "com.priredex.common.aidlheplers.OpenVPNSupervisor";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. It returns the local object itself when the binder lives in
     * this process, and otherwise a Proxy that marshals each call.
     */
    public static com.priredex.common.aidlheplers.OpenVPNSupervisor asInterface(
        android.os.IBinder obj) {
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin =
          obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.priredex.common.aidlheplers.OpenVPNSupervisor))) {
        return ((com.priredex.common.aidlheplers.OpenVPNSupervisor) iin);
      }
      return new com.priredex.common.aidlheplers.OpenVPNSupervisor.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                              int flags) throws android.os.RemoteException {
      // Each call case first checks the token written by Proxy. Since all calls are one-way, no
      // case writes a reply; only INTERFACE_TRANSACTION answers, with the descriptor.
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onEndVpn: {
          data.enforceInterface(DESCRIPTOR);
          EndReason _arg0;
          // A leading int of 0 marks a null EndReason, and any other value means its fields
          // follow, mirroring the 1/0 flag written in Proxy.onEndVpn.
          if ((0 != data.readInt())) {
            _arg0 = com.priredex.common.parcels.EndReason.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          this.onEndVpn(_arg0);
          return true;
        }
        case TRANSACTION_onDestroy: {
          data.enforceInterface(DESCRIPTOR);
          onDestroy();
          return true;
        }
        case TRANSACTION_terminate: {
          data.enforceInterface(DESCRIPTOR);
          // The boolean travels as an int, 1 for true and 0 for false, as Proxy.terminate writes
          // it.
          terminate(data.readInt() != 0);
          return true;
        }
      }
      // Unknown codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements com.priredex.common.aidlheplers.OpenVPNSupervisor {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onEndVpn(EndReason endReason) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((endReason != null)) {
            _data.writeInt(1);
            endReason.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // FLAG_ONEWAY makes transact return without waiting for the receiver, so no reply parcel
          // is passed and the receiver's exceptions do not reach the caller.
          mRemote.transact(Stub.TRANSACTION_onEndVpn, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          // Recycling in finally returns the pooled parcel even when transact throws.
          _data.recycle();
        }
      }

      @Override
      public void onDestroy() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onDestroy, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      @Override
      public void terminate(boolean wasLogout) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(wasLogout ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_terminate, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and must be identical in Proxy and Stub on
     * both ends of the call.
     */
    static final int TRANSACTION_onEndVpn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onDestroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_terminate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }

  void onDestroy() throws android.os.RemoteException;

  void terminate(boolean wasLogout) throws android.os.RemoteException;
}
