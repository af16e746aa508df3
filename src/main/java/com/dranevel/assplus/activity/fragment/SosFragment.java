/*
 * Runs the SOS screen: four emergency cards are enabled from the user's contract, and each tap
 * first asks the server whether a request is already open. If none is open, it creates an event on
 * the server, logging in again first when the session check returns an HTML page, and at the same
 * time offers to send an SMS and then call the assistance desk. The latest known position is kept
 * in lastLocation, which fused location callbacks update and event creation and the SMS text read.
 * The progress of the request is kept in the "order_state" preferences (current_step,
 * current_type, eventId). While the status card is visible, a chain of one-shot timers polls the
 * server to update those preferences. onAttach must run before onCreate, because onCreate opens
 * those preferences through the context it stores.
 */
package com.dranevel.assplus.activity.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.card.MaterialCardView;
import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.activity.other.CallPhone;
import com.dranevel.assplus.activity.other.ConnectivityReceiver;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.OrderProgressView;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.activity.other.SmsSentReceiver;
import com.dranevel.assplus.activity.utils.JsonUtil;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.SendData;
import com.dranevel.assplus.network.SessionLogin;
import com.dranevel.assplus.network.SessionManager;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling the card taps, the fragment is its own location sink: the fused
 * LocationCallback and the one-shot getLastLocation both route fixes through onLocationChanged.
 * GoogleApiClient connection callbacks trigger a last-location fetch. A connectivity loss logs the
 * session out.
 */
