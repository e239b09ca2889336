/*
 * Sends log entries and connection-state updates one-way from one process to another through
 * Binder. Stub.asInterface hands back the local Stub when caller and service share a process,
 * otherwise a Proxy. The Proxy writes the token and the arguments into a Parcel and sends them
 * with FLAG_ONEWAY. Stub.onTransact reads them back in the same order and calls log or
 * updateStateString on the concrete subclass, so neither call returns anything to the sender.
 */
package com.priredex.common.rmi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;

public interface ILogService extends IInterface {

    void log(LogItem logi) throws RemoteException;

    void updateStateString(String state, String logmessage, int localizedResId, ConnectionStatus level) throws RemoteException;

    /**
     * Server-side base class: a concrete subclass implements log and updateStateString, and
     * onTransact decodes each incoming parcel into one of those calls.
     */
    abstract class Stub extends Binder implements ILogService {
        /**
         * Token written first by the Proxy and checked by enforceInterface; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.priredex.common.rmi.ILogService";

        /**
         * Code 1 carries a log entry and code 2 a state update; Proxy and onTransact must agree on
         * both numbers.
         */
        static final int TRANSACTION_log = 1;
        static final int TRANSACTION_updateStateString = 2;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ILogService interface,
         * generating a proxy if needed.
         */
        public static ILogService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // An in-process binder returns this Stub directly, while a remote one yields null and
            // is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILogService))) {
                return ((ILogService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_log: {
                    data.enforceInterface(DESCRIPTOR);
                    LogItem _arg0;
                    // Nonzero flag means a LogItem follows and is rebuilt by its CREATOR; 0 means
                    // the sender passed null.
                    if ((0 != data.readInt())) {
                        _arg0 = LogItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.log(_arg0);
                    return true;
                }
                case TRANSACTION_updateStateString: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Reads state, message, resource id, flag, then the optional ConnectionStatus,
                    // exactly the order updateStateString in the Proxy writes them; any reordering
                    // would misread the parcel.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    ConnectionStatus _arg3;
                    if ((0 != data.readInt())) {
                        _arg3 = ConnectionStatus.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    // Nothing goes into reply because the sender never waits for one.
                    this.updateStateString(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                default: {
                    // Unlisted codes fall to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILogService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void log(LogItem logi) throws RemoteException {
                // The pooled parcel is recycled in finally even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((logi != null)) {
                        _data.writeInt(1);
                        logi.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way send with a null reply parcel, so an exception inside the remote log
                    // method never reaches this caller.
                    mRemote.transact(TRANSACTION_log, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void updateStateString(String state, String logmessage, int localizedResId, ConnectionStatus level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(state);
                    _data.writeString(logmessage);
                    // The resource id is written as a plain int, so no presence flag precedes it,
                    // unlike level, which is nullable and gets its own 1 or 0 flag.
                    _data.writeInt(localizedResId);
                    if ((level != null)) {
                        _data.writeInt(1);
                        level.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Sent one-way like log, so the caller gets no confirmation that the state
                    // update was applied.
                    mRemote.transact(TRANSACTION_updateStateString, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
