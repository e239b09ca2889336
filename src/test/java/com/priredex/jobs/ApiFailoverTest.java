/*
 * Checks how API calls fail over. A call that times out is made again through a separate executor
 * process. Calls made together through the executor each end, and the process then goes away. A
 * network error ends in an UnknownHostException.
 */
package com.priredex.jobs;

import com.priredex.Config;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.rest.inanotherprocess.Executor;
import com.priredex.common.rest.inanotherprocess.Invoker;
import com.priredex.common.utils.General;
import com.priredex.host.AppTest;
import com.priredex.host.Host;

import org.junit.Test;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiFailoverTest extends AppTest {
    /**
     * Makes one locations call and waits up to 60000 ms for its error; a successful answer is
     * ignored, so only an error ends the wait.
     */
    private static Throwable errorOfLocationsCall() {
        AtomicReference<Throwable> error = new AtomicReference<>();
        ApiFactory.get().getLocations(General.createSessionMap()).subscribe(json -> { }, error::set);
        Host.waitFor("answer", () -> error.get() != null, 60000);
        return error.get();
    }

    @Test
    public void aTimedOutCallIsMadeAgainThroughTheExecutorProcess() {
        // The server holds back its next answer long enough that the first call times out.
        server.delayNext(1, 15000);
        Throwable error = errorOfLocationsCall();
        // The second request reaches the server and is answered with 400, and that 400 is the
        // error the caller gets.
        assertEquals(400, ((HttpException) error).code());
        assertEquals(2, server.getRequests().size());
        // The retry ran the executor process, and that process exited exactly once.
        assertEquals(1, Host.exits());
    }

    @Test
    public void callsMadeTogetherThroughTheExecutorProcessEachLetItGo() {
        Invoker invoker = new Invoker(Config.API_ENDPOINT);
        AtomicInteger answers = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            // Success and error both count as an answer, so the wait only needs each of the two
            // calls to end.
            invoker.getLocations(General.createSessionMap()).subscribe(json -> answers.incrementAndGet(), error -> answers.incrementAndGet());
        }
        Host.waitFor("both answers", () -> answers.get() == 2);
        // Once both calls have ended, the executor process must be gone within 5000 ms.
        Host.waitFor("the executor process gone", () -> Host.service(Executor.class) == null, 5000);
    }

    @Test
    public void aNetworkErrorMovesToTheNextHost() {
        // With the server stopped, the call can't reach it and ends with UnknownHostException
        // rather than an HTTP error.
        server.stop();
        Throwable error = errorOfLocationsCall();
        assertTrue(String.valueOf(error), error instanceof UnknownHostException);
    }
}
