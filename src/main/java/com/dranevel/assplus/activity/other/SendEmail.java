package com.dranevel.assplus.activity.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the user's mail app on a new message to one address, with the subject and body filled in.
 */
public class SendEmail {

    /**
     * Any app that handles mailto: may take the message. When no mail app is installed,
     * startActivity throws, and the user gets a Toast instead of a crash.
     */
    public static void email(String to, String subject, String body, Context context) {
        // ACTION_SENDTO with a mailto: address offers only mail apps; the extras carry the same
        // address, the subject and the body for apps that read them.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Aucune application de messagerie trouvée.", Toast.LENGTH_SHORT).show();
        }
    }
}
