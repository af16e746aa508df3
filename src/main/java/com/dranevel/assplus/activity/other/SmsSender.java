/*
 * Sends SMS alerts, either directly through SmsManager or by opening the default messaging app. On
 * Android 13 and above, sendSms registers two non-exported receivers for its sent and delivery
 * broadcasts. Each receiver maps the result code to a status text and writes it, with the current
 * time, onto the stored event that eventId finds by type, description and creation time. The two
 * receivers share one status cell, so a delivery code that neither branch handles leaves whatever
 * the sent receiver wrote. sendSmsNoPermition leaves the actual sending to the messaging app and
 * the user.
 */
package com.dranevel.assplus.activity.other;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.dranevel.assplus.object.EventData;

import java.util.ArrayList;
import java.util.Collections;

public class SmsSender {
    private Context context;


    public SmsSender(Context context) {
        this.context = context;
    }

    public void sendSms(String phoneNumber, String message, Location location, String type, String desc) {
        // A one-element array lets both anonymous receivers write the status, since captured
        // locals must be effectively final.
        String[] status = {""};
        // Both PendingIntents use request code 0 but different actions, so they stay distinct.
        // setPackage limits each broadcast to this app, and FLAG_IMMUTABLE meets the mutability
        // flag that recent Android versions require.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_MULTIPLE").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // The caller records this SMS's event (same type and description) once it is sent
        long sendTime = System.currentTimeMillis()/1000;


        // Below Android 13 no receiver is registered here, so send and delivery results are never
        // written to an event by this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            IntentFilter sentFilter = new IntentFilter("SMS_SENT_MULTIPLE");
            // Each receiver is unregistered once it has had its result.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SmsSender.this.context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, "SMS envoyé", Toast.LENGTH_SHORT).show();
                            status[0] = "SMS envoyé";
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText(context, "Erreur générique", Toast.LENGTH_SHORT).show();
                            status[0] = "Erreur générique";
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText(context, "Radio Off", Toast.LENGTH_SHORT).show();
                            status[0] = "Radio Off";
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
                            status[0] = "Null PDU";
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, "Aucun Service", Toast.LENGTH_SHORT).show();
                            status[0] = "Pas de Service";
                            break;
                    }

                    // If no event matches, eventId returns 0 and updateNewEvent is called with
                    // that id.
                    DatabaseHandler mdb = new DatabaseHandler(context);
                    mdb.updateNewEvent(eventId(mdb, type, desc, sendTime), System.currentTimeMillis()/1000, status[0]);
                    mdb.close();
                }
            }, sentFilter, Context.RECEIVER_NOT_EXPORTED);

            IntentFilter deliveryFilter = new IntentFilter("SMS_DELIVERED");
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SmsSender.this.context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, "SMS délivré", Toast.LENGTH_SHORT).show();
                            status[0] = "SMS délivré";
                            break;
                        case Activity.RESULT_CANCELED:
                            Toast.makeText(context, "SMS non délivré", Toast.LENGTH_SHORT).show();
                            status[0] = "SMS non délivré";
                            break;
                    }

                    DatabaseHandler mdb = new DatabaseHandler(context);
                    // The delivery result overwrites the sent status on the same event, so after
                    // both broadcasts the event shows the delivery outcome.
                    mdb.updateNewEvent(eventId(mdb, type, desc, sendTime), System.currentTimeMillis()/1000, status[0]);
                    mdb.close();
                }
            }, deliveryFilter,Context.RECEIVER_NOT_EXPORTED);
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            // A null service centre means the default one is used. A message too long for one SMS
            // goes in parts, which the recipient's phone joins.
            ArrayList<String> parts = smsManager.divideMessage(message);
            // Each part gets its own copy of the intents: a message split into 3 parts is sent
            // with 3 sent and 3 delivered intents, all the same objects.
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, new ArrayList<>(Collections.nCopies(parts.size(), sentPI)),
                    new ArrayList<>(Collections.nCopies(parts.size(), deliveredPI)));
        } catch (Exception e) {
            // Any exception from SmsManager, such as a missing SMS permission, ends the send with
            // a long toast; no event is updated.
            Toast.makeText(context, "SMS sending failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The id of the last event of this type and description stored since the SMS was sent, or 0.
     */
    private static long eventId(DatabaseHandler mdb, String type, String desc, long sendTime) {
        long id = 0;
        for (EventData event : mdb.getAllEvent()) {
            // Only events created in or after the second the send began qualify. With sendTime
            // 1000 and matching events created at 998 (id 5), 1001 (id 7) and 1003 (id 9), in that
            // list order, the result is 9: the last match in getAllEvent's order wins.
            if (type.equals(event.getEventType()) && desc.equals(event.getEventDesc()) && event.getCreationTime() >= sendTime) {
                id = event.getEventId();
            }
        }
        return id;
    }

    /**
     * Joins the numbers with semicolons into one smsto URI, so ["111","222"] becomes
     * smsto:111;222, and an empty list gives smsto: with no recipient. FLAG_ACTIVITY_NEW_TASK is
     * needed because the context may not be an Activity.
     */
    public void sendSmsNoPermition(ArrayList<String> phoneNumbers, String message, Location location, String type, String desc) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        StringBuilder smsToUri = new StringBuilder("smsto:");

        for (int i = 0; i < phoneNumbers.size(); i++) {
            if (i > 0) {
                smsToUri.append(";");
            }
            smsToUri.append(phoneNumbers.get(i));
        }

        intent.setData(Uri.parse(smsToUri.toString()));
        intent.putExtra("sms_body", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // When no app can handle the intent, the user sees a toast instead of a crash.
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "No SMS app found.", Toast.LENGTH_SHORT).show();
        }
    }


}
