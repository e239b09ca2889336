/*
 * Checks how connectivity broadcasts are handled while connected. A lost network raises a notice
 * (notification 10) and puts notification 6 and the last log message on waiting for a usable
 * network. A later usable network clears the notice.
 */
package com.priredex.jobs;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NetworkChangeTest extends AppTest {
    /**
     * Sends the activity's connectivity action. lost becomes EXTRA_NO_CONNECTIVITY, so true means
     * the network is gone.
     */
    private static void networkChange(boolean lost) {
        Intent intent = new Intent(MainActivity.CONNECTIVITY_ACTION_LOLLIPOP);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void aLostNetworkIsShownAndAUsableOneClearsIt() {
        MainActivity main = register("uma", "pw");
        connect(main, "Canada");
        networkChange(true);
        // The broadcast is handled asynchronously, so the test waits for the notice before reading
        // its text.
        Host.waitFor("no network notice", () -> notificationText(10) != null);
        assertEquals("Not connected to the Internet!", notificationText(10));
        assertEquals("Waiting for usable network", notificationText(6));
        assertEquals("Waiting for usable network", VpnStatus.getLastCleanLogMessage(main));

        networkChange(false);
        Host.waitFor("notice cleared", () -> notificationText(10) == null);
        assertNull(notificationText(10));
    }
}
