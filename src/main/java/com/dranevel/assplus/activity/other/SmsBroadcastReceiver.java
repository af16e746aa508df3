package com.dranevel.assplus.activity.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Reports the delivery result of an SMS as a toast; result codes other than OK and CANCELED are
 * ignored.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check how much of the SMS has been successfully delivered
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                // The SMS was successfully delivered.
                Toast.makeText(context, "Message Reçu", Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(context, "Message annulé", Toast.LENGTH_SHORT).show();
                // The SMS was not delivered.
                break;
        }
    }
}
