/*
 * Signs out a connected user from the menu and checks four results: the process exit was recorded
 * once, the stored username and VPN-on flag are gone, no VPN is active, and the login screen is on
 * top.
 */
package com.priredex.jobs;

import android.view.View;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.AuthActivity;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SignOutTest extends AppTest {
    @Test
    public void signingOutClearsStopsEndsTheServiceAndShowsLogin() {
        MainActivity main = register("paul", "pw");
        connect(main, "Canada");
        try {
            menu(main, "Sign out");
        } catch (RuntimeException processEnded) {
            // the service process ends inside the call, as Android would end it
        }
        // Host counts exactly one exit for the ended process that the catch above allows.
        assertEquals(1, Host.exits());
        assertFalse(Storage.username.isPresent());
        assertFalse(Storage.is_vpn_on.get());
        assertFalse(VpnStatus.isVPNActive());
        AuthActivity auth = Host.waitForTop(AuthActivity.class);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.login_parent).getVisibility());
    }
}
