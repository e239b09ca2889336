/*
 * Restarts the service with a stored user, a desired United Kingdom location and the VPN-on flag
 * set, then opens the app a second later. The resumed VPN must reach Connected on
 * gb-1.vpnservice.example.
 */
package com.priredex.jobs;

import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.service.PriredexService;
import com.priredex.ui.activities.EntryPointActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;

public class StickyRestartBeforeDataTest extends AppTest {
    @Test
    public void aRestartedServiceWaitsForTheDataThatTheAppBringsSoon() {
        storedUser("vera", server.addUser("vera", "pw"));
        Storage.desired_location.set(new Storage.DesiredLocation("GB", "United Kingdom", "gb"));
        Storage.is_vpn_on.set(true);
        // no data is held yet when the service resumes the VPN; the app is opened a second later
        Host.restart(PriredexService.class);
        Host.run(1000);
        Host.launch(EntryPointActivity.class);
        // No activity exists at this point, so the wait reads the log through the application
        // context.
        Host.waitFor("resumed", () -> VpnStatus.getLastCleanLogMessage(RuntimeEnvironment.getApplication()).startsWith("Connected"));
        assertEquals("Connected: gb-1.vpnservice.example", VpnStatus.getLastCleanLogMessage(RuntimeEnvironment.getApplication()));
    }
}
