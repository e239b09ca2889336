/*
 * Defines a Binder interface with nine one-way calls, each carrying a request string, a callback
 * emitter and an optional AIDLEvent parcelable. A caller gets an implementation through
 * Stub.asInterface: the Stub subclass itself when both sides share a process, otherwise a Proxy
 * that packs the arguments into a Parcel and sends them with FLAG_ONEWAY. Because no reply parcel
 * is ever read, any result has to travel back through the emitter. On the receiving side,
 * Stub.onTransact checks the interface token, reads the arguments in the order the Proxy wrote
 * them, and calls the abstract method a concrete subclass supplies. Transaction codes and the
 * write and read order must stay in step between Proxy and onTransact.
 */
package com.priredex.common.rmi;

import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.FullAIDLEmitter;

/**
 * Every method returns void and declares RemoteException. Since the Proxy sends each call one-way,
 * the caller gets control back once the call is handed off, and it learns of outcomes only through
 * the FullAIDLEmitter it passed in.
 */
public interface IApiExecutorProcess extends android.os.IInterface {
    /**
     * A null emitter is sent as a null binder, and a null event arrives at the receiver as null,
     * because the flag int tells onTransact to skip reading it.
     */
    void loginUser(String requestData, FullAIDLEmitter emitter, AIDLEvent event) throws android.os.RemoteException;

    void getSession(String requestData, FullAIDLEmitter emitter, AIDLEvent event) throws android.os.RemoteException;

    void register(String requestData, FullAIDLEmitter emitter, AIDLEvent event) throws android.os.RemoteException;

    /**
     * Server-side base class: a concrete subclass implements all nine methods, and incoming Binder
     * calls reach them only through onTransact below.
     */
    abstract class Stub extends android.os.Binder implements IApiExecutorProcess {
        /**
         * Token that opens every Proxy parcel and that enforceInterface checks on receipt. Both
         * sides must use the same string or the incoming call is rejected before any argument is
         * read.
         */
        private static final String DESCRIPTOR = "com.priredex.common.rmi.IApiExecutorProcess";

