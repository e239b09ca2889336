/*
 * Connects, then presses the big button. It checks that the state shows Disconnected, the engine
 * is inactive, the stored VPN flag is false and notification 6 is gone.
 */
package com.priredex.jobs;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class DisconnectTest extends AppTest {
    @Test
    public void theBigButtonDisconnects() {
        MainActivity main = register("ivan", "pw");
        connect(main, "Canada");
        // The same big button that starts a connection ends one once it is connected.
        click(main, R.id.bigButtonBorder);
        Host.waitFor("disconnected", () -> stateText(main).equals("Disconnected"));
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(Storage.is_vpn_on.get());
        assertNull(notificationText(6));
    }
}
