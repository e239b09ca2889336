package com.priredex.jobs;

import android.support.v7.widget.RecyclerView;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTest {
    @Test
    public void registrationCreatesTheAccountAndOpensTheMainScreen() throws Exception {
        MainActivity main = register("alice", "secret1");
        assertTrue(server.getRequests().contains("POST /Users"));
        assertEquals("alice", Storage.username.get());
        RecyclerView list = main.findViewById(R.id.countries);
        Host.waitFor("locations", () -> list.getAdapter().getItemCount() > 0);
        Host.screenshot(main, "main");
    }
}
