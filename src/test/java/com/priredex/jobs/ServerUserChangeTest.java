/*
 * Walks one connected user through server status changes picked up by the scheduled refresh.
 * Expired stops the VPN with the bandwidth notification. Fine again makes the app fetch GET
 * /ServerCredentials anew. Banned, after a new connection, stops it with the ban notice on
 * notification 1.
 */
package com.priredex.jobs;

import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class ServerUserChangeTest extends AppTest {
    @Test
    public void expiredAndBannedUsersAreStoppedAndTold() {
        MainActivity main = register("vera", "pw");
        connect(main, "United States");
        server.setStatus("vera", ApiServer.STATUS_EXPIRED);
        fireScheduledRefresh();
        Host.waitFor("stopped", () -> stateText(main).equals("Disconnected"));
        assertEquals("You exceeded your bandwidth allowance", notificationText(1));

        server.setStatus("vera", ApiServer.STATUS_FINE);
        int before = server.getRequests().size();
        fireScheduledRefresh();
        // Only requests after before are searched, so a credentials call from the first connection
        // does not count.
        Host.waitFor("connection details refetched", () -> server.getRequests().subList(before, server.getRequests().size()).contains("GET /ServerCredentials"));

        connect(main, "United States");
        // The user must be connected again first, so that the ban stops a live VPN rather than an
        // already stopped one.
        server.setStatus("vera", ApiServer.STATUS_BANNED);
        fireScheduledRefresh();
        Host.waitFor("banned", () -> "Priredex service have banned you".equals(notificationText(1)));
        Host.waitFor("stopped", () -> stateText(main).equals("Disconnected"));
        assertFalse(VpnStatus.isVPNActive());
        assertNotNull(notificationText(1));
    }
}
