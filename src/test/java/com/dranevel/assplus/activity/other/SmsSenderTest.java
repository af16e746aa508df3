/*
 * Checks SmsSender against Robolectric's ShadowSmsManager. Each sendSms goes out as a multipart
 * message with sent and delivery intents. Firing those intents through receivers sets the status
 * of the request's event in the database. A long text is checked to be split exactly as
 * SmsManager.divideMessage splits it.
 */
package com.dranevel.assplus.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.dranevel.assplus.object.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The SMS of a request, sent to each number, and its results written to the request's event. */
@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records only the parameters of the last multipart send, so the checks below see
     * the second message.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    @Test
    public void sentAndDeliveredResultsGoOnceToTheRequestEvent() throws Exception {
        SmsSender sender = new SmsSender(app);
        sender.sendSms("0199000101", "Pneu crevé", null, "depanneur", "Demande via sms");
        // Both messages are sent before the event exists, so the results must find the event when
        // they arrive, not when the SMS was sent.
        sender.sendSms("0199000102", "Pneu crevé", null, "depanneur", "Demande via sms");
        // The request records its event once the SMS is sent, as SmsDepanFragment does
        DatabaseHandler db = new DatabaseHandler(app);
        long now = System.currentTimeMillis() / 1000;
        long id = db.addEvent(new EventData("351234567890123", "martin", "depanneur", "Demande via sms",
                "Initialisé", now, now, 45.75, 4.85, ""));

        // Only the sent intent of the last message is fired, with RESULT_OK; idling the main
        // looper delivers the broadcast to its receiver.
        sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS envoyé", db.getEventById(id).getEventStatus());
        // The delivery result moves the same event on from SMS envoyé to SMS délivré.
        sms.getLastSentMultipartTextMessageParams().getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS délivré", db.getEventById(id).getEventStatus());
        db.close();
        // Each receiver had its one result and is gone
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("SMS_SENT_MULTIPLE")).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("SMS_DELIVERED")).isEmpty());
    }

    @Test
    public void aTextLongerThanOneSmsGoesInParts() {
        String text = "SOS Demande de dépanneur : Martin Dupont demande une assistance. Position : "
                + "http://maps.google.com/maps?q=45.75,4.85&t=m&z=16 Raison: Pneu crevé";
        new SmsSender(app).sendSms("0199000102", text, null, "depanneur", "Demande via sms");
        // The parts must equal those from divideMessage, so a text too long for one SMS is split
        // and never cut short.
        assertEquals(SmsManager.getDefault().divideMessage(text), sms.getLastSentMultipartTextMessageParams().getParts());
    }
}
