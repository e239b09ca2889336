/*
 * Defines the cross-process contract between a client and a VPN-managing service over Android
 * Binder. The interface lists the calls. Stub runs on the service side: it unpacks incoming
 * transactions and dispatches them to the service's implementation. Proxy runs on the client side
 * and turns each call into a Parcel transaction. Both sides must agree on the transaction codes
 * and on the order in which arguments are written and read. Six calls wait for a reply; the rest
 * are one-way and return nothing to the caller, though those taking an AIDLEmitter pass a binder
 * the service can call back on.
 */
package com.priredex.common.rmi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.priredex.common.aidlheplers.AIDLEmitter;
import com.priredex.common.aidlheplers.AIDLEvent;

public interface IPriredexService extends IInterface {

    boolean isUserLogined() throws RemoteException;

    /**
     * Proxy sends this one-way, so it returns once the transaction is queued, and an exception
     * thrown by the service implementation never reaches the caller.
     */
    void startVPN(String locale) throws RemoteException;

    void restartVPN(boolean skipCurrent) throws RemoteException;

    void stopVPN() throws RemoteException;

    AIDLEvent getCurrentState() throws RemoteException;

    /**
     * One-way like startVPN; the emitter travels as a binder, and a null emitter is sent as a null
     * binder.
     */
    void onAppStartup(AIDLEmitter emitter) throws RemoteException;

    void login(AIDLEmitter emitter, String uname, String passw) throws RemoteException;

    void logout() throws RemoteException;

    void refetchData() throws RemoteException;

    void register(AIDLEmitter emitter, String username, String email, String password) throws RemoteException;

    void acceptSystemChannelEmitter(AIDLEmitter emitter) throws RemoteException;

    void cleanSystemChannelEmitter(AIDLEmitter emitter) throws RemoteException;

    void getPortMap(AIDLEmitter emitter, String groupName) throws RemoteException;

    void regStateRec() throws RemoteException;

    void unRegStateRec() throws RemoteException;

    AIDLEvent getUserData() throws RemoteException;

    AIDLEvent getServerLocation() throws RemoteException;

    String getLogFileLocation() throws RemoteException;

    /**
     * Unlike the other void calls, Proxy sends this synchronously, so the caller blocks until the
     * service has run it and sees any exception the service reports back.
     */
    void supervisedStarted(boolean dataExist, int startId) throws RemoteException;

    /**
     * The service extends this class and supplies the method bodies; the constructor registers the
     * object under DESCRIPTOR so a same-process lookup finds it directly.
     */
    public static abstract class Stub extends Binder implements IPriredexService {
        /**
         * Proxy writes the same string as the interface token, and every dispatched case checks
         * the incoming token against it before reading any arguments.
         */
        private static final String DESCRIPTOR = "com.priredex.common.rmi.IPriredexService";
        /**
         * Numbering starts at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Proxy sends these
         * same codes, so a client using different numbers would invoke the wrong method.
         */
        static final int TRANSACTION_isUserLogined = 1;
        static final int TRANSACTION_startVPN = 2;
        static final int TRANSACTION_restartVPN = 3;
        static final int TRANSACTION_stopVPN = 4;
        static final int TRANSACTION_getCurrentState = 5;
        static final int TRANSACTION_onAppStartup = 6;
        static final int TRANSACTION_login = 7;
        static final int TRANSACTION_logout = 8;
        static final int TRANSACTION_refetchData = 9;
        static final int TRANSACTION_register = 10;
        static final int TRANSACTION_acceptSystemChannelEmitter = 11;
        static final int TRANSACTION_cleanSystemChannelEmitter = 12;
        static final int TRANSACTION_getPortMap = 13;
        static final int TRANSACTION_regStateRec = 14;
        static final int TRANSACTION_unRegStateRec = 15;
        static final int TRANSACTION_getUserData = 16;
        static final int TRANSACTION_getServerLocation = 17;
        static final int TRANSACTION_getLogFileLocation = 18;
        static final int TRANSACTION_supervisedStarted = 19;

