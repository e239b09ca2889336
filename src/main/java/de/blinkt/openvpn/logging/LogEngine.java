/*
 * Destination for log items and VPN state updates, with separate implementations for the service
 * process and other processes.
 */
package de.blinkt.openvpn.logging;

import android.support.annotation.StringRes;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;

public interface LogEngine {
    void newLogItem(LogItem logItem);
    void updateStateString(String state, String msg, @StringRes int resid, ConnectionStatus level);
}
