/*
 * Starts from the entry activity with a user and session already stored. It checks that the app
 * goes straight to the main screen, checks the session with GET /Session and shows Disconnected.
 * It also checks that the user is still held after a location tap.
 */
package com.priredex.jobs;

import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.EntryPointActivity;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartRouteTest extends AppTest {
    @Test
    public void aStoredUserStartsOnTheMainScreenWithTheVpnState() {
        String session = server.addUser("dave", "pw");
        // addUser returns the session hash, which is stored with the name as an earlier run would
        // leave them.
        storedUser("dave", session);
        Host.launch(EntryPointActivity.class);
        MainActivity main = Host.waitForTop(MainActivity.class);
        Host.waitFor("session checked", () -> server.getRequests().contains("GET /Session"));
        assertEquals("Disconnected", stateText(main));
        tapLocation(main, "Canada");
        assertTrue(Storage.username.isPresent());
    }
}
