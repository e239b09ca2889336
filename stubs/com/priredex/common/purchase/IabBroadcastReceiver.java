/*
 * Stand-in for the Google Play billing helper, whose store can't be had here. Hears the store's
 * purchases-updated broadcast and tells its listener.
 */
package com.priredex.common.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener throws here, while the billing sample's receiver checks for null and
        // skips the call.
        listener.receivedBroadcast();
    }
}
