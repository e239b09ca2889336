/*
 * Builds the connection endpoint for a chosen location from the stored protocol and port
 * preferences and from the server's port map and location list. It returns absent when no port or
 * no server address fits.
 */
package com.priredex.service;

import com.google.common.base.Optional;
import com.priredex.Config;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.utils.Storage;
import com.priredex.service.models.ServerAccesData;
import com.priredex.service.models.VpnProtocol;
import com.priredex.service.rx.events.PortMap;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.List;

public class ServiceUtils
{

    static Optional<ServerAccesData> generateServerEndpoint(ServerLocation serverLocation, PortMap portMap, String location, boolean isUserPremium)
    {
        String ipGroup = Config.IP_GROUP;
        // Falls back to the default protocol when none is stored; ports are then looked up for
        // that protocol within the fixed IP group.
        String protoStr = Storage.selected_protocol.isPresent() ? Storage.selected_protocol.get() : Config.DEFAULT_PROTOCOL;
        VpnProtocol proto = VpnProtocol.fromString(protoStr);
        List<Integer> ports = portMap.findPortsByProtoAndIpGroup(proto, ipGroup);

        if (ports.isEmpty())
        {
            LogUtil.logDebug("in this location ports are empty for this proto");
            return Optional.absent();
        }

        // ports is non-empty here because of the check above, which grabDefaultOrSavedPort relies
        // on when it falls back to the first entry.
        int port = grabDefaultOrSavedPort(ports);
        Optional<String> endpointAddress = serverLocation.findServerPerLocation(location, isUserPremium, ipGroup);
        if (!endpointAddress.isPresent())
        {
            LogUtil.logDebug("endpointAddress is empty");
            return Optional.absent();
        }

        Storage.DesiredLocation locationToSave = serverLocation.generateLocationForUi(location);

        return Optional.of(new ServerAccesData(endpointAddress.get(), port, proto, locationToSave));
    }

    /**
     * Example: with ports [443, 1194], a saved 1194 is kept, while a saved 53 or no saved port
     * gives 443, the first entry.
     */
    private static int grabDefaultOrSavedPort(List<Integer> ports)
    {
        int port;

        if (Storage.selected_port.isPresent())
        {
            int savedPort = Storage.selected_port.get();
            /* port must be in the list returned by the server or something is wrong */
            if (ports.contains(savedPort))
            {
                port = savedPort;
            } else
            {
                port = ports.get(0);
            }
        } else
        {
            port = ports.get(0);
        }
        return port;
    }
}
