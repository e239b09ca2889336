/*
 * Sends the debug log from preferences and checks the report form the server received: type
 * android, the username, and a Base64 logfile whose decoded text contains ws service started. With
 * the server stopped, a second send must show a dialog other than the success one and add no
 * report.
 */
package com.priredex.jobs;

import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SendLogsTest extends AppTest {
    @Test
    public void theLogFileIsPostedToTheReportEndpoint() {
        MainActivity main = register("rita", "pw");
        menu(main, "Preferences");
        click(main, R.id.send_logs_btn);
        assertEquals("Debug log has been sent successfully", dialogMessage());
        Map<String, String> report = server.getReports().get(0);
        assertEquals("android", report.get("type"));
        assertEquals("rita", report.get("username"));
        String log = new String(Base64.getDecoder().decode(report.get("logfile")), StandardCharsets.UTF_8);
        assertTrue(log.contains("ws service started"));

        // The success dialog is dismissed first, so the later wait can only match the dialog of
        // the second attempt.
        Host.dialog().dismiss();
        server.stop();
        click(main, R.id.send_logs_btn);
        Host.waitFor("error", () -> Host.dialog() != null && !dialogMessage().equals("Debug log has been sent successfully"));
        // There is still one report, because the failed send left nothing on the server.
        assertEquals(1, server.getReports().size());
    }
}
