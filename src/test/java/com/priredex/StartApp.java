/*
 * A Robolectric test that starts the API server, launches EntryPointActivity through Host and
 * follows each activity that becomes top, reporting every one. The server is stopped even when a
 * step fails.
 */
package com.priredex;

import android.app.Activity;

import com.priredex.host.Host;
import com.priredex.ui.activities.EntryPointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/**
 * The README's start: the API server stand-in, then the app from its launcher activity. Each
 * activity it reaches is printed and saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            Activity shown = Host.launch(EntryPointActivity.class);
            report(shown);
            // The loop ends after 5 seconds with no new top activity. Each change restarts that
            // window, so a chain of screens is followed as long as each one appears within 5
            // seconds of the last.
            long quietUntil = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < quietUntil) {
                Host.run(200);
                Activity top = Host.top();
                if (top != null && top != shown) {
                    shown = top;
                    report(shown);
                    quietUntil = System.currentTimeMillis() + 5000;
                }
            }
            // One more second lets the last screen settle before its final capture, which replaces
            // the PNG saved under the same class name.
            Host.run(1000);
            report(shown);
        } finally {
            server.stop();
        }
    }

    private static void report(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("Reached " + name + ", screen saved as " + Host.screenshot(activity, name));
    }
}
