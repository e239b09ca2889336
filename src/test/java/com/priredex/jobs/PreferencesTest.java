/*
 * Drives the preferences panel of a connected user from start to finish. It checks the UDP and TCP
 * port lists and the mode help, picks battery mode and TCP, then closes the panel. It then waits
 * until the OpenVPN profile named Priredex no longer uses UDP and the state reads Connected again,
 * and checks that the profile now has port 443.
 */
package com.priredex.jobs;

import android.view.View;
import android.widget.Spinner;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreferencesTest extends AppTest {
    @Test
    public void changingTheProtocolRestartsTheConnectedVpn() throws Exception {
        MainActivity main = register("nina", "pw");
        connect(main, "United Kingdom");
        menu(main, "Preferences");
        Host.waitFor("preferences", () -> main.findViewById(R.id.allPreferences).getVisibility() == View.VISIBLE);
        Spinner udp = main.findViewById(R.id.udpPortSpinner);
        // The adapter is waited for as well as the visibility, because getItem would fail on a
        // null adapter; the test expects 1194 first and 53 second.
        Host.waitFor("udp ports", () -> udp.getAdapter() != null && udp.getVisibility() == View.VISIBLE);
        assertEquals(1194, udp.getAdapter().getItem(0));
        assertEquals(53, udp.getAdapter().getItem(1));
        Host.screenshot(main, "preferences");

        click(main, R.id.vpnModeHelp);
        assertTrue(dialogMessage().startsWith("Persistent:"));
        Host.dialog().dismiss();
        click(main, R.id.modeBattery);
        assertTrue(Storage.screenoff.get());

        // The TCP button is checked directly and then clicked, so the click runs with TCP already
        // selected. After it, the TCP spinner must show with 443 first, and Storage must record
        // TCP.
        main.<android.widget.RadioButton>findViewById(R.id.radioProtocolsTcp).setChecked(true);
        click(main, R.id.radioProtocolsTcp);
        Spinner tcp = main.findViewById(R.id.tcpPortSpinner);
        assertEquals(View.VISIBLE, tcp.getVisibility());
        assertEquals(443, tcp.getAdapter().getItem(0));
        assertEquals("TCP", Storage.selected_protocol.get());

        click(main, R.id.preferenceClose);
        // The profile is looked up again on every poll. The wait ends only once the profile has
        // turned UDP off and the connection is back up.
        Host.waitFor("reconnected over tcp", () -> {
            VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("Priredex");
            return !profile.mUseUdp && stateText(main).equals("Connected");
        });
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("Priredex");
        assertEquals(443, profile.mServerPort);
        assertFalse(profile.mUseUdp);
    }
}
