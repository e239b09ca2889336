/*
 * Covers the registration screen in three ways: a first start that shows it and registers on the
 * third plan, a later start that reaches it through the START_SCREEN_REGISTRATION extra, and the
 * form checks. The checks come in a fixed order: empty name, whitespace in the name, unequal
 * passwords, bad email. Each is shown as a dialog before any POST /Users is sent. Only a complete
 * form reaches the server, which refuses a taken name with its own message.
 */
package com.priredex.jobs;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.AuthActivity;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTest {
    @Test
    public void registeringForTheThirdPlanOpensMainWithTheUpgradePanel() {
        AuthActivity auth = startApp();
        // A fresh start opens on registration, not on login, before anything is tapped.
        assertEquals(View.VISIBLE, auth.findViewById(R.id.registration_parent).getVisibility());
        click(auth, R.id.radio3);
        type(auth, R.id.registration_username, "alice");
        type(auth, R.id.registration_password, "secret1");
        type(auth, R.id.registration_password2, "secret1");
        click(auth, R.id.registration_button);
        MainActivity main = Host.waitForTop(MainActivity.class);
        // The registration reached the server as POST /Users, and the username is stored locally
        // afterwards.
        assertTrue(server.getRequests().contains("POST /Users"));
        assertEquals("alice", Storage.username.get());
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeView).getVisibility());
    }

    @Test
    public void aLaterStartAskingForRegistrationOpensIt() {
        // Setting firstrun to false in the shared preferences file com.priredex stands for an
        // earlier start. The registration screen here therefore comes from the intent extra alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.priredex", 0).edit().putBoolean("firstrun", false).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra(AuthActivity.START_SCREEN_STATE, AuthActivity.START_SCREEN_REGISTRATION);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.registration_parent).getVisibility());
    }

    @Test
    public void aTakenNameAndBadFormsGetTheirMessages() {
        server.addUser("taken", "pw");
        // taken is already registered on the server, so the final submit must fail there. The app
        // starts on the login screen and moves to registration by its link.
        AuthActivity auth = (AuthActivity) Host.launch(AuthActivity.class);
        click(auth, R.id.login_go_to_registration);
        click(auth, R.id.registration_button);
        assertEquals("Username cannot be empty", dialogMessage());
        type(auth, R.id.registration_username, "two words");
        click(auth, R.id.registration_button);
        assertEquals("Username cannot contain whitespace", dialogMessage());
        type(auth, R.id.registration_username, "taken");
        type(auth, R.id.registration_password, "a");
        type(auth, R.id.registration_password2, "b");
        click(auth, R.id.registration_button);
        assertEquals("Passwords not match", dialogMessage());
        type(auth, R.id.registration_password2, "a");
        click(auth, R.id.radio2);
        // D-pad left in a text field leaves the plan as it is
        auth.findViewById(R.id.registration_emeil).requestFocus();
        auth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(((RadioButton) auth.findViewById(R.id.radio2)).isChecked());
        type(auth, R.id.registration_emeil, "not-an-address");
        click(auth, R.id.registration_button);
        assertEquals("Please enter valid email", dialogMessage());
        // None of the rejected forms produced a registration request to the server.
        assertFalse(server.getRequests().contains("POST /Users"));
        click(auth, R.id.radio1);
        click(auth, R.id.registration_button);
        // The last submit on radio1 does reach the server, which refuses the taken name with a
        // 409. The message comes only after the reply, hence the wait instead of a direct assert.
        Host.waitFor("registration answer", () -> dialogMessage().equals("This username is already in use"));
    }
}
