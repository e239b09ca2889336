/*
 * Checks the idle stop of PriredexService. Once the app's service holder is destroyed, the service
 * is unbound and has a stop scheduled ten minutes out. Running that stop task makes the service
 * stop itself.
 */
package com.priredex.service;

import com.priredex.App;
import com.priredex.host.AppTest;
import com.priredex.host.Host;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceLifeTest extends AppTest {
    @Test
    public void theServiceStopsTenMinutesAfterItsLastClientLeft() {
        register("xena", "pw");
        PriredexService service = Host.service(PriredexService.class);
        assertTrue(service.bound);
        App.getInstance().serviceHolder.onDestroy();
        assertFalse(service.bound);
        long delay = service.scheduledFuture.getDelay(TimeUnit.SECONDS);
        // 600 seconds is ten minutes, and getDelay is read just after scheduling and truncated to
        // whole seconds. Any value from 591 to 600 therefore passes.
        assertTrue(delay > 590 && delay <= 600);
        // The scheduled run is cancelled and its task run directly, so the test does not wait ten
        // minutes and the stop runs only once.
        service.scheduledFuture.cancel(false);
        service.scheduleServiceEnd.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
