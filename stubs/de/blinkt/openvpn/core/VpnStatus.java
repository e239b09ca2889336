/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: the
 * process-wide connection state, its listeners and the log levels.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public enum LogLevel {
        INFO, ERROR, WARNING, DEBUG, VERBOSE
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    /**
     * A new listener hears the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        // A listener added twice is held twice here and hears every update twice; the engine adds
        // a listener only when it is not already registered.
        listeners.add(listener);
        listener.updateState(lastState, lastMessage, lastResId, lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg;
        lastResId = resid;
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resid, level);
        }
    }

    /**
     * A tunnel is up or on its way unless the engine has stopped or failed to authenticate.
     */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    /**
     * The current state as the engine shows it to a person: the state's string resource, or the
     * level's own words, then the message.
     */
    public static String getLastCleanLogMessage(Context context) {
        String text;
        if (lastResId != 0) {
            text = context.getString(lastResId);
        } else if (lastLevel == ConnectionStatus.LEVEL_CONNECTED) {
            text = "Connected";
        } else if (lastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
            text = "No process running";
        } else {
            text = lastState;
        }
        return lastMessage == null || lastMessage.isEmpty() ? text : text + ": " + lastMessage;
    }
}
