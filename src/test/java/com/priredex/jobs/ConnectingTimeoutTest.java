/*
 * Checks the question asked when the big button is pressed while a connection is still being made.
 * Answering yes stops the attempt. Leaving the question open lets the connection finish, and a
 * notice then says it is already connected.
 */
package com.priredex.jobs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConnectingTimeoutTest extends AppTest {
    /**
     * The exact message both presses must show.
     */
    private static final String ASK = "Priredex is currently connecting, would you like to stop the connection attempt?";

    @Test
    public void aPressWhileConnectingAsksToStopOrWait() {
        MainActivity main = register("judy", "pw");
        tapLocation(main, "United States");
        Host.waitFor("connecting", () -> stateText(main).equals("Connecting"));
        click(main, R.id.bigButtonBorder);
        assertEquals(ASK, dialogMessage());
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("disconnected", () -> stateText(main).equals("Disconnected"));
        // Lets queued work run for 300 ms. Any dialog still open is then dismissed, so the second
        // round starts with none showing.
        Host.run(300);
        if (Host.dialog() != null) {
            Host.dialog().dismiss();
        }

        tapLocation(main, "United States");
        Host.waitFor("connecting again", () -> stateText(main).equals("Connecting"));
        // This time the question is left unanswered, so the connection attempt carries on.
        click(main, R.id.bigButtonBorder);
        assertEquals(ASK, dialogMessage());
        Host.waitFor("connected", () -> stateText(main).equals("Connected"));
        // The notice must replace the open question once the state reaches Connected.
        Host.waitFor("notice", () -> dialogMessage().equals("Already connected, thank you for the patience."));
    }
}
