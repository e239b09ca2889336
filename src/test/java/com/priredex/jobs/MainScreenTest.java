/*
 * Checks the main screen after registering. It must list all six locations, mark the free, premium
 * and down ones in their rows, and show the traffic left and the free-plan header. It also checks
 * that before the service answers, the screen shows the VPN as off.
 */
package com.priredex.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {
    @Test
    public void theMainScreenShowsLocationsTrafficAndTheFreePlan() throws Exception {
        MainActivity main = register("hank", "pw");
        RecyclerView list = main.findViewById(R.id.countries);
        // The list fills in from the server, so the test waits until the adapter holds all six
        // locations.
        Host.waitFor("all locations", () -> list.getAdapter().getItemCount() == 6);
        // Lets 300 ms of layout run, so the rows are attached before the screenshot and the row
        // lookups.
        Host.run(300);
        Host.screenshot(main, "MainActivity");
        View free = rowOf(list, "United States");
        View premium = rowOf(list, "Germany");
        View down = rowOf(list, "Netherlands");
        // A free location shows no upgrade text and responds to taps. A premium one shows the
        // upgrade text. A down one takes no taps.
        assertEquals(View.GONE, free.findViewById(R.id.locationUpgradeText).getVisibility());
        assertTrue(free.hasOnClickListeners());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.locationUpgradeText).getVisibility());
        assertFalse(down.hasOnClickListeners());
        assertEquals("United States", text(main, R.id.currentCountry));
        assertEquals("2.0 GB", text(main, R.id.tvTrafficLeft));
        assertEquals(View.VISIBLE, main.findViewById(R.id.freemiumHeader).getVisibility());
        assertEquals("Access to all 6 locations", text(main, R.id.locationCountOnUpgrade));
    }

    @Test
    public void untilTheServiceAnswersTheScreenShowsTheVpnOff() {
        // Only the activity is created here, with no registering and no service answer, so the
        // screen's first state is what gets checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Disconnected", stateText(main));
    }

    /**
     * Finds a row by its country name among the rows currently attached to the list. Rows not laid
     * out are missed, and an AssertionError is thrown if no row matches.
     */
    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.countryName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
