/*
 * Checks the forgot-password link. Normally it opens the reset address in a browser through a VIEW
 * intent. On a Fire TV device it shows the address in a dialog instead.
 */
package com.priredex.jobs;

import android.content.Intent;
import android.widget.TextView;

import com.priredex.Config;
import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.AuthActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ForgotPasswordTest extends AppTest {
    @Test
    public void forgotPasswordOpensTheResetAddress() {
        AuthActivity auth = startApp();
        click(auth, R.id.registration_go_to_login);
        click(auth, R.id.login_forget_password_link);
        // Host collects intents that leave the app, so the browser launch shows up there rather
        // than as an app screen.
        Host.waitFor("browser", () -> !Host.otherIntents().isEmpty());
        Intent intent = Host.otherIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Config.URL_FORGOT_PASSWORD, intent.getDataString());
    }

    @Test
    public void onFireTvItShowsTheAddressInstead() {
        // The Fire TV feature must be set before the app starts, so the screens see it from the
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        AuthActivity auth = startApp();
        click(auth, R.id.registration_button);
        // Registering with empty fields gives an error dialog. That dialog is dismissed so that
        // dialogMessage then reads the notice.
        assertEquals("Username cannot be empty", dialogMessage());
        Host.dialog().dismiss();
        click(auth, R.id.login_forget_password_link);
        assertEquals("Please go to " + Config.URL_FORGOT_PASSWORD + " in your browser to reset the password", dialogMessage());
        // The notice uses the "Notice" title, not the error title.
        assertEquals("Notice", ((TextView) Host.dialog().findViewById(R.id.alertTitle)).getText().toString());
    }
}
