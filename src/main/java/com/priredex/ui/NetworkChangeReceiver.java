/*
 * Handles connectivity broadcasts and keeps a "no Internet" notification in step with network
 * state while the VPN is active. When a network is connected or connecting, it cancels
 * notification 10. When the broadcast carries EXTRA_NO_CONNECTIVITY and the VPN is active, it
 * posts notification 10 and a "waiting for usable network" notification under the connection
 * status id, then sets the VPN status to NONETWORK. On Android O and later, each notification path
 * first creates the channel it posts on.
 */
package com.priredex.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.priredex.R;
import com.priredex.common.utils.NotificationHelper;
import com.priredex.ui.activities.EntryPointActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * App-defined action that stands in for the system connectivity action on Lollipop and later;
     * the receiver ignores the system action there.
     */
    private static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.priredex.CONNECTIVITY_ACTION_LOLLIPOP";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Below Lollipop only the system CONNECTIVITY_ACTION is accepted; from Lollipop on only
        // the app's own action is accepted, so each broadcast is handled by exactly one branch.
        if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP)))) {

            // Broadcasts without extras skip both blocks, including the no-connectivity check
            // below.
            if (intent.getExtras() != null) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                // The active network is read from ConnectivityManager rather than from the intent,
                // so cancellation follows the current network state.
                if (ni != null && ni.isConnectedOrConnecting()) {
                    // The channel is created before cancelling; re-creating a channel with the
                    // same id does not add a second one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "network_disconnected"; // The id of the channel.
                        CharSequence name = "Priredex"; // The user-visible name of the channel.
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.createNotificationChannel(mChannel);
                        // Id 10 is the "Not connected to the Internet!" notification posted below,
                        // so this clears it once a network is back.
                        mNotifyMgr.cancel(10);
                    }else{
                        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.cancel(10);
                    }
                }
            }

            // Defaults to false when the extra is absent, and nothing is posted unless the VPN is
            // active.
            if (intent.getExtras() != null
                    && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE) && VpnStatus.isVPNActive()) {

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code,
                // so the tap opens EntryPointActivity with a fresh intent.
                PendingIntent launchMainIntent = PendingIntent.getActivity(context, 0, new Intent(context, EntryPointActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = "network_disconnected"; // The id of the channel.
                    CharSequence name = "Priredex"; // The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                    mNotifyMgr.createNotificationChannel(mChannel);
                    Notification.Builder mBuilderNew = new Notification.Builder(context, channelId)
                            .setContentIntent(launchMainIntent)
                            .setSmallIcon(R.drawable.ws_notification)
                            .setContentText("Not connected to the Internet!")
                            .setChannelId(channelId);

                    // Ongoing keeps the notice from being swiped away until it is cancelled
                    // through id 10; alert-once stops repeated broadcasts from sounding again.
                    mBuilderNew.setOnlyAlertOnce(true);
                    mBuilderNew.setOngoing(true);
                    final Notification notificationNew = mBuilderNew.build();
                    mNotifyMgr.notify(10, notificationNew);

                    // The later setChannelId call replaces the channel given to the constructor,
                    // so this notification is posted on "openvpn_bg".
                    Notification.Builder mBuilderOld = new Notification.Builder(context, channelId)
                            .setContentIntent(launchMainIntent)
                            .setSmallIcon(R.drawable.ws_notification)
                            .setContentText("Waiting for usable network")
                            .setChannelId("openvpn_bg");

                    final Notification notificationOld = mBuilderOld.build();
                    // Posting under CONNECTION_STATUS replaces whatever notification already uses
                    // that id.
                    mNotifyMgr.notify(NotificationHelper.NotificationIds.CONNECTION_STATUS, notificationOld);

                }else{
                    NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification.Builder builderNew = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ws_notification)
                            .setContentText("Not connected to the Internet!")
                            .setContentTitle("Priredex")
                            .setContentIntent(launchMainIntent);
                    final Notification notificationNew = builderNew.build();
                    // Same id 10 as on newer versions, so the cancel above clears it on every API
                    // level.
                    mNotifyMgr.notify(10, notificationNew);

                    Notification.Builder builderOld  = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ws_notification)
                            .setContentText("Waiting for usable network")
                            .setContentTitle("Priredex")
                            .setContentIntent(launchMainIntent);
                    final Notification notificationOld = builderOld.build();
                    mNotifyMgr.notify(NotificationHelper.NotificationIds.CONNECTION_STATUS, notificationOld);
                }

                // Reports the no-network state to VpnStatus with the matching string resource and
                // level.
                VpnStatus.updateStateString("NONETWORK", "", R.string.state_nonetwork, ConnectionStatus.LEVEL_NONETWORK);
            }
        }
    }
}
