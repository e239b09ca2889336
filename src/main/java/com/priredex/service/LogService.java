/*
 * Hosts an ILogService binder that other processes call to feed log items and VPN state changes
 * into this process's OpenVPN logging and VpnStatus.
 */
package com.priredex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.priredex.common.rmi.ILogService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.logging.LogUtil;

/*
    This is a proxy service to IPC service. Logs by multiple processes gets forwarded to
    ILogService.Stub / LogService.
 */

public class LogService extends Service {

    /**
     * One binder is created per service object and returned from every onBind, so all clients
     * share it; calls from other processes arrive on binder threads, not the main thread.
     */
    private IBinder binder = new ILogService.Stub() {
        @Override
        public void log(LogItem item) throws RemoteException {
            logItem(item);
        }

        @Override
        public void updateStateString(String state, String msg, int resid, ConnectionStatus level) throws RemoteException {
            VpnStatus.updateStateString(state, msg, resid, level);
        }
    };

    // Log the log item in OpenVPN
    private void logItem(LogItem item) {
        // Each step has its own try, so an exception while formatting the item still lets the item
        // reach LogUtil.
        try {
            item.getString(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LogUtil.newLogItem(item);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
