/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: a
 * connection profile as the config parser fills it.
 */
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort;
    public boolean mUseUdp;
    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }

    @Override
    public String toString() {
        // The real VpnProfile's toString gives mName alone.
        return mName + " (" + mServerName + ":" + mServerPort + (mUseUdp ? " udp" : " tcp") + ")";
    }
}
