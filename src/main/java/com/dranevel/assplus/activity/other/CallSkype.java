package com.dranevel.assplus.activity.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a call to a number in Skype. When Skype is not installed the number is called the usual
 * way, so the contact can still be reached.
 */
public class CallSkype {

    public static void skype(String number, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + number + "?call"));
        // Without an app for the skype: scheme, the call falls back to CallPhone, which itself
        // chooses between calling and dialing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the skype: scheme.
            CallPhone.makeCall(number, context);
        }
    }
}
