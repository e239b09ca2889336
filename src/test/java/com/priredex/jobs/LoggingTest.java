/*
 * Checks that log lines and VPN states from the UI process reach the service process's log file.
 * Lines written in the service process go straight to the file. A client-side engine stands in for
 * the UI process. It forwards one log item and two states, and one of those states must not reach
 * the file.
 */
package com.priredex.jobs;

import com.google.common.io.Files;
import com.priredex.host.AppTest;
import com.priredex.host.Host;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.logging.ClientSideLogEngine;
import de.blinkt.openvpn.logging.LogEngine;
import de.blinkt.openvpn.logging.LogUtil;
import de.blinkt.openvpn.logging.ServiceLogHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoggingTest extends AppTest {
    /**
     * Reads the newest log file whole as UTF-8. An IOException is rethrown unchecked so the method
     * can be called inside waitFor's lambda.
     */
    private static String log() {
        try {
            return Files.asCharSource(ServiceLogHandler.getLatestLogFile(), StandardCharsets.UTF_8).read();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void uiLinesAndVpnStatesReachTheServiceProcess() {
        LogUtil.logInfo("written by the service process");
        // This engine sends what it gets to the service process rather than writing it here.
        LogEngine uiProcess = ClientSideLogEngine.create();
        uiProcess.newLogItem(new LogItem(VpnStatus.LogLevel.INFO, "sent from the UI process"));
        uiProcess.updateStateString("USER_VPN_PASSWORD", "asked", 0, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        // The RECONNECTING state is sent too, but it must never reach the log file.
        uiProcess.updateStateString("RECONNECTING", "ignored", 0, ConnectionStatus.LEVEL_START);
        // The forwarding is asynchronous, so the test polls the file until both forwarded entries
        // are there.
        Host.waitFor("forwarded lines", () -> log().contains("sent from the UI process") && log().contains("USER_VPN_PASSWORD->"));
        assertTrue(log().contains("INFO written by the service process"));
        // The forwarded state also becomes the last clean log message, as the state name and
        // message joined by ": ".
        assertEquals("USER_VPN_PASSWORD: asked", VpnStatus.getLastCleanLogMessage(org.robolectric.RuntimeEnvironment.getApplication()));
        assertFalse(log().contains("RECONNECTING"));
    }
}
