/*
 * Walks the main menu. Help and My account open pages outside the app, Upgrade shows its view,
 * back with the list focused closes the menu, and Preferences opens from a reused row.
 */
package com.priredex.jobs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {
    @Test
    public void theMenuOpensHelpAccountUpgradeAndPreferences() {
        // A browser is registered for VIEW intents on http, so links from the menu find an
        // activity to open.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        MainActivity main = register("olga", "pw");
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);

        menu(main, "Help");
        Host.waitFor("help page", () -> Host.otherIntents().size() == 1);
        // Each page opened outside the app is counted in Host.otherIntents, so the second one is
        // at index 1.
        assertEquals("https://vpnservice.example/help", Host.otherIntents().get(0).getDataString());
        menu(main, "My account");
        Host.waitFor("account page", () -> Host.otherIntents().size() == 2);
        // The account page address carries the stored session hash.
        assertEquals("https://vpnservice.example/account?session=" + Storage.session_auth_hash.get(),
                Host.otherIntents().get(1).getDataString());

        menu(main, "Upgrade");
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menuViev).getVisibility());
        // Closes the upgrade view so the menu button works again.
        click(main, R.id.upgradeClose);

        // back while the list has focus closes the menu
        click(main, R.id.menuButton);
        ListView list = main.findViewById(R.id.lvMenu);
        Host.waitFor("menu rows", () -> list.getChildCount() == 5);
        // Back is handled as a real key press only while the list has focus.
        list.requestFocus();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.menuViev).getVisibility());

        // the list reuses the first row for Preferences
        click(main, R.id.menuButton);
        // The first attached row is passed in as the view to reuse for position 3. The adapter
        // must refill it with the Preferences label and a working click.
        View reused = list.getAdapter().getView(3, list.getChildAt(0), list);
        Host.run(300);
        assertEquals("Preferences", ((TextView) reused).getText().toString());
        reused.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.allPreferences).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menuViev).getVisibility());
    }
}