public class SosFragment extends Fragment implements View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate to seed lastLocation.
     */
    private static final String ARG_LAT  = "latitude";
    private static final String ARG_LON  = "longitude";
    private Button agressionButton, malaiseButton, accidentButton, chuteButton;
    CardView progressCard;
    OrderProgressView progressView;
    SendData sendData;
    private static final String TAG = "SOSFragment";
    private static final int ALL_PERMISSIONS_RESULT = 1011, REQ_PICK_CONTACT = 2;
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Starts as an empty-provider Location in onCreate, so it is never null but reads 0,0 until a
     * real fix or the arguments replace it. createEvent, prepareMessage and the offline cancel
     * path all read whatever it holds at that moment.
     */
    private Location lastLocation;
    private GoogleApiClient mGoogleApiClient;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The same action string builds the sent PendingIntent and the IntentFilter of the sent
     * receiver, so only broadcasts for these SMS parts reach that receiver; the delivered action
     * below is paired the same way.
     */
    private static final String smsSent = "com.dranevel.assplus.SMS_SENT_ACTION";
    private static final String smsDelivered = "com.dranevel.assplus.SMS_DELIVERED";
    private Context mContext;
    private Activity mActivity;
    private TextView locationTv;
    private String userAddress;
    private MaterialCardView card_agression, card_chute, card_accident, card_maladie;
    private SmsSentReceiver smsSentReceiver;
    /**
     * Registered in sendSMS only on API 33 and above, so on older devices both stay null and
     * onDestroy skips them.
     */
    private BroadcastReceiver sentReceiver, deliveredReceiver;
    private  static final int REQUEST_SMS = 0;
    private static final int REQUEST_CALL_PHONE = 1;
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    /**
     * Request codes passed to startActivityForResult; onActivityResult ignores the SMS code and
     * restarts the host activity on the call code.
     */
    public static final int OPEN_SMS_ACTIVITY = 1300, OPEN_CALL_ACTIVITY = 1400;
    private final String PLUS_ONE_URL = "http://developer.android.com";
    /**
     * Built by getParams from stored preferences and used by initLongin and init for the host name
     * and login.
     */
    AppConfig conf;
    LoadObject loadObject;
    /**
     * Snapshot from the last checkConnection call; eventSent reads this value rather than checking
     * the network again.
     */
    boolean isConnected;
    DatabaseHandler mdb;
    /**
     * Host activity cast in onAttach; used for the badge, the SMS permission check and sending,
     * and reloading the event list.
     */
    MainActivity activity;
    /**
     * Both are loaded from the local database in onCreateView. asp supplies the emergency numbers
     * and the SMS template; user supplies identity and the contract list, and may be null.
     */
    AspData asp;
    UserData user;
    private String sosStatus;

    private Boolean mRequestingLocationUpdates;
    private LocationRequest locationRequest; // Location Request object
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    SweetAlertDialog pDialog;
    /**
     * Milliseconds for the high-accuracy request: a fix is requested about every 5000 ms and is
     * never delivered faster than every 2000 ms.
     */
    private static final long UPDATE_INTERVAL = 5000; /* 5 secs */
    private static final long FASTEST_INTERVAL = 2000; /* 2 sec */
    TextView txt_agression, txt_chute, txt_accident, txt_maladie;
    TextView textGrid;
    String loginError;
    private OnFragmentInteractionListener mListener;

    /**
     * The "order_state" file. current_step is 1 once creation starts, 2 when the server returns a
     * key, and 2 to 5 for server statuses 0 to 3. It becomes -1 when the request ends or polling
     * fails. eventId is 0 when there is no known request.
     */
    private SharedPreferences prefs;

    public SosFragment() {
        // Required empty public constructor
    }

    /**
     * The status argument is not stored. A null location leaves the Bundle without coordinates, so
     * onCreate reads getDouble's default of 0.0 for both.
     */
    public static SosFragment newInstance(Location location, String status) {
        SosFragment fragment = new SosFragment();
        Bundle args = new Bundle();
        if(location != null){
            args.putDouble(ARG_LAT, location.getLatitude());
            args.putDouble(ARG_LON, location.getLongitude());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setArguments is always called by newInstance, so for fragments built that way the
        // argument branch runs. Absent keys still yield 0.0.
        lastLocation = new Location("");
        if (getArguments() != null) {
            lastLocation.setLatitude(getArguments().getDouble(ARG_LAT));
            lastLocation.setLongitude(getArguments().getDouble(ARG_LON));
        }

        // Connected in onResume; its onConnected callback fetches the last known location.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // One client serves both the one-shot getLastLocation and the periodic updates started in
        // onResume.
        mFusedLocationClient = LocationServices.
                getFusedLocationProviderClient(getContext());
        mRequestingLocationUpdates = true;
        // mContext comes from onAttach, which the fragment lifecycle runs before onCreate. prefs
        // must exist before onCreateView logs from it and before any server callback writes to it.
        prefs = mContext.getSharedPreferences("order_state", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sosdetails, container, false);
        // The stored user and assistance data are read once here; activeButton tolerates a null
        // user, but the SMS and event code dereference both.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        /************** Traitement des boutons ****************/
        card_agression = view.findViewById(R.id.agression_card);
        card_chute = view.findViewById(R.id.card_chute);
        card_accident = view.findViewById(R.id.card_accident);
        card_maladie = view.findViewById(R.id.card_maladie);

        txt_chute = view.findViewById(R.id.txt_chute);
        txt_accident = view.findViewById(R.id.txt_accident);
        txt_maladie = view.findViewById(R.id.txt_maladie);
        txt_agression = view.findViewById(R.id.txt_agression);

        agressionButton = view.findViewById(R.id.agressionButton);
        malaiseButton = view.findViewById(R.id.malaiseButton);
        accidentButton = view.findViewById(R.id.accidentButton);
        chuteButton = view.findViewById(R.id.chuteButton);

        textGrid = view.findViewById(R.id.textGrid);

        progressCard = view.findViewById(R.id.progressCard);
        Log.i(TAG, "onCreate: "+prefs.getInt("current_step", 0)+" eventId: "+prefs.getInt("eventId", 0));
        // Must be created before isActiveDemande below, which sends its request through it.
        loadObject = new LoadObject(getContext());
        // Hiding first also cancels any running poll timer. The server answer below shows the card
        // again when a request is still open.
        showStatusCard(false);
        // The answer arrives asynchronously. isActiveDemande has already shown the card before
        // this callback runs, so the confirm button's showStatusCard(true) finds it visible and
        // does nothing more.
        isActiveDemande( new BooleanCallback() {
            @Override
            public void onResult(boolean isActive) {
                if (isActive) {
                    SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    sDialog.setTitleText("Demande existante");
                    sDialog.setContentText("Vous avez déjà une demande en cours.");
                    sDialog.setConfirmText("Fermer");
                    sDialog.setCancelable(false);
                    sDialog.setCanceledOnTouchOutside(false);
                    sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            showStatusCard(true);
                            sweetAlertDialog
                                    .dismissWithAnimation();
                        }
                    }).show();
                }
            }
        });
        // Runs at once, without waiting for the server, so the cards reflect the contract even
        // while the active-request check is pending.
        activeButton();

        // onLocationChanged gets the newest fix first; the loop then assigns every location in
        // order, ending on that same newest fix, so lastLocation finishes as the most recent one.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                onLocationChanged(locationResult.getLastLocation());
                for (Location location : locationResult.getLocations()) {
                    // Update UI with location data
                    lastLocation = location;
                }
            }
        };

        return view;
    }

    /**
     * Forwards to the host listener and does nothing while mListener is null, as it is after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must be a MainActivity; any other host makes the cast throw ClassCastException
     * before mContext is used elsewhere.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        activity = (MainActivity) this.getActivity();
        activity.updateBadge();
        if (context instanceof Activity){
            this.mActivity =(Activity) context;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(sentReceiver != null){ mContext.unregisterReceiver(sentReceiver); }
        if(deliveredReceiver != null){mContext.unregisterReceiver(deliveredReceiver);}
        // The status polling ends with the screen.
        if (timerDemande != null) timerDemande.cancel();

    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mdb.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocationUpdates();
        mdb.close();

    }

    /**
     * Callback for the host activity, reached only through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    SessionManager session;


    /**
     * isActiveDemande reports through this. It reports false on network error or an unparsable
     * reply, and when the server says no request exists.
     */
    public interface BooleanCallback {
        void onResult(boolean isActive);
    }


    /**
     * Time in milliseconds of the last accepted tap; a tap within 1000 ms of it is dropped.
     */
    private long lastClickTime = 0;

    /**
     * Each tap starts a server round trip, and the decision is made in the callback, so the tapped
     * view v is captured and read only when the answer arrives.
     */
    @Override
    public void onClick(View v) {
        isActiveDemande(new BooleanCallback() {
            @Override
            public void onResult(boolean isActive) {
                Log.i(TAG, "onClick isActiveDemande: "+isActive);
                if (isActive){
                    SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    sDialog.setTitleText("Demande existante");
                    sDialog.setContentText("Vous avez déjà une demande en cours.");
                    sDialog.setConfirmText("Fermer");
                    sDialog.setCancelable(false);
                    sDialog.setCanceledOnTouchOutside(false);
                    sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            activeButton();
                            sweetAlertDialog
                                    .dismissWithAnimation();
                        }
                    }).show();
                } else {
                    // Prevent rapid multiple clicks
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        activeButton();
                        return;
                    }


                    // type_desc set here is the description later handed to the SMS permission
                    // check. activeButton runs after this switch and re-enables every contracted
                    // card, so the disables here last only until then.
                    switch (v.getId()) {
                        case R.id.agressionButton:
                            type_desc = "Appel SOS agression";

                            accidentButton.setEnabled(false);
                            chuteButton.setEnabled(false);

                            detailsButtonEnable("agression");
                            break;
                        case R.id.malaiseButton:

                            accidentButton.setEnabled(false);
                            chuteButton.setEnabled(false);
                            type_desc = "Appel SOS maladie";
                            detailsButtonEnable("maladie");
                            break;
                        case R.id.accidentButton:
                            chuteButton.setEnabled(false);
                            type_desc = "Appel SOS accident";
                            detailsButtonEnable("accident");
                            break;
                        case R.id.chuteButton:
                            accidentButton.setEnabled(false);
                            type_desc = "Appel SOS chute";
                            detailsButtonEnable("chute");
                    }
                    // Update last click time
                    lastClickTime = System.currentTimeMillis();
                    activeButton();

                }
            }
        });

    }
    /**
     * Takes a connectivity snapshot and starts an asynchronous location fetch, whose result may
     * arrive after the event is created. Online, it checks the session; a reply containing an HTML
     * page means the session expired, so it logs in again with the stored credentials. The event
     * is created only when the login reply has no Error. Offline, it asks whether to fall back to
     * SMS and call.
     */
    public void detailsButtonEnable(String type) {
        hidenDetails();
        checkConnection();
        getLastLocation();
        if (isConnected) {
            Connected.checkSession(getActivity(), new VolleyListener() {
                @Override
                public void onSuccess(String response) {
                    if (response.contains("DOCTYPE html")) {
                        LoggedInUser loggedInUser = PreferenceHelper.getInstance(getContext()).getLoggedUser();
                        Connected.userLogin(getActivity(), loggedInUser.getAccount(), loggedInUser.getUserId(), loggedInUser.getPassword(), loggedInUser.getDeviceId(), new VolleyListener() {
                            @Override
                            public void onSuccess(String str) {
                                try {

                                    JSONObject root = new JSONObject(str);
                                    // optString returns "" for an absent key, so a reply without
                                    // an Error field counts as a successful login.
                                    if (root.optString("Error").equals("")) {
                                        createEvent(type);

                                    } else {

                                        Toast.makeText(getContext(),  root.getString("Error"), Toast.LENGTH_SHORT).show();
                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("Anomalie")
                                                .setContentText(root.optString("Error"))
                                                .show();
                                    }

                                } catch (JSONException e) {
                                    // An unparsable login reply creates no event, but the SMS and
                                    // call dialogs started below still run.
                                    e.printStackTrace();
                                    Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        createEvent(type);
                    }
                }
            });
            // Called right after the session check starts, without waiting, so the SMS and call
            // dialogs appear while the event is still being created on the server.
            smsAndCall(type);
        }else{

            SweetAlertDialog connect_dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            connect_dialog.setTitleText("Aucune connexion disponible");
            connect_dialog.setContentText("Vous n'êtes pas connecté au réseau. Vous devez valider l'envoi d'un SMS et/ou l'appel à notre Plateau d'assistance.");
            connect_dialog.setConfirmText("Accepter");
            connect_dialog.setCancelText("Non");
            connect_dialog.setCancelable(false);
            connect_dialog.setCanceledOnTouchOutside(false);
            connect_dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog
                            .dismissWithAnimation();

                    stopProgressDialog();
                    smsAndCall(type);

                }
            });
            // Declining offline shows the cancelled dialog and records the request locally with
            // status "annulée" through SaveEvent. A JSON failure while saving is rethrown
            // unchecked and is not shown to the user.
            connect_dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();
                    stopProgressDialog();
                    eventNotSent();
                    SaveEvent evntSent =  new SaveEvent(mContext);
                    evntSent.creatEventNew(lastLocation, type,"Demande annulée sans connexion, sms ou appel","annulée", response -> {
                        try {
                            evntSent.saveEventLocal(response);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            });
            connect_dialog.show();

        }
    }

    /**
     * Does nothing but show a toast when the SIM is not ready. Otherwise both answers lead to
     * confirmToMakeCall, so declining the SMS still offers the call. After showing the dialog it
     * reopens the database into mdb and logs the event stored under the eventId field, if that
     * event has a positive id.
     */
    private void smsAndCall( String type ){
        if (isSimExists(getActivity())) {

            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Envoyer message sms?");
            pDialog.setContentText("Nous souhaitons avoir votre validation pour envoyer un sms vers notre Plateau d'assistance.");
            pDialog.setConfirmText("Accepter");
            pDialog.setCancelText("Non");
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog
                            .dismissWithAnimation();
                    stopProgressDialog();
                    sendMySMS(type);
                    confirmToMakeCall();

                }
            });
            pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();
                    stopProgressDialog();
                    confirmToMakeCall();
                }
            });
            pDialog.show();
            activity.updateBadge();
            mdb = new DatabaseHandler(mContext);
            EventData evnt = mdb.getEventById(eventId);
            if (evnt.getEventId() > 0) {
                Log.i(TAG, "type: "+evnt.getEventType()+" Descr: "+evnt.getEventDesc()+" adrs:"+evnt.getAddress());
            }
        } else {
            Toast.makeText(getActivity(), "Carte SIM non trouvée.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both answers end in eventSent. Accepting dials the first emergency number through CallPhone;
     * declining only shows the confirmation.
     */
    private void confirmToMakeCall() {
        SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText("Appeler l'assistance?");
        pDialog.setContentText("Souhaiteriez-vous appeler notre Plateau d'assistance.");
        pDialog.setConfirmText("Accepter");
        pDialog.setCancelText("Non");
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog
                        .dismissWithAnimation();
                stopProgressDialog();
                CallPhone.makeCall(asp.getUrgence1(), mContext);
                eventSent();
            }
        });
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();

                stopProgressDialog();
                eventSent();
            }
        });
        pDialog.show();

    }

    /**
     * Stores the result in isConnected so later branches and eventSent share one snapshot.
     */
    private void checkConnection(){
        isConnected = Connected.isConnected(getContext());
    }
    /**
     * Builds conf from preferences first, which init's login needs. An existing SessionLogin is
     * logged out remotely, and is replaced with a fresh, logged-out session only when its check
     * fails. Without one, a fresh session is created and logged out. Either way session is
     * non-null before init runs.
     */
    public void initLongin(){
        getParams();
        if (sessionlogin != null){
            sessionlogin.SessionLogout(session, conf.getHostName());
            if (!sessionlogin.checkSession(getContext())){
                session = new SessionManager(getContext());
                sessionlogin = new SessionLogin();
                session.logoutUser();
            }
        }else{
            session = new SessionManager(getContext());
            sessionlogin = new SessionLogin();
            session.logoutUser();
        }
        init();
    }
    /**
     * Relies on isConnected having been set by checkConnection and on session having been created
     * by initLongin; logs in only when the session is not already logged in.
     */
    public void init( ){
        /**** Si connection online ****/
        if (!isConnected) {
            Toast.makeText(getContext(), "Aucun accès à internet.", Toast.LENGTH_SHORT).show();
        } else {
            if (!session.isLoggedIn()) {
                loginError = sessionlogin.SessionLogin(getContext(), conf, session);
            }

        }

    }
    public void hidenDetails() {
    }

    // init data event
    SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Filled by onClick with the human-readable call description for the SMS path.
     */
    String type_desc = "";
    /**
     * -1 until assigned. The SMS receivers and the createEvent error path update the local event
     * stored under this id, while the polling reads its own id from the preferences.
     */
    long eventId = -1;

    /**
     * Writes step 1 and the type before any network call and shows the status card, which starts
     * polling before the server key exists, so the first polls send eventId 0 or an older id. The
     * address is resolved asynchronously, and only then is the request sent. A returned key
     * becomes eventId with step 2; an Error field or a non-JSON reply resets eventId to 0.
     */
    public void createEvent(final String alarmType) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("current_step", 1);
        prefsEditor.putString("current_type", alarmType);
        prefsEditor.apply();

        SaveEvent save = new SaveEvent(mContext);
        loadObject.loadData("aspData" ,"");
        showStatusCard(true);
        Date date_event = new Date();
        String currentDateandTime_str = dt.format(date_event);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page_cmd", "fn_events");
        params.put("cmd", "create_event_data");
        params.put("account_id", "" + user.getAccount());
        params.put("device_id", user.getImei());
        params.put("name", user.getName());
        params.put("firstname", user.getFirstname());
        // Coordinates are taken as they stand now; without a fix yet they are the 0,0 placeholder
        // from onCreate.
        params.put("lat", "" + lastLocation.getLatitude());
        params.put("lon", "" + lastLocation.getLongitude());
        // The server receives the type upper-cased, e.g. "chute" becomes "CHUTE".
        params.put("alarm_type", alarmType.toUpperCase());
        params.put("timestamp", currentDateandTime_str);
        // params is completed with the address inside this callback, and the request is sent from
        // there, so the server always receives an address field.
        save.getAddresEvent(lastLocation, adrs -> {
            params.put("address", adrs);
            loadObject.updateObjectData(params, new VolleyCallBack() {

                @Override
                public void onSuccess(Object result) {
                    Log.i(TAG, "Retour createEvent: " + result.toString() + " Adresse: " + adrs);
                    try {
                        JSONObject response = new JSONObject(result.toString());
                        if (response.optString("Error").equals("")) {
                            int key = response.getInt("key");
                            // Two separate edits, each applied asynchronously; readers may briefly
                            // see step 2 with the previous eventId.
                            prefs.edit().putInt("current_step", 2).apply();
                            prefs.edit().putInt("eventId", key).apply();
                            sosStatus = "Enregistré";
                        }else{
                            prefs.edit().putInt("eventId", 0).apply();
                            Toast toast = Toast.makeText(getContext(),"Problème de communication avec le serveur", Toast.LENGTH_SHORT);
                            toast.setGravity((Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM), 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is a failed request too.
                        prefs.edit().putInt("eventId", 0).apply();
                        Toast.makeText(getContext(),"Problème de communication avec le serveur", Toast.LENGTH_SHORT).show();
                    }
                    // Reached after both the success and the error-in-body branches, so the event
                    // list and badge refresh in either case.
                    activity.loadEvents(events -> activity.updateBadge());
                }
                @Override
                public void onError(String message) {
                    Log.i(TAG, "Erreur retour createEvent: " + message);
                    prefs.edit().putInt("eventId", 0).apply();
                    // A message containing "Délai" is treated as still pending: no toast, and the
                    // local event is not marked as an anomaly.
                    if (message.contains("Délai")){
                        sosStatus = "En cours";
                    }else{
                        sosStatus = "Anomalie";
                        mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000L), "Anomalie");
                        Toast toast = Toast.makeText(getContext(),message, Toast.LENGTH_SHORT);
                        toast.setGravity((Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM), 0, 0);
                        toast.show();
                    }

                }
            });
        });
    }

    // Check sim
    public static boolean isSimExists( Activity activity) {
        TelephonyManager telephonyManager =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    // Send SMS
    public boolean sendMySMS(String type) {
        String final_message = "", phoneNo = "";
        boolean message_delivered = false;

        // Both emergency numbers are joined with ";". The check leaves the separator out, and an
        // empty number is no recipient.
        String aspPhone = asp.getUrgence1()+";"+asp.getUrgence2();
        final_message = prepareMessage(type);
        String[] recipientList = null;
        if (!aspPhone.replace(";", "").isEmpty()) {
            // String.split drops trailing empty strings: with numbers "0601" and "" the joined
            // "0601;" yields just ["0601"], while ";0602" yields ["", "0602"], whose empty entry
            // the loop skips.
            recipientList = aspPhone.split(";");
            ArrayList<String> phoneNoList = new ArrayList<>();
            for (int i = 0; i < recipientList.length; i++) {
                phoneNo = recipientList[i];
                if (!phoneNo.isEmpty()) phoneNoList.add(phoneNo);

            }

            if (!activity.checkSmsPermission(phoneNoList, final_message, type, type_desc)) {
                activity.sendSms(type, type_desc, false);
            }
        } else {
            Toast.makeText(getContext(), "Veuillez entrer un numéro de téléphone valide", Toast.LENGTH_SHORT).show();
            message_delivered = false;
        }

        return message_delivered;
    }
    /**
     * Splits the text into SMS-sized parts and sends each with sent and delivered PendingIntents.
     * The one-element array lets the anonymous receivers write the status. The value returned is
     * whatever the array holds when the loop ends.
     */
    public String sendSMS(String phoneNumber, String message) {
        final String[] status = {""};
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);

        for (String part : parts) {
            // Pending intents for sent and delivered status
            PendingIntent sentPI = null;
            PendingIntent deliveredPI = null;

            // Request code 0 and an identical Intent for every part make getBroadcast return the
            // same PendingIntent each time, so broadcasts for all parts carry the same action.
            sentPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(smsSent), PendingIntent.FLAG_IMMUTABLE);
            deliveredPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(smsDelivered), PendingIntent.FLAG_IMMUTABLE);

            // Sent receiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A new receiver is registered for each part and replaces the field; the one it
                // replaces is unregistered first, as every part's broadcast reaches the new one.
                if (sentReceiver != null) mContext.unregisterReceiver(sentReceiver);
                sentReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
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
                        // The status text is written to the local event with a time in epoch
                        // seconds, e.g. 1234567 ms becomes 1234. A result code not listed leaves
                        // the previous text, which is then written again.
                        mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000L), status[0]);
                    }
                };
                mContext.registerReceiver(sentReceiver, new IntentFilter(smsSent), Context.RECEIVER_NOT_EXPORTED);

                // Delivered receiver
                if (deliveredReceiver != null) mContext.unregisterReceiver(deliveredReceiver);
                deliveredReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(context, "SMS Delivered", Toast.LENGTH_SHORT).show();
                                status[0] = "SMS délivré";
                                break;
                            case Activity.RESULT_CANCELED:
                                Toast.makeText(context, "SMS Not Delivered", Toast.LENGTH_SHORT).show();
                                status[0] = "SMS non délivré";
                                break;
                        }
                        mdb.updateNewEvent(eventId, (System.currentTimeMillis() / 1000L), status[0]);
                    }
                };
                mContext.registerReceiver(deliveredReceiver, new IntentFilter(smsDelivered), Context.RECEIVER_NOT_EXPORTED);
            }
            // Send SMS
            smsManager.sendTextMessage(phoneNumber, null, part, sentPI, deliveredPI);
        }
        return status[0];
    }

    // Backup method
    public void composeSmsMessage(String phoneNo, String message){
        boolean isPhoneExist = phoneNo!=null;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"+ (isPhoneExist ? phoneNo: "")));
        if (intent.resolveActivity(getContext().getPackageManager()) ==null){
            Toast.makeText(getActivity(), "Problème d'envoi de SMM.", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra("sms_body", message);
        intent.putExtra("exit_on_sent", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, OPEN_SMS_ACTIVITY);
    }
    /**
     * The SMS result is ignored; after a call, the host activity is finished and relaunched with
     * its own intent, which rebuilds this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_SMS_ACTIVITY) {
        } else if (requestCode == OPEN_CALL_ACTIVITY) {
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }
    }

    /**
     * Prepare the message from user's template
     */
    public String prepareMessage(String type) {
        String final_message = "";

        type = type.toUpperCase();

        final_message = asp.getSMSTemplate().replace("$type", type)
                .replace("$prenom", user.getFirstname())
                .replace("$nom", user.getName());

        getLastLocation();
        String maps = "http://maps.google.com/maps?q=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude() + "&t=m&z=16";

        final_message = final_message.replace("$lat/$lon", maps);
        return final_message;
    }

    /**
     * The title depends on the last connectivity snapshot: online gives "Demande envoyée", offline
     * "Demande à confirmer". The dialog uses mActivity, which onAttach sets.
     */
    public void eventSent() {
        String status_temp = "Demande envoyée";
        sosStatus = status_temp;
        String message_display = "Veuillez patienter. Nous allons traiter votre demande.";
        if (!isConnected) {
            status_temp = "Demande à confirmer";
            sosStatus = status_temp;
            message_display = "Vous n'êtes pas connecté au réseau. Vous devez valider auprès de notre Plateau d'assistance la prise en compte de votre demande.";
        }
        new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(status_temp)
                .setContentText(message_display)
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
     * Also records the cancelled status in sosStatus after the dialog is shown.
     */
    public void eventNotSent() {
        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Demande annulée")
                .setContentText("Votre demande n'a pas été envoyé.")
                .setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
        sosStatus = "Demande annulée";
    }
    /**
     * Stays null until initLongin creates it.
     */
    SessionLogin sessionlogin = null;
    /**
     * Host, account, user and device id come from the default preferences with "" as default; the
     * password comes from PreferenceHelper, whose stored logged user must be non-null.
     */
    public void getParams() {
       //Parametre Shared Pref
        SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String key_host_name = SharedPrefs.getString("key_host_name","");
        final String key_compte_name = SharedPrefs.getString("key_compte_name","");
        final String key_user_name = SharedPrefs.getString("key_user_name","");
        final String key_password = PreferenceHelper.getInstance(getContext()).getLoggedUser().getPassword();
        final String key_deviceId = SharedPrefs.getString("key_deviceId","");
        conf = new AppConfig(key_host_name, key_compte_name, key_user_name, key_password, key_deviceId);

    }

    /**
     * Requires session to exist, which only initLongin guarantees; a lost connection logs the user
     * out.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if(!isConnected){
            session.logoutUser();
        }

    }
    /**
     * Single sink for every location source; it only stores the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    /**
     * Called after mGoogleApiClient.connect in onResume; without either location permission it
     * returns silently, leaving lastLocation as it was.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        getLastLocation();

    }
    /**
     * Builds a high-accuracy request and asks the settings client to check it, without waiting for
     * the result. Updates are requested on the calling thread's looper, which is the main thread
     * when called from onResume. They go to mLocationCallback until onPause removes them.
     */
    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // If neither location permission is granted, only a toast is shown and no update is
        // requested; the next onResume tries again.
        if (ActivityCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
            return;
        }
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());

    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Le service de localisation est arrêté. Veuillez l'activer.");
        Toast.makeText(getActivity(),"Le service de localisation est arrêté. Veuillez l'activer.",Toast.LENGTH_SHORT).show();

    }
    /**
     * The cached fix can be null, for instance right after a device restart; it is then ignored
     * and lastLocation keeps its value.
     */
    @SuppressWarnings("MissingPermission")
    private void getLastLocation() {

        if (ActivityCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Vous devez donner la permission pour afficher la localisation !", Toast.LENGTH_SHORT).show();

            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            onLocationChanged(location);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Removes the callback registered by startLocationUpdates; onResume registers it again.
     */
    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    /**
     * Location updates start even when Play Services is unavailable, after only the toast;
     * connecting the API client later triggers onConnected.
     */
    @Override
    public void onResume() {
        if(!checkPlayServices()){
            Toast.makeText(getActivity(), "Vous devez installer Google Play Services pour utiliser l'application.", Toast.LENGTH_LONG).show();
        }
        startLocationUpdates();
        super.onResume();
        mGoogleApiClient.connect();
    }
    /**
     * A user-resolvable problem shows the Play Services error dialog with request code 9000; any
     * other problem finishes the host activity. Both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                getActivity().finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Resets all four cards to disabled, white and gray, then re-enables and colors only those the
     * contract allows. The click listener is attached only to enabled buttons. On API 23 and above
     * colors are resolved with the theme-aware overload.
     */
    private void activeButton(){
        agressionButton.setEnabled(false);
        malaiseButton.setEnabled(false);
        accidentButton.setEnabled(false);
        chuteButton.setEnabled(false);
        card_chute.setEnabled(false);
        card_accident.setEnabled(false);
        card_maladie.setEnabled(false);
        card_agression.setEnabled(false);

        card_chute.setCardBackgroundColor(Color.WHITE);
        card_accident.setCardBackgroundColor(Color.WHITE);
        card_maladie.setCardBackgroundColor(Color.WHITE);
        card_agression.setCardBackgroundColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txt_chute.setTextColor(getResources().getColor(R.color.gray1,null));
            txt_accident.setTextColor(getResources().getColor(R.color.gray1,null));
            txt_maladie.setTextColor(getResources().getColor(R.color.gray1,null));
            txt_agression.setTextColor(getResources().getColor(R.color.gray1,null));
        } else {
            txt_chute.setTextColor(getResources().getColor(R.color.gray1));
            txt_accident.setTextColor(getResources().getColor(R.color.gray1));
            txt_maladie.setTextColor(getResources().getColor(R.color.gray1));
            txt_agression.setTextColor(getResources().getColor(R.color.gray1));
        }
        // With no user stored there is no contract, so every card stays disabled.
        if (user == null) return;
        // The contract is the user's comma-separated SOS type list, matched by checkContrat.
        if(checkContrat("agression", user.getSosType())){
            agressionButton.setEnabled(true);
            agressionButton.setOnClickListener(this);
            txt_agression.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                card_agression.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary,null));
            } else {
                card_agression.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        }
        if(checkContrat("accident", user.getSosType())){
            accidentButton.setEnabled(true);
            accidentButton.setOnClickListener(this);
            txt_accident.setTextColor(Color.WHITE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                card_accident.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary,null));
            } else {
                card_accident.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }

        }
        if(checkContrat("maladie", user.getSosType())){
            malaiseButton.setEnabled(true);
            malaiseButton.setOnClickListener(this);
            txt_maladie.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                card_maladie.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary,null));
            } else {
                card_maladie.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }

        }
        if(checkContrat("chute", user.getSosType())){
            chuteButton.setEnabled(true);
            chuteButton.setOnClickListener(this);
            txt_chute.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                card_chute.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary,null));
            } else {
                card_chute.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }

        }
    }
    /**
     * Splits the contract on commas without trimming and returns true if any entry matches the
     * value, ignoring case. "chute" and "autre" are interchangeable, as are "maladie" and
     * "malaise". For example, value "maladie" with contract "ACCIDENT,Malaise" is true, but with
     * "accident, malaise" the entry " malaise" fails on its leading space. An unknown value gives
     * false, and a null contract throws NullPointerException.
     */
    public static boolean checkContrat(String value, String contrat) {
        boolean correct = false;
        String contracts[] = contrat.split(",");
        for (int i = 0; i < contracts.length; i++){
            switch (value) {
                case "accident":
                    if (contracts[i].equalsIgnoreCase("accident")) {
                        correct = true;
                    }
                    break;
                case "chute":
                case "autre":
                    if (contracts[i].equalsIgnoreCase("chute") || contracts[i].equalsIgnoreCase("autre")) {
                        correct = true;
                    }
                    break;
                case "maladie":
                case "malaise":
                    if (contracts[i].equalsIgnoreCase("maladie") || contracts[i].equalsIgnoreCase("malaise")) {
                        correct = true;
                    }
                    break;
                case "agression":
                    if (contracts[i].equalsIgnoreCase("agression")) {
                        correct = true;
                    }
                    break;
                default:
            }
        }
        return correct;
    }
    /**
     * Stores the progress dialog in the pDialog field; the dialogs in smsAndCall and
     * confirmToMakeCall use locals of the same name.
     */
    public void startProgressDialog(){
        // you can change or add this line according to your need
        pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Loading");
        pDialog.setCancelable(false);
        pDialog.show();
    }
    public void stopProgressDialog(){
    }
    /**
     * Guards showStatusCard so repeated show calls from every poll do not restart polling.
     */
    private boolean isStatusDemandeVisible = false;
    /**
     * Showing a visible card does nothing; checkDemandeStatus relies on this when it shows the
     * card after each poll. Hiding makes it invisible, cancels the pending timer and clears it,
     * which ends the polling chain.
     */
    public void showStatusCard(boolean status){
        if(status){
            if (!isStatusDemandeVisible){
                progressCard.setVisibility(View.VISIBLE);
                isStatusDemandeVisible = true;
                // Polling starts only when no timer exists yet; a cancelled timer is dropped.
                if (timerDemande == null) {
                    getDemadeStatus();
                }
            }
        }else{
            progressCard.setVisibility(View.INVISIBLE);
            isStatusDemandeVisible = false;
            if (timerDemande != null)
                timerDemande.cancel();
            timerDemande = null;
        }
    }
    /**
     * Periodically checks the status of this demande
     * to see if the sos' status is updated in DB and display the new status
     */
    CountDownTimer timerDemande;
    /**
     * One-shot timer of checkDelay ms whose ticks do nothing. onFinish polls again, and that poll
     * schedules the next timer, forming a chain. Each call replaces timerDemande; when called from
     * onFinish, the timer it replaces has already finished.
     */
    public void refreshDemandeStatus(long checkDelay) {
        timerDemande = new CountDownTimer(checkDelay, 1000) {

            @Override
            public void onFinish() {
                getDemadeStatus();
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

        };
        timerDemande.start();
    }

    public void getDemadeStatus() {
        // The local eventId, read with a default of 0, hides the field of the same name; the poll
        // always sends the stored server id.
        prefs = mContext.getSharedPreferences("order_state", Context.MODE_PRIVATE);
        int eventId = prefs.getInt("eventId",0);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page_cmd", "fn_rescure");
        params.put("cmd", "check_workorder");
        params.put("eventid", "" + eventId);
        // The next check is scheduled before this request is sent, so polling continues every
        // ALERT_DELAY_CHECK whether the request succeeds or fails; only showStatusCard(false) and
        // onDestroy cancel the timer.
        refreshDemandeStatus(AppConfig.ALERT_DELAY_CHECK);

        loadObject.updateObjectData(params, new VolleyCallBack() {

            @Override
            public void onSuccess(Object result) {
                String response = result.toString();
                Log.i(TAG, "onSuccess: " + response);

                checkDemandeStatus(response);

            }

            @Override
            public void onError(String result) {
                // A failed poll clears the stored request, but the timer scheduled above still
                // fires and polls again with eventId 0.
                prefs.edit().putInt("current_step", -1).apply();
                prefs.edit().putInt("eventId", 0).apply();
            }
        });
    }

    /**
     * Ignores replies that are not a JSON object. Server status 0 to 3 maps to step 2 to 5. For
     * example {"status":1,"type":"chute"} stores step 3 and type "chute". Any other status clears
     * the request and hides the card, cancelling the timer the current poll had just scheduled, so
     * polling stops.
     */
    public void checkDemandeStatus( String response ){
        // Vérifier si la réponse est un JSON valide
        if (!JsonUtil.isJSONObject(response)) {
           return;
        }
        try {
            JSONObject root = new JSONObject(response);
            if (root.has("status")) {
                int order_state = root.getInt("status");
                switch (order_state) {
                    case 0:
                        prefs.edit().putInt("current_step", 2).apply();
                        showStatusCard(true);
                        break;
                    case 1:
                        prefs.edit().putInt("current_step", 3).apply();
                        showStatusCard(true);
                        break;
                    case 2:
                        prefs.edit().putInt("current_step", 4).apply();
                        showStatusCard(true);
                        break;
                    case 3:
                        prefs.edit().putInt("current_step", 5).apply();
                        showStatusCard(true);
                        break;
                    default:
                        prefs.edit().putInt("current_step", -1).apply();
                        prefs.edit().putInt("eventId", 0).apply();
                        showStatusCard(false);
                }
            }

            if (root.has("type")) {
                String order_type = root.getString("type");
                prefs.edit().putString("current_type", order_type).apply();
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Sends no event id; the server decides from the session whether an order is open. A non-JSON
     * reply reports false without touching the card. An open order stores its type, refid as
     * eventId and status+2 as the step, matching the mapping in checkDemandeStatus, then shows the
     * card; otherwise the card is hidden.
     */
    public void isActiveDemande(BooleanCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_cmd", "fn_rescure");
        params.put("cmd", "check_ifworkorder");
        loadObject.updateObjectData(params, new VolleyCallBack() {
            @Override
            public void onSuccess(Object response) {
                String responseStr = response.toString();
                Log.i(TAG, "isActiveDemande: " + responseStr);
                try {
                    boolean isActive = false;
                    if (JsonUtil.isJSONObject(responseStr)){
                        JSONObject root = new JSONObject(responseStr);

                        // optBoolean also accepts the string "true"; an absent key or any other
                        // value counts as no open request.
                        if (root.has("exist") && root.optBoolean("exist", false) == true) {
                            isActive = true;
                            if (root.has("type")) {
                                String order_type = root.getString("type");
                                prefs.edit().putString("current_type", order_type).apply();
                            }
                            if (root.has("refid")) {
                                int eventId = root.getInt("refid");
                                prefs.edit().putInt("eventId", eventId).apply();

                            }
                            if (root.has("status")) {
                                int order_state = root.getInt("status");
                                prefs.edit().putInt("current_step", order_state + 2).apply();
                            }
                            showStatusCard(true);
                        } else {
                            showStatusCard(false);
                        }
                    }
                    callback.onResult(isActive);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A field present but of the wrong type makes getString or getInt throw here,
                    // so the caller hears false even if some preferences were already updated.
                    callback.onResult(false);
                }
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "onError: " + message);
                callback.onResult(false);
            }
        });
    }
}
