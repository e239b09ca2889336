/*
 * Fires the scheduled refresh for a registered user with the port map flagged for refresh. It
 * checks that the three requests that follow are GET /Session, GET /ServerLocations and GET
 * /PortMap, in that order.
 */
package com.priredex.jobs;

import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScheduledRefreshTest extends AppTest {
    @Test
    public void theAlarmRefreshesSessionLocationsAndTheFlaggedPortMap() {
        register("tina", "pw");
        Host.run(300);
        // The test expects GET /PortMap in this refresh only because this flag is set first.
        Storage.needRefreshPortMap.set(true);
        int before = server.getRequests().size();
        long start = System.nanoTime();
        fireScheduledRefresh();
        // the receiver returns at once; the refresh follows off the main thread
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        Host.waitFor("refresh", () -> server.getRequests().size() >= before + 3);
        // Only the three requests after before are compared, so a request from elsewhere landing
        // in between would break the order check.
        List<String> refresh = server.getRequests().subList(before, before + 3);
        assertEquals(List.of("GET /Session", "GET /ServerLocations", "GET /PortMap"), refresh);
    }
}
