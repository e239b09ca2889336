/*
 * Builds an OpenVPN profile from a server script plus connection data and persists it through
 * ProfileManager under one fixed name, replacing any profile already saved under that name.
 * genereteSavedProfile removes the old profile, has generateScriptText assemble the config text,
 * parses that text with ConfigParser, sets the name and credentials, then saves both the profile
 * and the profile list. I/O and parse failures reach the caller as ProfileException.
 */
package com.priredex.service.vpn;

import android.content.Context;

import com.priredex.App;
import com.priredex.service.models.ServerAccesData;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.logging.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@Deprecated
public class VpnController {

    public static final String PROFILE_NAME = "Priredex";

    public static final String TAG = "VpnController";

    /**
     * Static synchronized, so calls run one at a time and the remove-then-add of the single named
     * profile never interleaves between threads.
     */
    public static synchronized VpnProfile genereteSavedProfile(String ovpnscript, ServerAccesData serverAccessData, String uName, String passw) throws ProfileException {

        Context context=App.getContext();

        ProfileManager pm = ProfileManager.getInstance(context);

        VpnProfile oldProfile = pm.getProfileByName(PROFILE_NAME);

        // A failed removal is only logged, so generation still goes on and the old profile may
        // stay stored.
        if(oldProfile!=null){
            try {
                pm.removeProfile(context,oldProfile);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

        ConfigParser cp = new ConfigParser();

        String oVPNConfig = generateScriptText(ovpnscript, serverAccessData);

        // getBytes and the reader both use the platform default charset, so the text decodes back
        // as it was encoded.
        InputStreamReader is = new InputStreamReader(new ByteArrayInputStream(oVPNConfig.getBytes()));

        VpnProfile vp;
        try {
            cp.parseConfig(is);
            vp = cp.convertProfile();
        } catch (IOException e) {
            throw new ProfileException(e);
        } catch (ConfigParser.ConfigParseError e) {
            // The full generated config goes to the debug log only when parsing fails.
            LogUtil.logDebug("oVPNConfig:" + oVPNConfig);
            throw new ProfileException(e);
        }

        // A null result from conversion counts as a failure, like a parse error.
        if (vp == null)
            throw new ProfileException("Profile generation error");

        // The fixed name is what lets the next call find and replace this profile.
        vp.mName = PROFILE_NAME;
        vp.mPassword = passw;
        vp.mUsername = uName;

        pm.addProfile(vp);
        pm.saveProfile(context, vp);
        pm.saveProfileList(context);

        return vp;
    }

    /**
     * Config order is the management lines, then the remote line, then the given script. For
     * example, port 443 over TCP gives "remote <getAddress()> 443 tcp-client".
     */
    private static String generateScriptText(String ovpnscript, ServerAccesData serverAccessData) {
        String script = "";

        script += "remote ";

        script += serverAccessData.getAddress();
        script += " ";
        script += serverAccessData.getPort();
        // UDP gives " udp"; any other protocol gives " tcp-client".
        if (serverAccessData.getProto().isUdp())
            script += " udp\n";
        else
            script += " tcp-client\n";

        String managementLines = "management /data/data/com.priredex/cache/mgmtsocket unix\n" +
                "management-client\n" +
                "management-query-passwords\n" +
                "management-hold\n" +
                "route-ipv6 ::/0\n" +
                "redirect-gateway ipv6\n";
        script = managementLines + script + ovpnscript;
        // Raises log verbosity from 2 to 4 wherever the text "verb 2" appears; a script without it
        // is left unchanged.
        script = script.replace("verb 2", "verb 4");
        return script;
    }

    /**
     * Wraps either a cause or a plain message, so callers handle one checked type for every
     * generation failure.
     */
    public static class ProfileException extends Exception {
        public ProfileException(Throwable e) {
            super(e);
        }
        public ProfileException(String e) {
            super(e);
        }
    }
}
