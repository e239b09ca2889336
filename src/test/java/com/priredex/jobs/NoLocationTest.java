/*
 * Checks the start with no locations. When the server returns an empty location list, pressing the
 * big button shows a refusal and the VPN is never started.
 */
package com.priredex.jobs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NoLocationTest extends AppTest {
    @Test
    public void withoutALocationTheStartIsRefused() {
        // A "data" member holding an empty array gives the app a valid but empty location list.
        JsonObject none = new JsonObject();
        none.add("data", new JsonArray());
        server.setLocations(none);
        MainActivity main = register("mike", "pw");
        click(main, R.id.bigButtonBorder);
        assertEquals("current country is not selected", dialogMessage());
        assertFalse(VpnStatus.isVPNActive());
    }
}
