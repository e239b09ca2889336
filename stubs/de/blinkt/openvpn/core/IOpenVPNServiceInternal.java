/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: the
 * engine service's binder interface. The engine runs in the service process beside its caller,
 * so only the local binder is served.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.priredex.common.aidlheplers.OpenVPNSupervisor;

public interface IOpenVPNServiceInternal extends IInterface {
    void setSupervisorWR(OpenVPNSupervisor supervisor) throws RemoteException;

    void controlledStart(boolean doStart, int startId) throws RemoteException;

    void stopVPN(boolean replaceConnection, boolean isLogout) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            // A binder from another process gives null here, where a generated AIDL stub would
            // wrap it in a proxy.
            return obj == null ? null : (IOpenVPNServiceInternal) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
