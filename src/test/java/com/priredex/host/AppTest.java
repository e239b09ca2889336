package com.priredex.host;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.priredex.R;
import com.priredex.ui.activities.AuthActivity;
import com.priredex.ui.activities.EntryPointActivity;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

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
        activity.findViewById(id).performClick();
    }

    /**
     * Taps the row of the location list that shows this name.
     */
    protected static void tapLocation(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.countries);
        Host.waitFor("location " + name, () -> row(list, name) != null);
        row(list, name).performClick();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.countryName);
            if (label != null && name.contentEquals(label.getText())) {
                return row;
            }
        }
        return null;
    }

    protected static String stateText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.connectingStateText)).getText().toString();
    }

    protected AuthActivity startApp() {
        Host.launch(EntryPointActivity.class);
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
