/*
 * Drives the whole connect path: register, tap a location, and watch the state go from Connecting
 * to Connected. It then checks the VPN profile the engine was given, what was stored, and the
 * status notification.
 */
package com.priredex.jobs;

import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectTest extends AppTest {
    @Test
    public void pickingALocationConnectsThroughTheEngine() throws Exception {
        MainActivity main = register("bob", "pw");
        tapLocation(main, "United Kingdom");
        // Waiting for Connecting first proves the screen shows the in-between state, not just the
        // final one.
        Host.waitFor("connecting", () -> stateText(main).equals("Connecting"));
        Host.waitFor("connected", () -> stateText(main).equals("Connected"));
        Host.screenshot(main, "connected");
        assertTrue(VpnStatus.isVPNActive());
        // The engine's profile is looked up by the name "Priredex". Its server, port 1194, UDP and
        // the "vpn-bob" username all come from the chosen location and the user "bob".
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("Priredex");
        assertEquals("gb-1.vpnservice.example", profile.mServerName);
        assertEquals(1194, profile.mServerPort);
        assertTrue(profile.mUseUdp);
        assertEquals("vpn-bob", profile.mUsername);
        assertEquals("gb", Storage.desired_location.get().shortName);
        assertEquals("UDP", Storage.selected_protocol.get());
        // Notification 6 carries the connected state with the server name.
        assertEquals("CONNECTED: gb-1.vpnservice.example", notificationText(6));
    }
}
