/*
 * Shows and clears the app's notifications for VPN connection status and disconnect messages,
 * gated by one static mustBeSilent flag that starts true and is changed only through makeSilent.
 * Status updates enter through updateConnectionStatus, which first clears any stale disconnect
 * message, then either posts the ongoing status notification or cancels it, depending on the
 * connection level. notify builds the notification with the support builder below API 26 and, for
 * the status notification, also puts the service in the foreground; from API 26 it hands off to
 * updateNotification, which creates a channel and posts there.
 */
package com.priredex.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.priredex.App;
import com.priredex.R;
import com.priredex.service.PriredexService;
import com.priredex.ui.activities.EntryPointActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;

import java.util.EnumSet;
import java.util.Locale;

import javax.annotation.Nullable;

public class NotificationHelper {
    /**
     * Passed to setVibrate: wait 500 ms, then vibrate for 500 ms.
     */
    private static final long[] VIBRATE_PATTERN = {500L, 500L};
    /**
     * Starts true, so nothing is posted until makeSilent(false) is called; while it is true every
     * posting method returns early.
     */
    private static boolean mustBeSilent = true;
    /**
     * Holds the previous TV toast so that a new message cancels it instead of queuing behind it.
     */
    private static Toast mlastToast;

    public static void makeSilent(boolean turnSilenceOn) {
        mustBeSilent = turnSilenceOn;
        // Turning silence on also clears every notification this app has posted.
        if (mustBeSilent) {
            NotificationManager mNotifyMgr = getNotificationManager(App.getInstance());
            mNotifyMgr.cancelAll();
        }
    }

    public static void showDisconnectMessage(PriredexService context, String message) {
        if (mustBeSilent) {
            return;
        }
        // Plays a sound and vibrates; posted under EXTRA_MESSAGE so that a later connected or
        // server-replied status can cancel it.
        notify(context, "Priredex disconnected", message, null, NotificationIds.EXTRA_MESSAGE, true, true, true);
    }

    private static void maybeHideDisconnectedMessage(Service context, ConnectionStatus status) {
        EnumSet<ConnectionStatus> hideNotificationOn = EnumSet.of(
                ConnectionStatus.LEVEL_CONNECTED,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
        );

        // Only these two levels remove the disconnect message; any other status leaves it showing.
        if (hideNotificationOn.contains(status)) {
            NotificationManager mNotifyMgr = getNotificationManager(context);
            mNotifyMgr.cancel(NotificationIds.EXTRA_MESSAGE);
        }
    }

    /**
     * Null and every level not listed give false, which makes updateConnectionStatus cancel the
     * status notification.
     */
    private static boolean needShowConnectionStatus(@Nullable ConnectionStatus input) {
        if (input != null) {
            switch (input) {
                case LEVEL_CONNECTED:
                case LEVEL_VPNPAUSED:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                case LEVEL_START:
                    return true;
            }
        }
        return false;
    }

    public static void updateConnectionStatus(OpenVPNService service, String msg, String tickerText, ConnectionStatus status, boolean tvGUI) {
        // Runs before the silence check, so a reconnect clears the disconnect message even while
        // silent.
        maybeHideDisconnectedMessage(service, status);
        if (mustBeSilent) {
            return;
        }
        if (needShowConnectionStatus(status)) {
            notifyStatus(service, msg, tickerText, tvGUI);
        } else {
            hideConnectionStatusNotification(service);
        }
    }

    public static void hideConnectionStatusNotification(Context context) {
        NotificationManager mNotificationManager = getNotificationManager(context);
        mNotificationManager.cancel(NotificationIds.CONNECTION_STATUS);
    }

    private static void notifyStatus(OpenVPNService service, String msg, String tickerText, boolean tvGUI) {
        notify(service, null, msg, tickerText, NotificationIds.CONNECTION_STATUS, false, false, tvGUI);
    }

