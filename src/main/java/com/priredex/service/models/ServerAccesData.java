/*
 * Immutable value holding a server's address, port and VPN protocol, plus the storage location it
 * belongs to. The constructor sets all four fields once, and the getters only read them
 * afterwards; toString prints all four, labelling the address as s.
 */
package com.priredex.service.models;

import com.priredex.common.utils.Storage;

public class ServerAccesData {
    private final String address;

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    private final int port;
    private final VpnProtocol protocol;

    /**
     * No argument is checked, so a null address, protocol or location is kept exactly as given.
     */
    public ServerAccesData(String address, int port, VpnProtocol protocol, Storage.DesiredLocation locationToSave) {
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.locationToSave = locationToSave;
    }

    @Override
    public String toString() {
        return "ServerAccesData{" +
                "s='" + address + '\'' +
                ", port=" + port +
                ", protocol=" + protocol +
                ", locationToSave=" + locationToSave +
                '}';
    }

    public VpnProtocol getProto() {
        return protocol;
    }

    public Storage.DesiredLocation getLocationToSave() {
        return locationToSave;
    }

    private final Storage.DesiredLocation locationToSave;
}
