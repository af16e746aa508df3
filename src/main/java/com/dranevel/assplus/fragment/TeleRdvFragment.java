/*
 * Builds a medical appointment request and texts it to the emergency numbers that getAspData
 * returns. The text combines the signed-in user's record, a free-text reason, a date-time chosen
 * in pickers and two spinner choices. onCreate reads the user from DatabaseHandler and the
 * coordinates from the fragment arguments, and onCreateView wires the views, the date-then-time
 * picker chain and the send button. A send runs sendMySMS, then prepareMessage, then
 * saveEventLocal, then sendSMS once per number. The sent and delivered broadcast receivers then
 * write status and timestamps back to the saved event row, sharing eventId, eventData and mdb with
 * the send path.
 */
package com.dranevel.assplus.fragment;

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
import android.util.Log;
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
import com.dranevel.assplus.activity.fragment.SosFragment;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the selection listener for both spinners, so a choice in either one runs
 * onItemSelected.
 */
public class TeleRdvFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "SmsRdvFragment";
    /**
     * These are the receivers currently registered on the host activity. They stay null until the
     * first send, and each number sent replaces them.
     */
    private BroadcastReceiver sentStatusReceiver;
    private BroadcastReceiver deliveredStatusReceiver;

    private EditText textInputObjet;
    Spinner dropdown;
    Spinner dropdownName;

    /**
     * These are the entries of the first spinner; prepareMessage and saveEventLocal put the
     * selected entry into the request text.
     */
    String[] items = new String[]{"Carte de crédit", "Espèce", "Chèque"};


    /**
     * Holds the choices for the name spinner and is filled in onCreate: index 0 is the user's own
     * "name firstname", and later indexes are the subscriber entries.
     */
    String[] itemsName = new String[]{};

    /**
     * The PendingIntents in sendSMS and the IntentFilters in sendMySMS use these action strings,
     * and the receivers fire only when both sides match.
     */
    private static final String smsSent = "SMS_SENT";
    private static final String smsDelivered = "SMS_DELIVERED";
    private Button buttonSmsSend;
    TextView textInputName;
    TextView textName;
    TextView textViewEmail;
    TextView textViewPhone;
    UserData user = null;
    AspData asp = null;
    DatabaseHandler mdb;
    private static final String ARG_LAT = "latitude";
    private static final String ARG_LON = "longitude";
    /**
     * SaveEvent receives this location when the event is created; its coordinates come from the
     * fragment arguments.
     */
    private Location lastLocation;
    private String lieu;
    /**
     * saveEventLocal sets this row and its id from the SaveEvent callback, and the broadcast
     * receivers read them; while eventData is still null, the receivers skip the update.
     */
    EventData eventData;
    long eventId;

    DatePickerDialog picker;
    TextView textInputDaterdv;
    Button buttonDaterdv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read once here and reused by onCreateView and prepareMessage, so the
        // database must already hold a user when this screen opens.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        // Grows the array by one and fills the new last slot; for example, a subscriber value
        // "A,B" makes the loop below give ["<name> <firstname>", "A", "B"].
        itemsName = Arrays.copyOf(itemsName, itemsName.length + 1);
        itemsName[itemsName.length - 1] = user.getName() + " " + user.getFirstname();
        String subscriber = user.getSubscriber();
        // A null or empty subscriber value leaves only the user's own entry.
        if (subscriber != null && !subscriber.isEmpty()) {
            String[] splitStr = subscriber.split(",");
            for (String item : splitStr) {
                itemsName = Arrays.copyOf(itemsName, itemsName.length + 1);
                itemsName[itemsName.length - 1] = item;
            }
        }
        // getDouble returns 0.0 for a missing key, and without any bundle the coordinates keep the
        // Location defaults.
        this.lastLocation = new Location("");
        Bundle args = getArguments();
        if (args != null) {
            lastLocation.setLatitude(args.getDouble(ARG_LAT));
            lastLocation.setLongitude(args.getDouble(ARG_LON));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tele_rdv, container, false);
        // The toolbar belongs to the host activity's layout, so it is looked up there and not in
        // the inflated view.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        dropdown = view.findViewById(R.id.spinnerRDV);
        dropdownName = view.findViewById(R.id.spinnerName);
        buttonSmsSend = view.findViewById(R.id.buttonSmsSend);
        textInputObjet = view.findViewById(R.id.textInputObjet);
        textName = view.findViewById(R.id.textName);
        textViewEmail = view.findViewById(R.id.textViewEmail);
        textViewPhone = view.findViewById(R.id.textViewPhone);
        textInputDaterdv = view.findViewById(R.id.textInputDaterdv);
        buttonDaterdv = view.findViewById(R.id.buttonDaterdv);

        // TYPE_NULL keeps the keyboard from editing the field, so its text comes only from the
        // picker chain below.
        textInputDaterdv.setInputType(InputType.TYPE_NULL);

        textName.setText(user.getFirstname() + " " + user.getName() + getString(R.string.rdv_welcome));
        textViewEmail.setText(user.getEmail());
        textViewPhone.setText(user.getPhoneNum());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapterName = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, itemsName);
        dropdownName.setAdapter(adapterName);
        dropdownName.setOnItemSelectedListener(this);




        // The cast requires the host to be an AppCompatActivity with a support action bar; the up
        // arrow then goes to the navigation listener set next.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this fragment sits on the parent's back stack it is popped; otherwise the
                // activity's back handling takes over.
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
        buttonDaterdv.setOnClickListener(new View.OnClickListener() {
            // Both the date callback and the time callback of one click share this calendar, and
            // each click creates it again from the current time.
            Calendar date;

            @Override
            public void onClick(View view) {
                // cldr only seeds the pickers' starting values with today's date and the current
                // hour and minute.
                final Calendar cldr = Calendar.getInstance();
                date = Calendar.getInstance();
                // This 24-hour pattern matches the time dialog, which opens with is24HourView
                // true; seconds are not shown.
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                // Create a DatePickerDialog to get the date
                picker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    // The date dialog and Calendar both count months from zero, so the month
                    // passes through unchanged; the hour and minute are set later, in the time
                    // callback.
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Set the selected date
                        date.set(year, month, day);
                        // Create a TimePickerDialog to get the time
                        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Set the time for the datetime object
                                date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                date.set(Calendar.MINUTE, minute);
                                // The date picker's minimum holds back earlier days only: a time
                                // under two hours from now is refused here and the field is kept.
                                if (date.getTimeInMillis() < System.currentTimeMillis() + 2 * 3600 * 1000) {
                                    // For example, at 14:00 a choice of 15:30 today is 1.5 hours
                                    // ahead, under the 7,200,000 ms limit, so it lands here; 16:00
                                    // would pass.
                                    Toast.makeText(getContext(), "Choisissez une heure au moins deux heures plus tard.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Format the date to a string
                                String dateString = formatter.format(date.getTime());


                                // Display the date and time in a TextView
                                Log.i(TAG, dateString);
                                // Only a time at least two hours ahead reaches the field, and the
                                // send button needs this field to be non-empty.
                                textInputDaterdv.setText(dateString);
                            }
                        }, cldr.get(Calendar.HOUR_OF_DAY), cldr.get(Calendar.MINUTE), true);

                        timePickerDialog.show();
                    }
                }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH));


                // Set the minimum date to 2 hours from now
                picker.getDatePicker().setMinDate(System.currentTimeMillis() + 2 * 3600 * 1000); // Add 2 hours in milliseconds
                // The date dialog opens first, and only its onDateSet opens the time dialog, so
                // cancelling the date leaves the field as it was.
                picker.show();
            }
        });


        buttonSmsSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reason or an empty date goes to the error dialog at the end and sends
                // nothing.
                String objet = textInputObjet.getText().toString();
                String date = textInputDaterdv.getText().toString();
                if (textInputObjet != null && !objet.isEmpty() && !date.isEmpty()) {

                    if (SosFragment.isSimExists(getActivity())) {

                        // The success dialog appears as soon as sendMySMS returns, before any sent
                        // or delivered broadcast comes back.
                        sendMySMS();
                        new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Succès")
                                .setContentText("Votre demande a été envoyé.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        // Confirming the dialog leaves this screen through the
                                        // activity's back handling.
                                        getActivity().onBackPressed();
                                    }
                                })
                                .show();

                    } else {
                        Toast.makeText(getActivity(), "Pas de SIM carte trouvée.", Toast.LENGTH_SHORT).show();
                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Anomalie")
                                .setContentText("Aucune carte SIM n'a été trouvé.")
                                .show();

                    }

                } else {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Anomalie")
                            .setContentText("Vous devrez saisir l'objet du rendez-vous.")
                            .show();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pair of receivers that sendMySMS left on the activity goes with this screen.
        if (sentStatusReceiver != null) {
            // The same pass of sendMySMS assigns both receivers, so a non-null sentStatusReceiver
            // means the delivered one is registered too.
            getActivity().unregisterReceiver(sentStatusReceiver);
            getActivity().unregisterReceiver(deliveredStatusReceiver);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos is the index in whichever spinner fired, and both spinners set lieu. Index 1 gives
        // "au Cabinet", and an index of 2 or more leaves lieu as it was.
        switch (pos) {
            case 0:
                lieu = "Domicile";
                break;
            case 1:
                lieu = "au Cabinet";
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Sends the request to each stored emergency number and returns result[0] as it stands when
     * the loop ends. The receivers write into a one-element array because anonymous classes can
     * only capture effectively final locals.
     */
    public boolean sendMySMS() {
        final boolean[] result = {false};

        // prepareMessage reads asp just below, so this fetch has to come first.
        asp = mdb.getAspData();
        mdb.close();
        // The two emergency numbers are joined with ';' and split again below. The check leaves
        // the separator out, and an empty number is skipped in the loop.
        String numbers = asp.getUrgence1() + ";" + asp.getUrgence2();
        String objet = textInputObjet.getText().toString();

        // The message is built once and sent unchanged to every number.
        String message = prepareMessage(objet, textInputDaterdv.getText().toString());

        // For example, two empty numbers join to ";", which becomes "" here, so the toast shows
        // and no event is saved.
        if (numbers.replace(";", "").isEmpty()) {
            Toast.makeText(getContext(), "Veuillez entrer un numéro de téléphone valide", Toast.LENGTH_SHORT).show();
            result[0] = false;
        } else {
            // The event is saved once per request, before any SMS goes out, so the receivers have
            // a row to update.
            saveEventLocal("medical");
            String[] to = numbers.split(";");

            for (int i = 0; i < to.length; i++) {
                if (to[i].isEmpty()) continue;
                sendSMS(to[i], message);

                // Each loop pass and each send replaces the pair registered before, so one pair
                // handles every report of these actions; onDestroy releases the last one.
                if (sentStatusReceiver != null) {
                    getActivity().unregisterReceiver(sentStatusReceiver);
                    getActivity().unregisterReceiver(deliveredStatusReceiver);
                }
                sentStatusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultCode holds the outcome that SmsManager set for the sent
                        // PendingIntent; any code not listed below is ignored.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                result[0] = true;
                                if (eventData != null) {
                                    // Send, receive and update times are stored as Unix seconds.
                                    eventData.setSendTime(System.currentTimeMillis() / 1000L);
                                    eventData.setEventStatus("Message Envoyé");
                                    eventData.setLastupdateTime(System.currentTimeMillis() / 1000L);
                                    // eventId is the row saveEventLocal stored for this request.
                                    mdb.updateEventwIdx(eventId, eventData);
                                }
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                result[0] = false;
                                if (eventData != null) {
                                    eventData.setEventStatus("Erreur générique");
                                    eventData.setLastupdateTime(System.currentTimeMillis() / 1000L);
                                    mdb.updateEventwIdx(eventId, eventData);
                                }
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                result[0] = false;
                                if (eventData != null) {
                                    eventData.setEventStatus("Null PDU");
                                    eventData.setLastupdateTime(System.currentTimeMillis() / 1000L);
                                    mdb.updateEventwIdx(eventId, eventData);
                                }
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                result[0] = false;
                                if (eventData != null) {
                                    eventData.setEventStatus("Radio is off");
                                    eventData.setLastupdateTime(System.currentTimeMillis() / 1000L);
                                    mdb.updateEventwIdx(eventId, eventData);
                                }
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                result[0] = false;
                                if (eventData != null) {
                                    eventData.setEventStatus("No Service Available");
                                    eventData.setLastupdateTime(System.currentTimeMillis() / 1000L);
                                    mdb.updateEventwIdx(eventId, eventData);
                                }
                                break;
                        }
                    }
                };

                // Registered after sendSMS in the same pass; the report broadcast arrives later,
                // on its own.
                getActivity().registerReceiver(sentStatusReceiver, new IntentFilter(smsSent));

                deliveredStatusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only RESULT_OK is handled for delivery; any other code leaves the event
                        // as it was.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                result[0] = true;
                                if (eventData != null) {
                                    Log.i(TAG, "eventData sms recu " + mdb.getEventId(eventData));
                                    eventData.setReceivedTime(System.currentTimeMillis() / 1000L);
                                    eventData.setEventStatus("Message Reçu.");
                                    mdb.updateEventwIdx(eventId, eventData);
                                }
                                break;
                        }
                    }
                };
                // ---when the SMS has been delivered---
                getActivity().registerReceiver(deliveredStatusReceiver, new IntentFilter(smsDelivered));

            }

        }


        return result[0];

    }

    public String prepareMessage(String objet, String date) {

        // This is the selected entry of the first spinner, which the text places under "Lieu
        // demandé".
        String spinnerItemName = dropdown.getSelectedItem().toString();
        // Placeholders are replaced in order, and "$prenom $nom" must go before "$prenom" and
        // "$nom" alone; otherwise the two-word holder would already be split and never match.
        String template = asp.getRDVSMSTemplate();
        template = template.replace("$type", "Demande de rendez-vous médical");
        // Past the holder, the name spinner lists subscribers in full: the chosen one is named.
        if (dropdownName.getSelectedItemPosition() > 0) {
            template = template.replace("$prenom $nom", dropdownName.getSelectedItem().toString());
        }
        // At index 0, or when the template has no joined holder, the user's own names fill the
        // separate placeholders.
        template = template.replace("$prenom", user.getFirstname());
        template = template.replace("$nom", user.getName());
        // Removing the coordinate holder means the text carries no position. The result ends
        // "Raison: <objet>, Lieu demandé: <entry>, Date souhaitée: <dd/MM/yyyy HH:mm>".
        template = template.replace("$lat/$lon", "");
        return template + " Raison: " + objet + ", Lieu demandé: " + spinnerItemName + ", Date souhaitée: " + date;
    }

    /**
     * divideMessage splits long text, and each part is sent with its own pair of report intents,
     * so the receivers get one sent and one delivered broadcast per part. The method always
     * returns true.
     */
    public Boolean sendSMS(String to, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        for (String part : parts) {
            // FLAG_IMMUTABLE exists from API 23 (M) on, so older versions take the
            // FLAG_UPDATE_CURRENT branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Every call uses request code 0 and the same action, so the system treats these
                // as matching PendingIntents and reuses one per action instead of creating one per
                // part.
                smsManager.sendTextMessage(
                        to,
                        null,
                        part,
                        PendingIntent.getBroadcast(getContext(), 0, new Intent(smsSent), PendingIntent.FLAG_IMMUTABLE),
                        PendingIntent.getBroadcast(getContext(), 0, new Intent(smsDelivered), PendingIntent.FLAG_IMMUTABLE)
                );
            } else {
                smsManager.sendTextMessage(
                        to,
                        null,
                        part,
                        PendingIntent.getBroadcast(getContext(), 0, new Intent(smsSent), PendingIntent.FLAG_UPDATE_CURRENT),
                        PendingIntent.getBroadcast(getContext(), 0, new Intent(smsDelivered), PendingIntent.FLAG_UPDATE_CURRENT)
                );
            }
        }
        return true;
    }

    /**
     * Creates the event through SaveEvent with the fragment's location, the given type, a fixed
     * description and the status "Initialisé". The callback adds the spinner entry and the chosen
     * date as "complement", stores the row and keeps its id and data for the receivers.
     */
    public void saveEventLocal(String eventType) {
        SaveEvent eventnew = new SaveEvent(getContext());
        eventnew.creatEventNew(lastLocation, eventType, "Demande de rdv médical par sms", "Initialisé", new SaveEvent.EventCallback() {
            @Override
            public void onEventCreated(JSONObject jsonEvent) {
                try {
                    jsonEvent.put("complement", dropdown.getSelectedItem().toString() + ", date souhaitée " + textInputDaterdv.getText().toString());
                    eventId = eventnew.saveEventLocal(jsonEvent);
                    eventData = mdb.getEventById(eventId);
                } catch (JSONException e) {
                    // The callback cannot throw the checked JSONException, so it is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }

            }
        });
    }
}
