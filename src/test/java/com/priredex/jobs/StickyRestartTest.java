/*
 * Marks a connected VPN as having no process and restarts the service. It checks that the restart
 * gives a new service instance, which resumes the connection to gb-1.vpnservice.example.
 */
package com.priredex.jobs;

import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.service.PriredexService;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class StickyRestartTest extends AppTest {
    @Test
    public void aRestartedServiceResumesTheVpnTheUserLeftOn() {
        MainActivity main = register("yuri", "pw");
        connect(main, "United Kingdom");
        PriredexService before = Host.service(PriredexService.class);
        // the service process is killed, and the tunnel with it
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        PriredexService after = Host.restart(PriredexService.class);
        // assertNotSame proves that Host.restart made a new instance rather than handing back the
        // old one.
        assertNotSame(before, after);
        Host.waitFor("resumed", () -> VpnStatus.getLastCleanLogMessage(main).startsWith("Connected"));
        assertEquals("Connected: gb-1.vpnservice.example", VpnStatus.getLastCleanLogMessage(main));
    }
}
