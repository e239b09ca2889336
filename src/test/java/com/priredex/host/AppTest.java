/*
 * Base of the app's end-to-end tests under Robolectric. Each test gets its own API server, started
 * before the test and stopped after it. The test drives the app through helpers that act as a user
 * would: startApp launches EntryPointActivity and waits for AuthActivity, register and login fill
 * in the forms and wait for MainActivity, and tapLocation, connect and menu act on the main
 * screen. Other helpers read back dialogs, notifications and alarms, or seed stored user data. All
 * waiting goes through Host, which runs the main looper while polling.
 */
package com.priredex.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priredex.R;
import com.priredex.common.parcels.UserData;
import com.priredex.common.utils.Storage;
import com.priredex.service.ScheduledWorkManager;
import com.priredex.ui.activities.AuthActivity;
import com.priredex.ui.activities.EntryPointActivity;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A job test: the API server stand-in runs, and the app starts as in the README's start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        // performClick runs the click listener at once, with no touch event.
        activity.findViewById(id).performClick();
    }

    /**
     * Taps the row of the location list that shows this name.
     */
    protected static void tapLocation(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.countries);
        // Rows may be bound only after the location list arrives, so the wait comes first and the
        // row is looked up again for the click.
        Host.waitFor("location " + name, () -> row(list, name) != null);
        row(list, name).performClick();
    }

    private static View row(RecyclerView list, String name) {
        // Looks only among the list's attached children, so a location that is not among the rows
        // currently laid out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.countryName);
            // contentEquals compares against the CharSequence without converting it; a row without
            // a countryName label is skipped.
            if (label != null && name.contentEquals(label.getText())) {
                return row;
            }
        }
        return null;
    }

    protected static String stateText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.connectingStateText)).getText().toString();
    }

    /**
     * Logs a user that the server knows in through the login form, from the app's start.
     */
    protected MainActivity login(String username, String password) {
        AuthActivity auth = startApp();
        // Switches from the registration form to the login fields that the next lines fill in.
        click(auth, R.id.registration_go_to_login);
        type(auth, R.id.login_username, username);
        type(auth, R.id.login_password, password);
        click(auth, R.id.login_button);
        return Host.waitForTop(MainActivity.class);
    }

    /**
     * Taps a location and waits until the screen shows the VPN connected.
     */
    protected static void connect(MainActivity main, String location) {
        tapLocation(main, location);
        // Polls the state label while the looper's clock advances, so delayed steps of the
        // connection can run.
        Host.waitFor("connected", () -> stateText(main).equals("Connected"));
    }

    /**
     * The message of the dialog on top, once one shows.
     */
    protected static String dialogMessage() {
        // Uses waitForNow so that nothing posted for later, such as the connection's next step,
        // runs while the dialog is awaited.
        Host.waitForNow("a dialog", () -> Host.dialog() != null);
        TextView message = Host.dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Opens the menu and taps its row with this text.
     */
    protected static void menu(MainActivity main, String item) {
        click(main, R.id.menuButton);
        ListView list = main.findViewById(R.id.lvMenu);
        // Waits for the row and for its click listener, since a row can show before its listener
        // is set and clicking it then would do nothing.
        Host.waitFor("menu row " + item, () -> menuRow(list, item) != null && menuRow(list, item).hasOnClickListeners());
        menuRow(list, item).performClick();
    }

    private static View menuRow(ListView list, String item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is cast to TextView, so the menu rows must be plain TextViews.
            TextView row = (TextView) list.getChildAt(i);
            if (item.contentEquals(row.getText())) {
                return row;
            }
        }
        return null;
    }

    /**
     * The text of the posted notification with this id, or null.
     */
    protected static String notificationText(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(id);
        // String.valueOf turns a missing text extra into the string "null" rather than a null
        // reference; only a missing notification gives null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The user data that an earlier run of the app left stored, with this session.
     */
    protected static void storedUser(String username, String session) {
        // Written straight into Storage, with no call to the server, so a test can begin as a
        // returning user; only the username and session vary.
        Storage.storeUserData(new UserData(session, 1, username, false, null, 0, 0L, 1, 1000L, 0L, "1"), false);
    }

    /**
     * The alarm of the scheduled refresh going off: Android hands its broadcast to the receiver.
     */
    protected static void fireScheduledRefresh() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the next alarm set through AlarmManager and fails the test when none is scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        if (alarm == null) {
            throw new AssertionError("no alarm is set");
        }
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Checks that the alarm targets ScheduledWorkManager, then delivers its saved intent
        // directly to a new receiver instance.
        assertEquals(ScheduledWorkManager.class.getName(), intent.getComponent().getClassName());
        new ScheduledWorkManager().onReceive(app, intent);
    }

    protected AuthActivity startApp() {
        Host.launch(EntryPointActivity.class);
        // Waits until EntryPointActivity has handed over to AuthActivity, and returns that
        // activity.
        return Host.waitForTop(AuthActivity.class);
    }

    /**
     * Registers the user through the registration form, from the app's start to the main screen.
     */
    protected MainActivity register(String username, String password) {
        AuthActivity auth = startApp();
        type(auth, R.id.registration_username, username);
        type(auth, R.id.registration_password, password);
        type(auth, R.id.registration_password2, password);
        click(auth, R.id.registration_button);
        return Host.waitForTop(MainActivity.class);
    }
}
