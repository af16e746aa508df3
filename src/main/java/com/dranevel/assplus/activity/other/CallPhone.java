package com.dranevel.assplus.activity.other;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

/**
 * Starts a phone call to a number: placed directly when CALL_PHONE is granted, otherwise handed
 * to the dialer with the number filled in.
 */
public class CallPhone {

    public static void makeCall(String number, Context context) {
        Intent intent;
        // ACTION_CALL needs CALL_PHONE and places the call at once. ACTION_DIAL needs no
        // permission and leaves the user to press call.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        }
        context.startActivity(intent);
    }
}
