/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: reads an
 * OpenVPN config text and makes a profile of it. The first usable "remote host port [proto]" line
 * gives the server; a config without one is refused.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    private final List<String[]> options = new ArrayList<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // Lines are split on whitespace only, so quoted arguments and inline blocks such as
            // <ca> are not joined as the real parser joins them.
            options.add(line.split("\\s+"));
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        for (String[] option : options) {
            if (option[0].equals("remote") && profile.mServerName == null) {
                // A remote with no port is refused here; real OpenVPN takes the port from a port
                // option or falls back to 1194.
                if (option.length < 3) {
                    throw new ConfigParseError("remote needs a host and a port");
                }
                try {
                    profile.mServerPort = Integer.parseInt(option[2]);
                } catch (NumberFormatException e) {
                    throw new ConfigParseError("not a port: " + option[2]);
                }
                if (profile.mServerPort < 1 || profile.mServerPort > 65535) {
                    throw new ConfigParseError("port out of range: " + option[2]);
                }
                profile.mServerName = option[1];
                profile.mUseUdp = option.length < 4 || option[3].equals("udp");
            }
        }
        if (profile.mServerName == null) {
            throw new ConfigParseError("no usable remote in the config");
        }
        return profile;
    }
}
