package com.priredex.jobs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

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
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        MainActivity main = register("olga", "pw");
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);

        menu(main, "Help");
        Host.waitFor("help page", () -> Host.otherIntents().size() == 1);
        assertEquals("https://vpnservice.example/help", Host.otherIntents().get(0).getDataString());
        menu(main, "My account");
        Host.waitFor("account page", () -> Host.otherIntents().size() == 2);
        assertEquals("https://vpnservice.example/account?session=" + Storage.session_auth_hash.get(),
                Host.otherIntents().get(1).getDataString());

        menu(main, "Upgrade");
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menuViev).getVisibility());
        click(main, R.id.upgradeClose);
        menu(main, "Preferences");
        assertEquals(View.VISIBLE, main.findViewById(R.id.allPreferences).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menuViev).getVisibility());
    }
}
