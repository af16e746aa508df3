package com.dranevel.assplus.activity.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranevel.assplus.network.Connected;

/**
 * Receives the connectivity changes (android.net.conn.CONNECTIVITY_CHANGE) and tells the
 * listener set in connectivityReceiverListener whether the network is reachable.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * There is a single static listener: setting it replaces the previous one, and while it is
     * null changes are ignored.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is read again on each broadcast rather than taken from the intent.
        boolean isConnected = Connected.isConnected(context);

        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    /**
     * Vérifie la connexion internet, avec le contexte de l'application
     */
    public static boolean isConnected() {
        // Needs MyApplication to be created; it lets callers check without a context of their own.
        return Connected.isConnected(MyApplication.getInstance().getApplicationContext());
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
