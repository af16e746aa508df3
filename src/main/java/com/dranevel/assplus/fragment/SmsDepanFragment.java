/*
 * Sends a breakdown-assistance request by SMS: the typed reason, the user's names and a map link
 * for the location passed to newInstance are filled into the SMS template from AspData and sent to
 * the two stored emergency numbers. The send button checks the text and the SIM, then calls
 * sendMySMS, which hands the recipients to MainActivity for the permission check and sending, and
 * has SaveEvent create an event whose local id is kept in eventId. sendSMS sends each message part
 * through SmsManager with sent and delivered broadcasts whose receivers write status text onto
 * that event. onDestroy unregisters the receivers still held in the fields.
 */
package com.dranevel.assplus.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.fragment.SosFragment;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsDepanFragment extends Fragment {

    private Button buttonDepanSend;
    private EditText textInputObjetDepan;
    private Context mContext;
    MainActivity mainAct;
    /**
     * The same action strings label the PendingIntents and the IntentFilters in sendSMS; both must
     * match for a report to reach a receiver.
     */
    private static final String smsSent = "SMS_SENT";
    private static final String smsDelivered = "SMS_DELIVERED";

    /**
     * Request code given to startActivityForResult in composeSmsMessage.
     */
    public static final int OPEN_SMS_ACTIVITY = 1300;
    private static final String TAG = "SmsDepanFragment";
    private String lieu;
    private double lat, lon;
    private static final String ARG_LAT = "latitude", ARG_LON = "longitude";
    private Location lastLocation;
    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;
    JSONObject event = new JSONObject();
    EventData eventData;
    /**
     * Set by the SaveEvent callback in sendMySMS and read by both receivers in sendSMS when they
     * update the event's status.
     */
    long eventId;
    BroadcastReceiver sentReceiver;
    BroadcastReceiver deliveredReceiver;
    Locale locale = new Locale ("fr", "FR");
    String pattern = "HH:mm:ss MM-dd-yyyy";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, new Locale("fr", "FR"));

    public SmsDepanFragment() {
        // Required empty public constructor
    }

    /**
     * Coordinates go into the arguments Bundle, which is kept when the fragment is re-created.
     * With a null location the Bundle stays empty, and onCreate then reads 0.0 for both, the
     * default of Bundle.getDouble.
     */
    public static SmsDepanFragment newInstance(Location location) {
        SmsDepanFragment fragment = new SmsDepanFragment();
        Bundle args = new Bundle();
        if (location != null) {
            args.putDouble(ARG_LAT, location.getLatitude());
            args.putDouble(ARG_LON, location.getLongitude());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes into lastLocation, which must already exist; onCreate is where it is created.
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            lastLocation.setLatitude(bundle.getDouble(ARG_LAT));
            lastLocation.setLongitude(bundle.getDouble(ARG_LON));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init lastlocation object
        lastLocation = new Location("");
        Bundle args = getArguments();

        if (args != null) {
            lastLocation.setLatitude(args.getDouble(ARG_LAT));
            lastLocation.setLongitude(args.getDouble(ARG_LON));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sms_depan, container, false);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        buttonDepanSend = view.findViewById(R.id.buttonDepanSend);
        textInputObjetDepan = view.findViewById(R.id.textInputObjetDepan);
        // The host must be an AppCompatActivity with a support action bar set, or these calls
        // fail.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

         toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(getParentFragmentManager().getBackStackEntryCount()>0) {
                     getParentFragmentManager().popBackStack();
                 }else{
                     getActivity().onBackPressed();
                 }
             }
         });

        buttonDepanSend.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
            @Override
            public void onClick(View v) {
                String obj = textInputObjetDepan.getText().toString();
                // An empty reason shows an error dialog and nothing is sent or saved.
                if(textInputObjetDepan != null && !obj.isEmpty()) {
                    // Without a SIM, a toast and an error dialog both report it, and no SMS or
                    // event is created.
                    if (SosFragment.isSimExists(getActivity())) {
                        sendMySMS();
                        // The confirmation dialog opens as soon as sendMySMS returns, before any
                        // sent or delivered report arrives.
                        eventSent();

                    } else {
                        Toast.makeText(getActivity(), "Pas de SIM carte trouvée.", Toast.LENGTH_SHORT).show();
                        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText("Anomalie")
                                .setContentText("Aucune carte SIM n'a été trouvé.").show();
                    }
                }else{
                    SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Anomalie")
                            .setContentText("Vous devrez d'écrire l'anomalie.").show();
                }
            }
        });
        return view;

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be a MainActivity, because sendMySMS routes the permission check and
        // sending through mainAct.
        mainAct = (MainActivity) getActivity();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers exist only after sendSMS ran on API 33 or higher; the null checks skip
        // unregistering otherwise. They are removed from mContext, the same context they were
        // registered with.
        if (sentReceiver != null) {
            mContext.unregisterReceiver(sentReceiver);
        }
        if (deliveredReceiver != null) {
            mContext.unregisterReceiver(deliveredReceiver);
        }
    }

    public boolean sendMySMS() {
        boolean res = false;
        //Initialisation des data
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        mdb.close();

        // The two emergency numbers are joined with ";" and split back apart below. For example,
        // "0600" and "0700" give "0600;0700", which splits into two recipients. The check leaves
        // the separator out, and an empty number is no recipient.
        String phoneNumbers = asp.getUrgence1() + ";" + asp.getUrgence2();
        String message = prepareMessage(textInputObjetDepan.getText().toString());

        if (phoneNumbers.replace(";", "").isEmpty()) {
            Toast.makeText(getContext(), "Veuillez entrer un numéro de téléphone valide", Toast.LENGTH_SHORT).show();
            res = false;
        } else {
            String[] mobileArray = phoneNumbers.split(";");
            ArrayList<String> recipients = new ArrayList<String>();
            for (int index = 0; index < mobileArray.length; index++) {
                if (!mobileArray[index].isEmpty()) recipients.add(mobileArray[index]);
            }
            // When checkSmsPermission returns false, MainActivity's sendSms is called with the
            // same type and label; when it returns true, nothing more is sent from here.
            if (!mainAct.checkSmsPermission(recipients, message, "depanneur" , "Demande de rdv dépannage via sms")) {
                 mainAct.sendSms("depanneur", "Demande de rdv dépannage via sms",false);
            }
                // The event is created whatever the permission result, starting with status
                // "Initialisé". Its callback saves the response locally and keeps the id in
                // eventId; a JSONException there is rethrown as an unchecked RuntimeException.
                SaveEvent asSaveEvent = new SaveEvent(getContext());
                asSaveEvent.creatEventNew(lastLocation,"depanneur","Demande de rdv dépannage via sms", "Initialisé", new SaveEvent.EventCallback() {
                    @RequiresApi(api = Build.VERSION_CODES.N)
                    @Override
                    public void onEventCreated(JSONObject response){
                        try {
                            eventId = asSaveEvent.saveEventLocal(response);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

            }
        return res;
    }

    /**
     * Each replace swaps every literal occurrence, and "$lat/$lon" is replaced as one token, so
     * the template must hold it exactly. The map link puts latitude and longitude after q=, with
     * map type m and zoom 16; coordinates 48.5 and 2.25 give q=48.5,2.25. The reason is appended
     * after all replacements, following " Raison: ".
     */
    public String prepareMessage(String raison) {
        return asp.getSMSTemplate()
                .replace("$type", "Demande de dépanneur")
                .replace("$prenom", user.getFirstname())
                .replace("$nom", user.getName())
                .replace("$lat/$lon", "http://maps.google.com/maps?q=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude() + "&t=m&z=16") +
                " Raison: " + raison;
    }



    /**
     * A success dialog whose OK button only dismisses it.
     */
    public void eventSent() {
        SweetAlertDialog alertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE);
        alertDialog.setTitleText("Demande prise en compte")
                .setContentText("Veuillez patienter. Nous allons traiter votre demande.")
                .setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Hands the message to an SMS app instead of sending it directly. A null number gives an empty
     * "smsto:" address, and resolveActivity returning null means no installed app can take the
     * intent, so a toast reports it instead. The "exit_on_sent" extra asks the SMS app to return
     * after sending, and the result comes back with OPEN_SMS_ACTIVITY.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void composeSmsMessage(String phoneNumber, String message) {
        boolean hasNumber = phoneNumber != null;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + (hasNumber ? phoneNumber : "")));
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            Toast.makeText(getActivity(), "Problème d'envoi de SMS.",
                    Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra("sms_body", message);
            intent.putExtra("exit_on_sent", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, OPEN_SMS_ACTIVITY);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public String sendSMS(String mobileNumber, String message) {
        // A one-element array, so the anonymous receivers can assign to it while the captured
        // local stays effectively final.
        final String[] status = {""};
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that is too long for one SMS into parts, each sent separately
        // below.
        ArrayList<String> parts = smsManager.divideMessage(message);
        for (String msg : parts) {
            // Every part uses request code 0 and the same action, so getBroadcast yields matching
            // PendingIntents, and the receivers cannot tell one part's report from another's.
            PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(smsSent), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(smsDelivered), PendingIntent.FLAG_IMMUTABLE);
            //---when the SMS has been sent---
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Each loop pass replaces the pair registered before, so one pair handles every
                // report of these actions and onDestroy unregisters it.
                if (sentReceiver != null) {
                    mContext.unregisterReceiver(sentReceiver);
                    mContext.unregisterReceiver(deliveredReceiver);
                }
                sentReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Codes not listed leave the previous status text in place, and
                        // updateNewEvent still stores it. The time is in seconds, so 1234567 ms
                        // becomes 1234.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                status[0] = "SMS envoyé";
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                status[0] = "Erreur générique";
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                status[0] = "Pas de Service";
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                status[0] = "Null PDU";
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                status[0] = "Radio Off";
                                break;
                        }
                        mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000), status[0]);
                    }
                };
                // The registerReceiver overload that takes a flags argument was added in API 33,
                // which is why this block sits inside the TIRAMISU check.
                mContext.registerReceiver(sentReceiver, new IntentFilter(smsSent),Context.RECEIVER_EXPORTED);
                deliveredReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only RESULT_OK and RESULT_CANCELED set a delivered status and show a
                        // toast; any other code writes the status left from before.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(context, "SMS Delivered",
                                        Toast.LENGTH_SHORT).show();
                                status[0] = "SMS délivré";
                                break;
                            case Activity.RESULT_CANCELED:
                                Toast.makeText(context, "SMS Not Delivered",
                                        Toast.LENGTH_SHORT).show();
                                status[0] = "SMS non délivré";
                                break;
                        }
                        mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000), status[0]);
                    }

                };
                mContext.registerReceiver(deliveredReceiver, new IntentFilter(smsDelivered),Context.RECEIVER_EXPORTED);

            }

            // Below API 33 no receivers are registered here, so nothing in this fragment handles
            // the sent and delivered reports.
            smsManager.sendTextMessage(mobileNumber, null, msg, sentPI, deliveredPI);
        }
        return status[0];
    }
}
