package com.priredex.jobs;

import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.AuthActivity;
import com.priredex.ui.activities.EntryPointActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartInvalidSessionTest extends AppTest {
    @Test
    public void aSessionTheServerRefusesLogsTheUserOut() {
        server.addUser("erin", "pw");
        storedUser("erin", "expired-session");
        server.delayNext(10, 500);
        Host.launch(EntryPointActivity.class);
        Host.waitFor("logout", () -> !Storage.username.isPresent());
        Host.waitForTop(AuthActivity.class);
        assertFalse(Storage.session_auth_hash.isPresent());
        assertEquals(1, Host.exits());
    }
}
