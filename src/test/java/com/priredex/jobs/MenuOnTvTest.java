/*
 * Checks the menu on a TV. With the UI mode set to television, pressing the centre D-pad key on
 * the Upgrade row opens the upgrade view and closes the menu.
 */
package com.priredex.jobs;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.priredex.R;
import com.priredex.host.AppTest;
import com.priredex.host.Host;
import com.priredex.ui.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MenuOnTvTest extends AppTest {
    @Test
    public void onTvTheMenuRowsAnswerTheDpad() {
        // The TV mode is set before registering, so the screens are built in TV mode.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity main = register("zoe", "pw");
        click(main, R.id.menuButton);
        ListView list = main.findViewById(R.id.lvMenu);
        Host.waitFor("menu rows", () -> list.getChildCount() == 5);
        // Lets 300 ms of layout run after the five rows appear, before a row is read.
        Host.run(300);
        View upgrade = list.getChildAt(1);
        assertEquals("Upgrade", ((android.widget.TextView) upgrade).getText().toString());
        // Only the key-down event is sent. On TV the row acts on the key, not on a click.
        upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menuViev).getVisibility());
    }
}