        public Stub() {
            // Without this, queryLocalInterface in asInterface would return null, and even
            // in-process callers would go through a Proxy and parcel every call.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * For a binder owned by this process, returns the Stub itself, so calls become direct Java
         * calls with no parceling, and one-way calls then run on the caller's thread. For a remote
         * binder, returns a new Proxy around it. A null binder gives null.
         */
        public static IPriredexService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (IPriredexService) ((iin != null && iin instanceof IPriredexService) ? (IPriredexService) iin : new IPriredexService.Stub.Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread for each incoming call and returns true for the codes handled
         * here. Each case reads arguments in exactly the order the matching Proxy method wrote
         * them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                // Answers the standard descriptor query without an interface token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isUserLogined:
                    // enforceInterface consumes the token written by writeInterfaceToken; it has
                    // to come first so the later reads line up with the written fields.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _loggedIn = this.isUserLogined();
                    // The exception marker goes before the result, because Proxy calls
                    // readException before readInt. The boolean then travels as 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(_loggedIn ? 1 : 0);
                    return true;
                case TRANSACTION_startVPN:
                    data.enforceInterface(DESCRIPTOR);
                    String _locale = data.readString();
                    this.startVPN(_locale);
                    // No reply is written because Proxy sends this one-way and reads none.
                    return true;
                case TRANSACTION_restartVPN:
                    data.enforceInterface(DESCRIPTOR);
                    // _result is reused here as the decoded argument: any nonzero int means true.
                    _result = data.readInt() != 0;
                    this.restartVPN(_result);
                    return true;
                case TRANSACTION_stopVPN:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopVPN();
                    return true;
                case TRANSACTION_getCurrentState:
                    data.enforceInterface(DESCRIPTOR);
                    AIDLEvent _state = this.getCurrentState();
                    reply.writeNoException();
                    // A 1 or 0 marker precedes the object so Proxy can rebuild null as null. Flag
                    // 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    if (_state != null) {
                        reply.writeInt(1);
                        _state.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_onAppStartup:
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the binder of the caller's emitter, which is
                    // wrapped so the implementation can call it.
                    AIDLEmitter _emitter = AIDLEmitter.Stub.asInterface(data.readStrongBinder());
                    this.onAppStartup(_emitter);
                    return true;
                case TRANSACTION_login:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order is emitter, user name, password, matching Proxy.login.
                    AIDLEmitter _arg0 = AIDLEmitter.Stub.asInterface(data.readStrongBinder());
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.login(_arg0, _arg1, _arg2);
                    return true;
                case TRANSACTION_logout:
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    return true;
                case TRANSACTION_refetchData:
                    data.enforceInterface(DESCRIPTOR);
                    this.refetchData();
                    return true;
                case TRANSACTION_register:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order is emitter, username, email, password; swapping two reads here
                    // would silently swap the values, because all three strings share one type.
                    AIDLEmitter _arg6 = AIDLEmitter.Stub.asInterface(data.readStrongBinder());
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    String _arg9 = data.readString();
                    this.register(_arg6, _arg7, _arg8, _arg9);
                    return true;
                case TRANSACTION_acceptSystemChannelEmitter:
                    data.enforceInterface(DESCRIPTOR);
                    AIDLEmitter _arg13 = AIDLEmitter.Stub.asInterface(data.readStrongBinder());
                    this.acceptSystemChannelEmitter(_arg13);
                    return true;
                case TRANSACTION_cleanSystemChannelEmitter:
                    data.enforceInterface(DESCRIPTOR);
                    // Receives an emitter binder in the same way as acceptSystemChannelEmitter.
                    AIDLEmitter _arg12 = AIDLEmitter.Stub.asInterface(data.readStrongBinder());
                    this.cleanSystemChannelEmitter(_arg12);
                    return true;
                case TRANSACTION_getPortMap:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order is emitter, then group name, matching Proxy.getPortMap.
                    AIDLEmitter _arg10 = AIDLEmitter.Stub.asInterface(data.readStrongBinder());
                    String _arg11 = data.readString();
                    this.getPortMap(_arg10, _arg11);
                    return true;
                case TRANSACTION_regStateRec:
                    data.enforceInterface(DESCRIPTOR);
                    this.regStateRec();
                    return true;
                case TRANSACTION_unRegStateRec:
                    data.enforceInterface(DESCRIPTOR);
                    this.unRegStateRec();
                    return true;
                case TRANSACTION_getUserData:
                    data.enforceInterface(DESCRIPTOR);
                    AIDLEvent _userData = this.getUserData();
                    reply.writeNoException();
                    if (_userData != null) {
                        reply.writeInt(1);
                        _userData.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getServerLocation:
                    data.enforceInterface(DESCRIPTOR);
                    AIDLEvent _serverLocation = this.getServerLocation();
                    reply.writeNoException();
                    if (_serverLocation != null) {
                        reply.writeInt(1);
                        _serverLocation.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getLogFileLocation:
                    data.enforceInterface(DESCRIPTOR);
                    String _result1 = this.getLogFileLocation();
                    reply.writeNoException();
                    // writeString accepts null, and Proxy's readString returns it as null.
                    reply.writeString(_result1);
                    return true;
                case TRANSACTION_supervisedStarted:
                    data.enforceInterface(DESCRIPTOR);
                    // Two ints in order: the flag (nonzero means true), then the start id.
                    _result = data.readInt() != 0;
                    int _arg0_ = data.readInt();
                    this.supervisedStarted(_result, _arg0_);
                    // Written after the call returns, so the blocked caller's readException
                    // returns normally once the work is done.
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling, which covers the
                    // framework's standard codes and returns false otherwise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Holds the remote binder. Every transacting method obtains pooled Parcels and recycles
         * them in a finally block, so they go back to the pool even when transact throws.
         */
        private static class Proxy implements IPriredexService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                // Repeats the DESCRIPTOR text; the two must stay identical.
                return "com.priredex.common.rmi.IPriredexService";
            }

            public boolean isUserLogined() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // Flag 0 makes this a blocking call: transact returns only after the service's
                    // onTransact has filled _reply.
                    this.mRemote.transact(Stub.TRANSACTION_isUserLogined, _data, _reply, 0);
                    // Rethrows any exception the service wrote in place of writeNoException, and
                    // must run before the result is read.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void startVPN(String locale) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    _data.writeString(locale);
                    // Flag 1 is IBinder.FLAG_ONEWAY with no reply Parcel, so nothing comes back
                    // and only _data needs recycling.
                    this.mRemote.transact(Stub.TRANSACTION_startVPN, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void restartVPN(boolean skipCurrent) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // The boolean is sent as 1 or 0; Stub decodes any nonzero value as true.
                    _data.writeInt(skipCurrent ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_restartVPN, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void stopVPN() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    this.mRemote.transact(Stub.TRANSACTION_stopVPN, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public AIDLEvent getCurrentState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                AIDLEvent _result;
                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // Blocks until the service answers.
                    this.mRemote.transact(Stub.TRANSACTION_getCurrentState, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker means the service returned null, and no object follows.
                    if (_reply.readInt() != 0) {
                        _result = (AIDLEvent) AIDLEvent.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void onAppStartup(AIDLEmitter listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_onAppStartup, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void login(AIDLEmitter listener, String uname, String passw) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // The strings follow the emitter in the order user name, password; Stub reads
                    // them in that same order.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    _data.writeString(uname);
                    _data.writeString(passw);
                    this.mRemote.transact(Stub.TRANSACTION_login, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    this.mRemote.transact(Stub.TRANSACTION_logout, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void refetchData() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    this.mRemote.transact(Stub.TRANSACTION_refetchData, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void register(AIDLEmitter listener, String username, String email, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // Field order emitter, username, email, password must match Stub's reads.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    _data.writeString(username);
                    _data.writeString(email);
                    _data.writeString(password);
                    this.mRemote.transact(Stub.TRANSACTION_register, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void acceptSystemChannelEmitter(AIDLEmitter listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // The listener's binder identity is what the service receives, so
                    // cleanSystemChannelEmitter presumably needs the same listener object passed
                    // here.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_acceptSystemChannelEmitter, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void cleanSystemChannelEmitter(AIDLEmitter listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // Sends the listener binder the same way as acceptSystemChannelEmitter.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_cleanSystemChannelEmitter, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void getPortMap(AIDLEmitter listener, String groupName) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The group name follows the emitter; Stub reads it second.
                    _data.writeString(groupName);
                    this.mRemote.transact(Stub.TRANSACTION_getPortMap, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void regStateRec() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // One-way with no arguments beyond the token.
                    this.mRemote.transact(Stub.TRANSACTION_regStateRec, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void unRegStateRec() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // One-way with no arguments beyond the token.
                    this.mRemote.transact(Stub.TRANSACTION_unRegStateRec, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public AIDLEvent getUserData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                AIDLEvent _result;
                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // Same marker protocol as getCurrentState: 1 followed by the object, or 0 for
                    // null.
                    this.mRemote.transact(Stub.TRANSACTION_getUserData, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = (AIDLEvent) AIDLEvent.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public AIDLEvent getServerLocation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                AIDLEvent _result;
                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    this.mRemote.transact(Stub.TRANSACTION_getServerLocation, _data, _reply, 0);
                    _reply.readException();

                    // Same null-marker protocol as getCurrentState and getUserData.
                    if (_reply.readInt() != 0) {
                        _result = (AIDLEvent) AIDLEvent.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getLogFileLocation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    this.mRemote.transact(Stub.TRANSACTION_getLogFileLocation, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void supervisedStarted(boolean dataExist, int startId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // A reply Parcel is used even though nothing is returned, so the call is
                // synchronous and any exception the service reports can surface through
                // readException.
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.priredex.common.rmi.IPriredexService");
                    // The flag is encoded as 1 or 0, followed by the start id, in the order Stub
                    // reads them.
                    _data.writeInt(dataExist ? 1 : 0);
                    _data.writeInt(startId);
                    this.mRemote.transact(Stub.TRANSACTION_supervisedStarted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
