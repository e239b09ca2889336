/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: the
 * native ABI the engine would run on.
 */
package de.blinkt.openvpn.core;

import android.os.Build;

public class NativeUtils {
    public static String getNativeAPI() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }
}
