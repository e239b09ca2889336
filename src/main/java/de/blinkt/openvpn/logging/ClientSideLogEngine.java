/*
 * Forwards log items and VPN state changes from a non-service process to a bound remote log
 * service. Each call becomes a message handled on a background looper. The constructor starts
 * binding the service. Until the binder arrives, handleMessage stores copies of incoming messages
 * in a shared queue, and onServiceConnected reposts the queued copies to this handler in arrival
 * order. Once the service is bound, log items go straight to it. State updates are limited to
 * three state names, passed to the service, and then also logged as a debug item through
 * newLogItem.
 */
package de.blinkt.openvpn.logging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.StringRes;

import com.google.common.collect.Lists;
import com.priredex.App;
import com.priredex.common.rmi.ILogService;
import com.priredex.service.LogService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClientSideLogEngine extends Handler implements LogEngine {
    /**
     * Message codes dispatched on in handleMessage; any other code is ignored.
     */
    private static final int LOG_MESSAGE = 1;
    private static final int UPDATE_STATUS = 2;

    /**
     * Set and cleared by the connection callbacks and read in handleMessage; volatile so the
     * handler thread sees the change without locking.
     */
    private volatile ILogService logService;

    /**
     * Copies of messages that arrived while no service was bound; its monitor also orders
     * buffering against replay.
     */
    final ConcurrentLinkedQueue<Message> buffer = new ConcurrentLinkedQueue<>();

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logService = ILogService.Stub.asInterface(service);
            synchronized (buffer) {
                while (!buffer.isEmpty()) {
                    Message msg = buffer.poll();
                    if (msg != null) {
                        // A fresh message is obtained from this handler so its target is set,
                        // because copyFrom copies the payload fields but not the target.
                        Message message = obtainMessage();
                        message.copyFrom(msg);
                        message.sendToTarget();
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, new messages are buffered again until the service reconnects.
            logService = null;
        }
    };

    public ClientSideLogEngine(Looper looper) {
        super(looper);
        Intent intent = new Intent(App.getContext(), LogService.class);
        // BIND_AUTO_CREATE lets the bind create the log service if it is not running.
        App.getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (logService != null) {
            try {
                switch (msg.what) {
                    case LOG_MESSAGE:
                        // A payload that is not a LogItem falls back to Handler's default
                        // handling, which does nothing.
                        if (LogItem.class.isInstance(msg.obj)) {
                            LogItem item = (LogItem)msg.obj;
                            logService.log(item);
                        } else {
                            super.handleMessage(msg);
                        }
                        break;

                    case UPDATE_STATUS:
                        if (UpdateStateObj.class.isInstance(msg.obj)) {
                            UpdateStateObj updStObj = (UpdateStateObj)msg.obj;
                            // Only these three state names are forwarded and logged; any other
                            // state is dropped here.
                            List<String> acceptedType = Lists.newArrayList(
                                    "USER_VPN_PERMISSION_CANCELLED",
                                    "USER_VPN_PASSWORD_CANCELLED",
                                    "USER_VPN_PASSWORD");
                            if (acceptedType.contains(updStObj.state)) {
                                logService.updateStateString(updStObj.state, updStObj.msg, updStObj.resid, updStObj.level);
                                String resMessage = "no string message";
                                // If resid is not a valid string resource, getString throws and
                                // the placeholder text is kept.
                                try {
                                    resMessage = App.getContext().getString(updStObj.resid);
                                } catch (Exception e) {
                                }

                                LogItem logItem = new LogItem(
                                        VpnStatus.LogLevel.DEBUG,
                                        String.format(
                                                "New OpenVPN Status with message(%s)(%s->%s): %s",
                                                resMessage,
                                                updStObj.state,
                                                updStObj.level.toString(),
                                                updStObj.msg));
                                // Posted back through this handler as a new LOG_MESSAGE, so it
                                // reaches the service on a later turn of the looper.
                                newLogItem(logItem);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
            catch (Exception e) {
                // A failed remote call is printed and the message is dropped, not buffered.
                e.printStackTrace();
            }
        } else {
            // The looper recycles msg after dispatch, so keep a copy until the service is bound.
            // Checked again under the lock that the replay holds, so no copy is left behind.
            synchronized (buffer) {
                if (logService == null) {
                    buffer.add(Message.obtain(msg));
                    return;
                }
            }
            // Reached only when the service was bound between the first check and taking the lock;
            // the recursive call then takes the bound branch.
            handleMessage(msg);
        }
    }

    @Override
    public void updateStateString(String state, String msg, @StringRes int resid, ConnectionStatus level) {
        // Callable from any thread: it only wraps the arguments and queues them, so the remote
        // call happens on the looper.
        UpdateStateObj obj = new UpdateStateObj(state,msg,resid,level);
        Message message = obtainMessage(UPDATE_STATUS,obj);
        message.sendToTarget();
    }

    /**
     * Immutable holder for the updateStateString arguments, carried as msg.obj.
     */
    private class UpdateStateObj {
        public final String state;
        public final String msg;
        @StringRes
        public final int resid;
        public final ConnectionStatus level;

        private UpdateStateObj(String state, String msg, int resid, ConnectionStatus level) {
            this.state = state;
            this.msg = msg;
            this.resid = resid;
            this.level = level;
        }
    }


    public static LogEngine create() {
        // Each call starts a separate handler thread whose looper serves only the returned engine.
        HandlerThread mHandlerThread = new HandlerThread("log sender thread", 1);
        mHandlerThread.start();
        return new ClientSideLogEngine(mHandlerThread.getLooper());
    }

    @Override
    public void newLogItem(LogItem logItem) {
        // Queued rather than sent directly, so callers do not wait on the binder and items are
        // kept while unbound.
        Message message = obtainMessage(LOG_MESSAGE,logItem);
        message.sendToTarget();
    }
}
