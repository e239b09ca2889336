/*
 * Describes a binder callback through which events flow one way, from the service to a client. A
 * client subclasses Stub with its own onNext, onError and onComplete and hands it over as a
 * binder. The service side turns that binder back into an AIDLEmitter with asInterface; across
 * processes this is a Proxy. The Proxy packs each call into a parcel behind the interface token
 * and sends it without waiting, and Stub.onTransact on the client unpacks it by transaction code
 * and calls the matching method. An error crosses only as its text.
 */
package com.priredex.common.aidlheplers;

/**
 * Binder callback through which the service streams events back to a client: any number of
 * onNext, then onComplete or onError. Every proxy call is sent one-way.
 */
public interface AIDLEmitter extends android.os.IInterface {
  void onNext(AIDLEvent value) throws android.os.RemoteException;

  void onError(String error) throws android.os.RemoteException;

  void onComplete() throws android.os.RemoteException;

  abstract class Stub extends android.os.Binder implements com.priredex.common.aidlheplers.AIDLEmitter {
    private static final java.lang.String DESCRIPTOR = "com.priredex.common.aidlheplers.AIDLEmitter";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Null stays null. A binder living in this process yields its own Stub, so calls are direct;
     * any other binder is wrapped in a new Proxy.
     */
    public static com.priredex.common.aidlheplers.AIDLEmitter asInterface(android.os.IBinder obj) {
      if (obj == null) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.priredex.common.aidlheplers.AIDLEmitter))) {
        return ((com.priredex.common.aidlheplers.AIDLEmitter) iin);
      }
      return new com.priredex.common.aidlheplers.AIDLEmitter.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                              int flags) throws android.os.RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // Answers the system's query for the interface name with the descriptor.
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onNext: {
          // enforceInterface rejects a parcel whose token is not this DESCRIPTOR before any
          // argument is read.
          data.enforceInterface(DESCRIPTOR);
          AIDLEvent _arg0 = null;
          // Mirrors Proxy.onNext: 0 stands for a null event, and any other int means an AIDLEvent
          // is written right after it.
          if ((0 != data.readInt())) {
            _arg0 = AIDLEvent.CREATOR.createFromParcel(data);
          }
          this.onNext(_arg0);
          return true;
        }
        case TRANSACTION_onError: {
          data.enforceInterface(DESCRIPTOR);
          this.onError(data.readString());
          return true;
        }
        case TRANSACTION_onComplete: {
          data.enforceInterface(DESCRIPTOR);
          this.onComplete();
          return true;
        }
      }
      // Codes not handled above go to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements com.priredex.common.aidlheplers.AIDLEmitter {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void onNext(AIDLEvent value) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((value != null)) {
            _data.writeInt(1);
            value.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // With no reply parcel, the call returns once it is queued; nothing the receiver does
          // comes back to the sender.
          mRemote.transact(Stub.TRANSACTION_onNext, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          // Runs in finally so the pooled parcel is released even when transact throws.
          _data.recycle();
        }
      }

      @Override
      public void onError(String error) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(error);
          mRemote.transact(Stub.TRANSACTION_onError, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      @Override
      public void onComplete() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onComplete, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }

    /**
     * Both sides number the calls from FIRST_CALL_TRANSACTION in this order, so any renumbering
     * must happen on both sides at once.
     */
    static final int TRANSACTION_onNext = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }
}