    public static void notify(Service service, String title, String msg, String tickerText, int notificationId, boolean sound, boolean vibrate, boolean tvGUI) {
        
        // Returns before anything is built while silent; hideConnectionStatusNotification and
        // maybeHideDisconnectedMessage have no such check and cancel regardless.
        if (mustBeSilent) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, new Intent(service, EntryPointActivity.class),
                0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentText(msg);
        if (sound) {
            Uri alarmSound = Settings.System.DEFAULT_NOTIFICATION_URI;
            mBuilder.setSound(alarmSound);
        }

        if (vibrate) {
            mBuilder.setVibrate(VIBRATE_PATTERN);
        }

        mBuilder.setSmallIcon(R.drawable.ws_notification);
        // Only below Android N does the notification get a title, the fixed app name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBuilder.setContentTitle("Priredex");
        }

        // The status notification is ongoing and alerts once, so repeated updates replace its text
        // without sound; every other id is dismissed when tapped.
        if (notificationId == NotificationIds.CONNECTION_STATUS) {
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(true);
        } else {
            mBuilder.setAutoCancel(true);
        }
        boolean isOpenVPNService = OpenVPNService.class.isInstance(service);
        if (isOpenVPNService) {
            final OpenVPNService openVPNService = (OpenVPNService) service;
            // On Android TV with tvGUI set, the message is also shown as a toast, posted to the
            // service's GUI handler so it runs on that handler's thread.
            if (App.runningOnAndroidTV() && tvGUI) {
                openVPNService.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mlastToast != null) {
                            mlastToast.cancel();
                        }
                        // With msg "Connected" the toast reads "Priredex - Connected".
                        String format = String.format(Locale.getDefault(), "%s - %s", "Priredex", msg);
                        mlastToast = Toast.makeText(service.getBaseContext(), format, Toast.LENGTH_SHORT);
                        mlastToast.show();
                    }
                });

            }
        }
        // A null or empty ticker leaves the builder's ticker unset.
        if (tickerText != null && !"".equals(tickerText)) {
            mBuilder.setTicker(tickerText);
        }
        // On API 26 and above the builder above is not used; the notification goes through a
        // channel instead, under the given id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateNotification(service, msg, "openvpn_bg", "Priredex", notificationId);
        } else {
            Notification notification = mBuilder.build();
            NotificationManager mNotifyMgr = getNotificationManager(service);
            mNotifyMgr.notify(notificationId, notification);

            if (notificationId == NotificationIds.CONNECTION_STATUS) {
                // Below API 26 the service goes to the foreground with the same id and
                // notification it has just posted, so both are one entry.
                service.startForeground(NotificationIds.CONNECTION_STATUS, notification);
            }
        }
    }

    /**
     * Does nothing below API 26. Unlike notify it does not check the silence flag, never calls
     * startForeground and sets no sound, vibration, ticker or title.
     */
    public static void updateNotification(Service service, String msg, @NonNull String channelID, @NonNull String notificationName, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The importance only takes effect when the channel is first created; later calls
            // leave an existing channel's importance as it is.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            PendingIntent pendingIntent;
            pendingIntent = PendingIntent.getActivity(service, 0, new Intent(service, EntryPointActivity.class), 0);
            final NotificationChannel mChannel = new NotificationChannel(channelID, notificationName, importance);
            Notification.Builder mBuilder = new Notification.Builder(service, channelID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ws_notification)
                    .setContentText(msg)
                    .setChannelId(channelID);
            // As below API 26, only the status notification is ongoing; others dismiss when tapped.
            if (notificationId == NotificationIds.CONNECTION_STATUS) {
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setOngoing(true);
            } else {
                mBuilder.setAutoCancel(true);
            }

            Notification notification = mBuilder.build();

            NotificationManager mNotifyMgr = getNotificationManager(service);
            // Creating the channel on every call is harmless, since a channel with an existing id
            // is not duplicated.
            mNotifyMgr.createNotificationChannel(mChannel);
            mNotifyMgr.notify(notificationId, notification);
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * FCM_SERVICE_MESSAGE and EXTRA_MESSAGE share the value 1, so posting one replaces the other
     * and cancelling EXTRA_MESSAGE also removes a notification posted under FCM_SERVICE_MESSAGE.
     */
    public static class NotificationIds {
        public static int FCM_SERVICE_MESSAGE = 1;
        final static int EXTRA_MESSAGE = 1;

        public final static int CONNECTION_STATUS = 6;
    }

}
