/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: the
 * activity that launches a saved profile. It starts the engine service for that profile.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        // There is no VpnService permission dialog and no password prompt; the real LaunchVPN asks
        // for both before it starts the profile.
        if (uuid != null && ProfileManager.get(this, uuid) != null) {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(EXTRA_KEY, uuid);
            startService(start);
        }
        finish();
    }
}
