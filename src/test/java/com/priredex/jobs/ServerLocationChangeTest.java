/*
 * Connects to Canada, then changes the server's locations twice and fires the scheduled refresh
 * after each change. First the node in use is flagged force_disconnect, which must move the tunnel
 * to another Canada node. Then the whole ca entry is removed, which must stop the VPN and notify
 * the user.
 */
package com.priredex.jobs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ServerLocationChangeTest extends AppTest {
    @Test
    public void aClosedNodeReconnectsAndARemovedLocationStops() {
        MainActivity main = register("walt", "pw");
        connect(main, "Canada");
        String used = Storage.selected_server.get();
        // getLocations returns a deep copy, so the flag set below reaches the server only through
        // setLocations. setLocations copies too, so the later edit of this same object must be set
        // again.
        JsonObject locations = server.getLocations();
        for (JsonElement node : location(locations, "ca").getAsJsonArray("nodes")) {
            if (node.getAsJsonObject().get("ip").getAsString().equals(used)) {
                node.getAsJsonObject().addProperty("force_disconnect", 1);
            }
        }
        server.setLocations(locations);
        fireScheduledRefresh();
        // The wait needs both the log line naming the current server and a server different from
        // used, since the log line alone could still name the old node.
        Host.waitFor("moved to the other node", () -> VpnStatus.getLastCleanLogMessage(main).equals("Connected: " + Storage.selected_server.get())
                && !used.equals(Storage.selected_server.get()));
        assertNotEquals(used, Storage.selected_server.get());

        JsonArray remaining = new JsonArray();
        for (JsonElement entry : locations.getAsJsonArray("data")) {
            if (!entry.getAsJsonObject().get("short_name").getAsString().equals("ca")) {
                remaining.add(entry);
            }
        }
        // Replacing data with the filtered array drops ca and keeps every other location.
        locations.add("data", remaining);
        server.setLocations(locations);
        fireScheduledRefresh();
        Host.waitFor("stopped", () -> stateText(main).equals("Disconnected"));
        assertEquals("You are not allowed to access this location", notificationText(1));
    }

    private static JsonObject location(JsonObject locations, String shortName) {
        for (JsonElement entry : locations.getAsJsonArray("data")) {
            if (entry.getAsJsonObject().get("short_name").getAsString().equals(shortName)) {
                return entry.getAsJsonObject();
            }
        }
        // An absent short name fails the test, with that name as the message.
        throw new AssertionError(shortName);
    }
}
