/*
 * Lets the user request a medical appointment by SMS. The user picks a place from a two-entry
 * spinner, types a reason, and chooses a date and time at least two hours ahead through a date
 * dialog followed by a time dialog. The send button checks both fields and a SIM. sendMySMS then
 * reads the user and ASP records from the local database and builds the text with prepareMessage
 * from the stored template. It hands the recipients to MainActivity's permission check and
 * sending, then saves a local event, carrying the location from the fragment arguments, through
 * SaveEvent. On API 33 and later, sendSMS registers receivers that write each sent and delivered
 * status against eventId in the database, and onDestroy unregisters them.
 */
package com.dranevel.assplus.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener of its own spinner, so onItemSelected runs for each choice made in the
 * place dropdown.
 */
public class SmsRdvFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    @SuppressWarnings("unused")
    private static final String TAG = "SmsRdvFragment";
    //Fragment Arguments
    private static final String ARG_LAT = "latitude";
    /**
     * Bundle keys read in onCreate; Bundle.getDouble returns 0.0 for a missing key, so a bundle
     * without one of them gives a coordinate of 0.
     */
    private static final String ARG_LON = "longitude";
    /**
     * Always created in onCreate, even without arguments, so saveEventLocal always has a Location
     * to pass to SaveEvent.
     */
    private Location lastLocation;
    private Context mContext;
    /**
     * These actions are used both in the PendingIntents and in the receivers' IntentFilters in
     * sendSMS, so the two must stay equal for reports to arrive.
     */
    private static final String smsSent = "SMS_SENT";
    private static final String smsDelivered = "SMS_DELIVERED";
    /**
     * Created in sendMySMS; the status receivers in sendSMS write through it, so sendMySMS must
     * have run before any report is received.
     */
    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;
    EventData eventData;
    private String lieu;
    /**
     * Set inside SaveEvent's callback when the event is stored; the receivers read it when a
     * report arrives, so they update whichever id it holds at that moment, 0 before any save.
     */
    long eventId;
    Spinner dropdown;
    /**
     * Position 0 and 1 of these labels are mapped to lieu in onItemSelected, while prepareMessage
     * copies the selected label text itself.
     */
    String[] items = {"Domicile", "Cabinet"};
    private EditText textInputObjet;
    TextView textInputDaterdv;
    private Button buttonSmsSend;
    MainActivity mainAct;
    Button buttonDaterdv;
    DatePickerDialog picker;
    /**
     * The receiver pair now registered on mContext; sendSMS sets both together, so a non-null
     * sentStatusReceiver means deliveredStatusReceiver is set too.
     */
    private BroadcastReceiver sentStatusReceiver;
    private BroadcastReceiver deliveredStatusReceiver;

    public SmsRdvFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLocation = new Location("");
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Example: arguments with latitude 48.85 and no longitude give a location of (48.85,
            // 0.0).
            lastLocation.setLatitude(bundle.getDouble(ARG_LAT));
            lastLocation.setLongitude(bundle.getDouble(ARG_LON));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sms_rdv,
                container, false);
        // The toolbar belongs to the host activity, so the navigation listener set below replaces
        // whatever listener was on it before.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        dropdown = view.findViewById(R.id.spinnerRDV);
        buttonSmsSend = view.findViewById(R.id.buttonSmsSend);
        textInputObjet = view.findViewById(R.id.textInputObjet);
        textInputDaterdv = view.findViewById(R.id.textInputDaterdv);
        buttonDaterdv = view.findViewById(R.id.buttonDaterdv);
        // TYPE_NULL keeps the soft keyboard from editing the date field, so its text comes from
        // the picker dialogs.
        textInputDaterdv.setInputType(InputType.TYPE_NULL);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(this);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The host must be an AppCompatActivity with a support action bar; otherwise the cast or
        // these calls throw.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack when the parent manager has entries, otherwise hands back
                // navigation to the activity.
                if (getParentFragmentManager().getBackStackEntryCount() > 0)
                    getParentFragmentManager().popBackStack();
                else
                    getActivity().onBackPressed();
            }
        });
        buttonDaterdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cldr only seeds the dialogs with the current date and time; the user's choice is
                // collected in date across both dialogs.
                final Calendar cldr = Calendar.getInstance();

                Calendar date = Calendar.getInstance();
                // Produces the text shown in the date field and copied into the SMS: two-digit day
                // and month, four-digit year, and 24-hour time.
                DateFormat sourceFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                picker = new DatePickerDialog(SmsRdvFragment.this.getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // The picker's month is zero-based like Calendar's, so it is
                                // stored unchanged; seconds and milliseconds keep the values from
                                // when the button was clicked.
                                date.set(year, month, day);
                                TimePickerDialog timePicker = new TimePickerDialog(SmsRdvFragment.this.getContext(),
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                date.set(Calendar.MINUTE, minute);
                                                // The date picker's minimum holds back earlier
                                                // days only: a time under two hours from now is
                                                // refused here and the field is kept.
                                                if (date.getTimeInMillis() < System.currentTimeMillis() + (1000 * 60 * 120)) {
                                                    Toast.makeText(getContext(), "Choisissez une heure au moins deux heures plus tard.", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                textInputDaterdv.setText(sourceFormat.format(date.getTime()));
                                            }
                                        }, cldr.get(Calendar.HOUR_OF_DAY), cldr.get(Calendar.MINUTE), true);
                                // The time dialog opens only after a date is set, so the field
                                // gets a value only when both steps are completed.
                                timePicker.show();
                            }
                        }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH));
                //minimum two hours
                picker.getDatePicker().setMinDate(System.currentTimeMillis() +
                        (1000 * 60 * 120));
                picker.show();
            }
        });
        buttonSmsSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date text stays empty until a chosen time passes the two-hour check.
                String objetContent = textInputObjet.getText().toString();
                String dateContent = textInputDaterdv.getText().toString();
                // Both the reason and the date must be non-empty; either one missing leads to the
                // same error dialog.
                if (textInputObjet != null && !objetContent.isEmpty() && !dateContent.isEmpty()) {
                    // The success dialog is shown as soon as sendMySMS returns, without using its
                    // return value or waiting for send or delivery reports.
                    if (SosFragment.isSimExists(getActivity())) {
                        sendMySMS();
                        new SweetAlertDialog(SmsRdvFragment.this.getContext(), SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Succès")
                                .setContentText("Votre demande a été envoyé.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(getActivity(),
                                "Pas de SIM carte trouvée.", Toast.LENGTH_SHORT).show();
                        new SweetAlertDialog(SmsRdvFragment.this.getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Anomalie")
                                .setContentText("Aucune carte SIM n'a été trouvé.")
                                .show();
                    }
                } else {
                    new SweetAlertDialog(SmsRdvFragment.this.getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Anomalie")
                            .setContentText("Vous devrez saisir l'objet du rendez-vous.")
                            .show();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is the context the receivers are registered and unregistered on; the host must
        // be a MainActivity, which sendMySMS uses for sending.
        mContext = context;
        mainAct = (MainActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are registered on mContext, so they are unregistered on it. The null check
        // covers the case where sendSMS never ran.
        if (sentStatusReceiver != null) {
            mContext.unregisterReceiver(sentStatusReceiver);
            mContext.unregisterReceiver(deliveredStatusReceiver);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // lieu gets "au Cabinet" for position 1, which differs from the label; prepareMessage
        // reads the spinner label, not lieu.
        switch (position) {
            case 0:
                lieu = "Domicile";
                break;
            case 1:
                lieu = "au Cabinet";
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Splits smsMessage with divideMessage and sends each part with a sent and a delivered
     * PendingIntent. status is a one-element array so the anonymous receivers can write to it. The
     * method returns what it holds when the loop ends; reports that arrive later reach the
     * database through updateNewEvent.
     */
    public String sendSMS(String toPhoneNumber, String smsMessage) {
        final String[] status = {""};
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(smsMessage);
        for (String item : parts) {
            // Request code 0 and the same action for every part make the intents equal, so
            // getBroadcast gives the same PendingIntent each time. setPackage limits delivery to
            // this app, and an explicit mutability flag is required from API 31.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(this.getContext(), 0,
                    new Intent(SmsRdvFragment.smsSent).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(this.getContext(), 0,
                    new Intent(SmsRdvFragment.smsDelivered).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            // ---when the SMS has been sent---
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Each part replaces the pair registered before, so one pair handles every report
                // of these actions and onDestroy unregisters it.
                if (sentStatusReceiver != null) {
                    mContext.unregisterReceiver(sentStatusReceiver);
                    mContext.unregisterReceiver(deliveredStatusReceiver);
                }
                // RECEIVER_NOT_EXPORTED, available from API 33, makes the receiver accept only
                // broadcasts from this app.
                mContext.registerReceiver(sentStatusReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Result codes other than those listed leave status[0] at its
                                // previous value, and that value is still written below.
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
                                // Time is stored in seconds; for example, 1,700,000,000,123 ms
                                // becomes 1,700,000,000.
                                mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000L), status[0]);
                            }
                        }, new IntentFilter(SmsRdvFragment.smsSent),
                        Context.RECEIVER_NOT_EXPORTED);

                // ---when the SMS has been delivered---
                mContext.registerReceiver(deliveredStatusReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {

                                // Delivery reports are handled only for RESULT_OK and
                                // RESULT_CANCELED; other codes store the last status again.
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
                                mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000L), status[0]);
                            }
                        }, new IntentFilter(smsDelivered),
                        Context.RECEIVER_NOT_EXPORTED);
            }
            //*****Sending sms message
            smsManager.sendTextMessage(toPhoneNumber, null, item, sentPendingIntent,
                    deliveredPendingIntent);
        }
        // Receivers run later on the main thread, so this is the status as it stands when the
        // parts have been handed to SmsManager.
        return status[0];
    }

    /**
     * Reads the stored records, builds the message from the form, and collects the non-empty
     * emergency numbers for MainActivity. It then saves the local event, which also sets eventId.
     */
    public boolean sendMySMS() {
        final boolean[] result = {false};
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        // user and asp are kept in fields after the handler is closed, because prepareMessage
        // reads them again.
        mdb.close();
        // The ASP record must exist; a null asp stops the method here.
        String urgence1 = asp.getUrgence1();
        String urgence2 = asp.getUrgence2();
        String smsMessage = "";
        String typeService = "", descriptionEvent = "";
        // The two emergency numbers are joined with ';' and split again below. If a number is
        // empty, the split gets an empty entry; for example, "" and "x" give ";x", which splits
        // into ["", "x"], and the empty one is no recipient.
        String phoneNumbers = urgence1 + ";" + urgence2;
        smsMessage = prepareMessage(textInputObjet.getText().toString(),
                textInputDaterdv.getText().toString());
        typeService = "medical";
        descriptionEvent = "Demande de rdv médical par sms";
        // The separator is left out, so this branch is reached when both numbers are empty.
        if (phoneNumbers.replace(";", "").isEmpty()) {
            Toast.makeText(this.getContext(), "Veuillez entrer un numéro de téléphone valide",
                    Toast.LENGTH_SHORT).show();
            result[0] = false;
        } else {
            String[] phones = phoneNumbers.split(";");
            ArrayList<String> arr = new ArrayList<String>();
            // Convert array of Strings into
            // ArrayList of Strings
            for (int i = 0; i < phones.length; i++) {
                // split drops trailing empty strings, so "x;" already yields only "x"; this check
                // drops the leading empty entry, leaving one or two numbers.
                if (!phones[i].isEmpty()) arr.add(phones[i]);
            }
            // When MainActivity's permission check returns false, sendSms is called with the same
            // type and description and false.
            if (!mainAct.checkSmsPermission(arr, smsMessage, typeService, descriptionEvent)) {
                mainAct.sendSms(typeService, descriptionEvent, false);
            }
            // The event is saved on both outcomes of the permission check.
            saveEventLocal(typeService);
        }
        return result[0];
    }

    /**
     * Fills the stored RDV template: $type gets the request label, $prenom and $nom the user's
     * names, and $lat/$lon is removed so no coordinates appear. The form values are appended after
     * it. Example: reason "Fièvre", label "Cabinet" and date text D give "... Raison: Fièvre, Lieu
     * demandé: Cabinet, Date souhaitée: D".
     */
    public String prepareMessage(String motifRDV, String dateRDV) {
        String typeDemande = dropdown.getSelectedItem().toString();
        // Replacements run in order as plain text; "$lat/$lon" is matched as a single literal, so
        // the two placeholders written apart would stay in the text.
        String replaced = asp.getRDVSMSTemplate()
                .replace("$type", "Demande de rendez-vous médical")
                .replace("$prenom", user.getFirstname())
                .replace("$nom", user.getName())
                .replace("$lat/$lon", "");
        replaced = replaced + " Raison: " + motifRDV +
                ", Lieu demandé: " + typeDemande + ", Date souhaitée: " + dateRDV;
        return replaced;
    }

    public void saveEventLocal(String typeService) {
        // creatEventNew gets the location, type, a fixed description and the initial status
        // "Initialisé". Its callback receives the event JSON, adds the full message under
        // "complement", stores it and keeps the returned id in eventId.
        SaveEvent mSave = new SaveEvent(getContext());
        mSave.creatEventNew(lastLocation, typeService, "Demande de rdv médical par sms",
                "Initialisé", (JSONObject result) -> {
                    try {
                        result.put("complement", prepareMessage(textInputObjet.getText().toString(),
                                textInputDaterdv.getText().toString()));
                        eventId = mSave.saveEventLocal(result);
                    } catch (JSONException e) {
                        // A JSONException from put is rethrown unchecked, so the callback ends
                        // with an exception instead of storing the event.
                        throw new RuntimeException(e);
                    }
                });
    }
}
