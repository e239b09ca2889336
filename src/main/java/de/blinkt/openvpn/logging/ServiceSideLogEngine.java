/*
 * Keeps recent log items in a process-wide in-memory list and passes each one to ServiceLogHandler
 * to be written to disk. Items are accepted only in the service process. State updates are turned
 * into debug log items. getlogbuffer returns an array snapshot of the list taken under the lock.
 */
package de.blinkt.openvpn.logging;

import android.support.annotation.StringRes;

import com.priredex.App;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.LinkedList;

public class ServiceSideLogEngine implements LogEngine {
    private final int MAX_LOG_ENTRIES = 1000;
    /**
     * Static, so every engine instance shares one buffer and one lock.
     */
    private static final Object bufferLock = new Object();

    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();


    @Override
    public void newLogItem(LogItem logItem) {

        if (App.isService()) {
            synchronized (bufferLock) {
                logbuffer.addLast(logItem);
                ServiceLogHandler.log(logItem);
                // Trimming waits until the list holds more than 1500 entries, then drops the
                // oldest down to 1000. For example, adding the 1501st item removes 501 items, so
                // trimming runs once per 500 additions.
                if (logbuffer.size() > MAX_LOG_ENTRIES + 500) {
                    while (logbuffer.size() > MAX_LOG_ENTRIES)
                        logbuffer.removeFirst();
                }
            }
        } else {
            new Exception("call service log function from UI(or some else) process, don't do that").printStackTrace();
        }
    }

    @Override
    public void updateStateString(String state, String msg, @StringRes int resid, ConnectionStatus level) {
        LogItem logItem;
        // level must not be null because toString is called on it.
        logItem = new LogItem(VpnStatus.LogLevel.DEBUG, String.format("New OpenVPN Status (%s->%s): %s", state, level.toString(), msg));
        newLogItem(logItem);
    }

    public static LogItem[] getlogbuffer() {
        synchronized (bufferLock) {
            return logbuffer.toArray(new LogItem[logbuffer.size()]);
        }
    }
}
