/*
 * Handles each incoming Firebase data message by reading five string fields from its data map,
 * acting on the action field, and then posting a notification. The account_downgrade and
 * account_expired actions stop the VPN, while force_disconnect restarts it; any other or missing
 * action changes nothing. Each VPN call binds to PriredexService, makes one IPC call once the
 * binder arrives, and unbinds inside that callback, so no connection outlives a message. Binding
 * completes asynchronously, so the notification can be posted before the VPN call reaches the
 * service.
 */
package com.priredex.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.NotificationHelper;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.Map;

/**
 * Receives Firebase data messages. Some actions act on the VPN through PriredexService, and
 * every message, with any action or none, ends in a notification.
 */
public class FCMService extends FirebaseMessagingService {

    public static final String FORCE_DISCONNECT = "force_disconnect";
    public static final String ACCOUNT_DOWNGRADE = "account_downgrade";
    public static final String ACCOUNT_EXPIRED = "account_expired";

    /**
     * Sound and vibrate are switched on only when their field is exactly this string; a missing
     * field gives null and so false.
     */
    private static final String ENABLE = "1";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();

        String action = messageData.get("action");
        String title = messageData.get("title");
        String message = messageData.get("message");
        String sound = messageData.get("sound");
        String vibrate = messageData.get("vibrate");

        // With the constant on the left, a message with no action field cannot throw here; it
        // falls through to the notification.
        if (ACCOUNT_DOWNGRADE.equals(action)) {
            stopVPN();
        } else if (ACCOUNT_EXPIRED.equals(action)) {
            stopVPN();
        } else if (FORCE_DISCONNECT.equals(action)) {
            reconnectVPN();
        }

        // Title and message are passed on as read, so either may be null when its field was
        // absent.
        NotificationHelper.notify(this, title, message, null, NotificationHelper.NotificationIds.FCM_SERVICE_MESSAGE, ENABLE.equals(sound), ENABLE.equals(vibrate), true);
    }

    /**
     * Binds to PriredexService, creating it if needed, and asks it over IPC to stop the VPN.
     */
    private void stopVPN() {
        ServiceConnection wsServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IPriredexService wsService = IPriredexService.Stub.asInterface(service);
                    wsService.stopVPN();
                } catch (RemoteException e) {
                    LogUtil.logException(e);
                }
                // Unbinding comes after the catch, so the connection is released even when the
                // remote call throws RemoteException.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent serviceIntent = new Intent(this, PriredexService.class);
        // The connection is released once the call has been made.
        bindService(serviceIntent, wsServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Uses the same bind, call and unbind pattern as stopVPN, but the remote call is
     * restartVPN(true) rather than a stop.
     */
    private void reconnectVPN() {
        ServiceConnection wsServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IPriredexService wsService = IPriredexService.Stub.asInterface(service);
                    wsService.restartVPN(true);
                } catch (RemoteException e) {
                    LogUtil.logException(e);
                }
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent serviceIntent = new Intent(this, PriredexService.class);
        bindService(serviceIntent, wsServiceConnection, BIND_AUTO_CREATE);
    }

}
