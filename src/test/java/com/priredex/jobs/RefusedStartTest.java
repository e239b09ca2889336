/*
 * Checks that a user whose server status is STATUS_EXPIRED before login is refused at the first
 * location tap. A dialog explains the bandwidth limit and no VPN starts. The dialog's positive
 * button opens the upgrade panel while the state stays Disconnected.
 */
package com.priredex.jobs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RefusedStartTest extends AppTest {
    @Test
    public void aUserOutOfTrafficIsOfferedTheUpgrade() {
        server.addUser("lena", "pw");
        server.setStatus("lena", ApiServer.STATUS_EXPIRED);
        MainActivity main = login("lena", "pw");
        tapLocation(main, "Canada");
        assertEquals("You are out of free bandwidth for this month. Please wait until next month, or upgrade to Pro.", dialogMessage());
        // The refusal comes while the dialog is up, and VpnStatus must report no active VPN at
        // that point.
        assertFalse(VpnStatus.isVPNActive());
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("upgrade panel", () -> main.findViewById(R.id.upgradeView).getVisibility() == View.VISIBLE);
        assertEquals("Disconnected", stateText(main));
    }
}