        /**
         * Codes shared by Proxy and onTransact, starting at 1, which is Binder's first user call
         * code. Renumbering only one side would dispatch a call to the wrong method with the same
         * argument layout, so it would not fail visibly.
         */
        static final int TRANSACTION_loginUser = 1;
        static final int TRANSACTION_getSession = 2;
        static final int TRANSACTION_register = 3;
        static final int TRANSACTION_getCredentials = 4;
        static final int TRANSACTION_getLocations = 5;
        static final int TRANSACTION_getPortMap = 6;
        static final int TRANSACTION_getServerConfig = 7;
        static final int TRANSACTION_verifyPayment = 8;
        static final int TRANSACTION_postReport = 9;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it and asInterface can skip the Proxy for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.priredex.common.rmi.IApiExecutorProcess interface,
         * generating a proxy if needed.
         */
        public static IApiExecutorProcess asInterface(android.os.IBinder obj) {
            // A null binder, for example from a service that is not connected, yields a null
            // interface rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // A binder owned by this process answers with its attached Stub; a binder from another
            // process answers null and falls through to being wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IApiExecutorProcess))) {
                return ((IApiExecutorProcess) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder; the Proxy instead hands back the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Lets a caller ask which interface this binder serves; this is the only case that
                // writes to reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_loginUser: {
                    // Must run before any read: it consumes and checks the token, leaving the read
                    // position at the string the Proxy wrote next.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = ((data.readString()));
                    com.priredex.common.aidlheplers.FullAIDLEmitter _arg1;
                    // The emitter crosses as a raw binder and is turned back into a
                    // FullAIDLEmitter, so calls made on it here go to the object the caller passed
                    // in.
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    // Mirrors the Proxy's flag: nonzero means an AIDLEvent follows and is rebuilt
                    // by its CREATOR, and 0 means the caller passed null and nothing follows.
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    // Nothing is written to reply, matching the one-way send; returning true tells
                    // Binder the code was handled.
                    this.loginUser(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_getSession: {
                    // Same layout as loginUser: token, string, emitter binder, flag int, then the
                    // optional event.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.getSession(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_register: {
                    // Same layout again; only the method called at the end differs.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.register(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_getCredentials: {
                    // Reads token, string, emitter and optional event in that order, as the
                    // getCredentials Proxy wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.getCredentials(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_getLocations: {
                    // Same argument layout as the other cases, dispatched to getLocations.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.getLocations(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_getPortMap: {
                    // Same argument layout, dispatched to getPortMap.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.getPortMap(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_getServerConfig: {
                    // Same argument layout, dispatched to getServerConfig.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.getServerConfig(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_verifyPayment: {
                    // Same argument layout, dispatched to verifyPayment.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.verifyPayment(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_postReport: {
                    // Same argument layout, dispatched to postReport.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = ((data.readString()));
                    FullAIDLEmitter _arg1;
                    _arg1 = FullAIDLEmitter.Stub.asInterface(((data.readStrongBinder())));
                    AIDLEvent _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = AIDLEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.postReport(_arg0, _arg1, _arg2);
                    return true;
                }
                default: {
                    // Codes not listed here, including system requests such as ping or dump, go to
                    // Binder's own handling, which decides whether they count as handled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side wrapper around a binder from another process; each method serializes its
         * arguments into one transaction and never waits for or reads a reply.
         */
        private static class Proxy implements IApiExecutorProcess {
            /**
             * Binder of the remote Stub, fixed at construction; every transact goes through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token that each method writes first, so it matches what the remote
             * side enforces.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void loginUser(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent userDto) throws android.os.RemoteException {
                // Parcel.obtain takes a parcel from a shared pool. The finally block recycles it
                // even when transact throws, and the parcel must not be used after that.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    // The token goes first because onTransact checks it before reading anything
                    // else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    // Only the emitter's binder crosses the process boundary; the receiver wraps
                    // it again, and a null emitter is sent as a null binder.
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    // A presence flag precedes the event: with a non-null userDto the parcel holds
                    // token, string, binder, 1, then the event's fields; with null it ends after
                    // token, string, binder, 0.
                    if ((userDto != null)) {
                        _data.writeInt(1);
                        userDto.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The reply parcel is null because FLAG_ONEWAY does not wait for the remote
                    // method. An exception thrown there never comes back here; only failures in
                    // the send itself surface as RemoteException.
                    mRemote.transact(TRANSACTION_loginUser, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getSession(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException {
                // Identical packing to loginUser; only the transaction code differs, so onTransact
                // routes the parcel to getSession.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((sessionMap != null)) {
                        _data.writeInt(1);
                        sessionMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getSession, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void register(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent userDto) throws android.os.RemoteException {
                // Same packing as loginUser, sent under the register code.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((userDto != null)) {
                        _data.writeInt(1);
                        userDto.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_register, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getCredentials(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException {
                // Same packing, sent under the getCredentials code and read back by the matching
                // onTransact case.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((sessionMap != null)) {
                        _data.writeInt(1);
                        sessionMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getCredentials, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getLocations(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException {
                // Same packing, sent under the getLocations code.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((sessionMap != null)) {
                        _data.writeInt(1);
                        sessionMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getLocations, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getPortMap(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException {
                // Same packing, sent under the getPortMap code.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((sessionMap != null)) {
                        _data.writeInt(1);
                        sessionMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getPortMap, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getServerConfig(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException {
                // Same packing, sent under the getServerConfig code.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((sessionMap != null)) {
                        _data.writeInt(1);
                        sessionMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getServerConfig, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void verifyPayment(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException {
                // Same packing, sent under the verifyPayment code.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((sessionMap != null)) {
                        _data.writeInt(1);
                        sessionMap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_verifyPayment, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void postReport(java.lang.String endPoint, FullAIDLEmitter emitter, AIDLEvent data) throws android.os.RemoteException {
                // Same packing, sent under the postReport code. The local parcel is named _data so
                // it does not clash with the data parameter.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endPoint);
                    _data.writeStrongBinder((((emitter != null)) ? (emitter.asBinder()) : (null)));
                    if ((data != null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_postReport, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Declared after the nested Stub but part of the same interface, so Stub subclasses must
     * implement this and the five below, just like the first three.
     */
    void getCredentials(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException;

    void getLocations(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException;

    void getPortMap(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException;

    void getServerConfig(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent sessionMap) throws android.os.RemoteException;

    void verifyPayment(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent userDto) throws android.os.RemoteException;

    void postReport(java.lang.String endPoint, com.priredex.common.aidlheplers.FullAIDLEmitter emitter, AIDLEvent data) throws android.os.RemoteException;
}
