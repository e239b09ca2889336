/*
 * Opens the upgrade panel of a free user, checks the monthly and yearly prices, then taps monthly
 * twice. While unpaid, nothing reaches POST /AndroidIPN and the user stays free. After the token
 * is marked paid in both IabHelper and the server, the purchase is verified, a toast confirms it
 * and the freemium header hides.
 */
package com.priredex.jobs;

import android.view.View;
import android.widget.Button;

import com.priredex.R;
import com.priredex.common.purchase.IabHelper;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradeTest extends AppTest {
    @Test
    public void anUnpaidPurchaseChangesNothingAndAPaidOneMakesThePremiumUser() throws Exception {
        MainActivity main = register("quinn", "pw");
        click(main, R.id.tvUpgrade);
        Button monthly = main.findViewById(R.id.monthly_cost_text);
        Host.waitFor("prices", () -> monthly.getText().length() > 0);
        assertEquals("US$4.99", monthly.getText().toString());
        assertEquals("US$39.99", ((Button) main.findViewById(R.id.yearly_cost_text)).getText().toString());
        Host.screenshot(main, "upgrade");

        click(main, R.id.monthly_cost_text);
        // Host.run(500) gives the unpaid attempt time to send a request before its absence is
        // asserted.
        Host.run(500);
        assertFalse(server.getRequests().contains("POST /AndroidIPN"));
        assertFalse(server.isPremium("quinn"));

        IabHelper.markPaid("premium_monthly2", "token-1");
        // The server removes a paid token on its first successful verification, so a second
        // verification of token-1 would be refused.
        server.markPaid("token-1");
        click(main, R.id.monthly_cost_text);
        Host.waitFor("premium", () -> "Premium is activated".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.isPremium("quinn"));
        Host.waitFor("premium shown", () -> main.findViewById(R.id.freemiumHeader).getVisibility() == View.GONE);
    }
}
