/*
 * Static entry point for logging. Each helper builds a LogItem from a level and either plain text
 * or a string resource with format arguments, and hands it to one shared LogEngine. The engine is
 * created lazily: a service-side engine when App.isService() is true, otherwise a client-side
 * engine that forwards to the service. It is created on class load, and again before each use if
 * it is still null. setEngine replaces it for all later calls.
 */
package de.blinkt.openvpn.logging;

import android.os.Build;
import android.support.annotation.StringRes;
import android.util.Log;

import com.priredex.App;
import com.priredex.R;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.NativeUtils;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
    /**
     * Shared by every caller in the process; it is null only before ensureEngine runs or after
     * setEngine(null).
     */
    static LogEngine engine;

    static {
        ensureEngine();
    }

    private static void ensureEngine() {
        if (engine == null) {
            if (App.isService()) {
                Log.i("DEBUG_LOG", "ensureEngine find engine == null and we are service, so do create service engine");
                engine = new ServiceSideLogEngine();
            } else {
                Log.i("DEBUG_LOG", "ensureEngine find engine == null and we are service, so do create client engine");
                engine = ClientSideLogEngine.create();
            }
        }
    }

    public static void setEngine(LogEngine logEngine) {
        // Passing null makes the next logging call choose a default engine again through
        // ensureEngine.
        engine = logEngine;
    }

    public static void newLogItem(LogItem logItem) {
        ensureEngine();
        engine.newLogItem(logItem);
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(VpnStatus.LogLevel.INFO, message));
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level)
    {
        ensureEngine();
        engine.updateStateString(state, msg, resid, level);
    }

    synchronized public static void logMessage(VpnStatus.LogLevel level, String prefix, String message) {
        // Prefix and message are joined with no separator; for example, "tun: " and "up" give
        // "tun: up".
        newLogItem(new LogItem(level, prefix + message));
    }

    public static void logException(VpnStatus.LogLevel ll, String context, Throwable e) {
        LogItem li;

        // A null throwable is replaced by a placeholder exception, and the method recurses once,
        // so the log still gets an entry with a stack trace.
        if (e == null) {
            logException(ll, context, new Exception("the original exception was null"));
        } else {
            StringWriter sw = new StringWriter();
            // The full stack trace text becomes a format argument of the resource string, along
            // with the exception message.
            e.printStackTrace(new PrintWriter(sw));

            // A non-null context selects the resource variant that also receives the context as an
            // extra argument.
            if (context != null)
                li = new LogItem(ll, R.string.unhandled_exception_context, e.getMessage(), sw.toString(), context);
            else
                li = new LogItem(ll, R.string.unhandled_exception, e.getMessage(), sw.toString());
            newLogItem(li);
        }
    }

    public static void logError(@StringRes int resId) {
        newLogItem(new LogItem(VpnStatus.LogLevel.ERROR, resId));
    }

    /**
     * ERROR-level shortcut with no context.
     */
    public static void logException(Exception e) {
        logException(VpnStatus.LogLevel.ERROR, null, e);
    }

    public static void logException(String context, Throwable e) {
        logException(VpnStatus.LogLevel.ERROR, context, e);
    }

    public static void logDebug(String message) {
        newLogItem(new LogItem(VpnStatus.LogLevel.DEBUG, message));
    }

    public static void logInfo(int resourceId, Object... args) {
        newLogItem(new LogItem(VpnStatus.LogLevel.INFO, resourceId, args));
    }

    public static void logDebug(int resourceId, Object... args) {
        newLogItem(new LogItem(VpnStatus.LogLevel.DEBUG, resourceId, args));
    }

    public static void logError(String msg) {
        newLogItem(new LogItem(VpnStatus.LogLevel.ERROR, msg));
    }

    public static void logWarning(int resourceId, Object... args) {
        newLogItem(new LogItem(VpnStatus.LogLevel.WARNING, resourceId, args));
    }

    public static void logWarning(String msg) {
        newLogItem(new LogItem(VpnStatus.LogLevel.WARNING, msg));
    }

    public static void logError(int resourceId, Object... args) {
        newLogItem(new LogItem(VpnStatus.LogLevel.ERROR, resourceId, args));
    }

    public static void logMessageOpenVPN(VpnStatus.LogLevel level, int ovpnlevel, String message) {
        newLogItem(new LogItem(level, ovpnlevel, message));
    }


    public static void logInformation() {
        String nativeAPI;
        try {
            nativeAPI = NativeUtils.getNativeAPI();
        } catch (UnsatisfiedLinkError e) {
            // If the native call fails with UnsatisfiedLinkError, the text "error" is logged in
            // place of the API value.
            nativeAPI = "error";
        }

        // Device fields are passed in this order, followed by two empty strings as the last two
        // arguments.
        logInfo(R.string.mobile_info, Build.MODEL, Build.BOARD, Build.BRAND, Build.VERSION.SDK_INT, nativeAPI, Build.VERSION.RELEASE, Build.ID, Build.FINGERPRINT,
                "", "");
    }
}
