/*
 * Checks logging in. A known user reaches the main screen with a session request and the stored
 * username. A wrong password, an unknown user and a banned user each get their own message.
 */
package com.priredex.jobs;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.AuthActivity;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {
    @Test
    public void loggingInOpensTheMainScreen() {
        server.addUser("carol", "pw");
        MainActivity main = login("carol", "pw");
        // The request log must hold the session POST, which shows the login went through the
        // server.
        assertTrue(server.getRequests().contains("POST /Session"));
        assertEquals("carol", Storage.username.get());
        assertEquals("Disconnected", stateText(main));
    }

    @Test
    public void wrongPasswordUnknownUserAndBannedUserGetTheirMessages() {
        server.addUser("frank", "right");
        server.addUser("gina", "pw");
        server.setStatus("gina", ApiServer.STATUS_BANNED);
        // The auth screen is launched directly, so all three attempts share one screen.
        AuthActivity auth = (AuthActivity) Host.launch(AuthActivity.class);
        click(auth, R.id.registration_go_to_login);
        assertEquals("Could not log in with provided credentials", attempt(auth, "frank", "wrong"));
        assertEquals("No account found associated with the username or email", attempt(auth, "nobody", "pw"));
        assertEquals("User is blocked", attempt(auth, "gina", "pw"));
    }

    /**
     * Makes one login attempt on the login form and returns the dialog it shows. The previous
     * attempt's dialog is dismissed first; otherwise dialogMessage would read the old message.
     */
    private static String attempt(AuthActivity auth, String username, String password) {
        if (Host.dialog() != null) {
            Host.dialog().dismiss();
        }
        type(auth, R.id.login_username, username);
        type(auth, R.id.login_password, password);
        click(auth, R.id.login_button);
        return dialogMessage();
    }
}
