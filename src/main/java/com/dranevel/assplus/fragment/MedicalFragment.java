/*
 * Offers three ways to request a medical appointment: opening the consultation URL with the user's
 * details as query parameters, phoning the first emergency number, or moving on to SmsRdvFragment.
 * The coordinates passed in the arguments are kept in lastLocation, then either recorded with each
 * event or forwarded to the next screen. onCreateView reads the user and ASP data once from
 * DatabaseHandler, and the click handlers use those snapshots. The URL and call paths each create
 * a "medical" event through SaveEvent and store it locally from its callback. mContext, set in
 * onAttach, feeds SaveEvent and the call.
 */
package com.dranevel.assplus.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.CallPhone;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalFragment extends Fragment {
    private static final String TAG = "MedicalFragment";
    private static final String ARG_LAT = "latitude";
    private static final String ARG_LON = "longitude";

    /**
     * Created in onCreate before the arguments are read, so it is not null when the handlers run.
     * Without arguments, or with a key missing, getDouble gives 0.0 and the position stays 0.0,
     * 0.0.
     */
    private Location lastLocation;
    /**
     * Set in onAttach. SaveEvent and CallPhone.makeCall get this context rather than getContext().
     */
    private Context mContext;

    private Button buttonMedicalCall, buttonMedicalrdv, buttonMedicalsms;
    private TextView text_rdv;
    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;

    Locale locale = new Locale("fr", "FR");
    String pattern = "HH:mm:ss MM-dd-yyyy";
    /**
     * The pattern puts the time of day before the date, with the month ahead of the day.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);

    public MedicalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLocation = new Location("");

        // The keys match the ones this screen writes when it forwards the position to
        // SmsRdvFragment, so the coordinates pass through unchanged.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            lastLocation.setLatitude(bundle.getDouble(ARG_LAT));
            lastLocation.setLongitude(bundle.getDouble(ARG_LON));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_medical, container,
                false);

        // The toolbar belongs to the host activity's layout, not to this fragment's view, so the
        // activity must contain R.id.toolbar.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        buttonMedicalCall = view.findViewById(R.id.buttonMedicalCall);
        buttonMedicalsms = view.findViewById(R.id.buttonMedicalsms);
        buttonMedicalrdv = view.findViewById(R.id.buttonMedicalrdv);

        text_rdv = view.findViewById(R.id.textDesctiption);
        text_rdv.setText(HtmlCompat.fromHtml(getString(R.string.text_rdv),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The cast and the action-bar calls require the host to be an AppCompatActivity with a
        // support action bar set; otherwise this line throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The handler is opened, read twice and closed at once. user and asp are snapshots, so
        // data stored later shows only when the view is created again. All three buttons rely on
        // asp being read here.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        mdb.close();

        buttonMedicalrdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String asp_url = asp.getURLConsultation();

                // An empty consultation URL means the feature is not offered. The dialog's OK both
                // closes the dialog and leaves this screen.
                if (asp_url.isEmpty()) {
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Information")
                            .setContentText("Cette fonction sera bientôt disponible.")
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    getActivity().onBackPressed();
                                }
                            })
                            .show();
                } else {
                    // The base URL is used as a prefix with no separator added, so it must already
                    // end with "?" or "&". The user fields are encoded, "@" aside, so "&" or "+"
                    // stay part of their value; spaces left in the base URL are encoded below.
                    String url = asp_url + "nom=" + Uri.encode(user.getName(), "@");
                    url += "&prenom=" + Uri.encode(user.getFirstname(), "@");
                    url += "&email=" + Uri.encode(user.getEmail(), "@");
                    url += "&tel=" + Uri.encode(user.getPhoneNum(), "@");
                    url += "&type=1";
                    url = url.replaceAll(" ", "%20");

                    // The URL goes to whichever app handles ACTION_VIEW for it. If none does,
                    // startActivity throws ActivityNotFoundException, and no event is recorded
                    // because the event is created afterwards.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    // The event is recorded as soon as the page is opened, whatever the user does
                    // there. The callback stores the created object locally, and a JSONException
                    // from that save is rethrown unchecked rather than swallowed.
                    final SaveEvent event = new SaveEvent(mContext);
                    SaveEvent.EventCallback objectListener = new SaveEvent.EventCallback() {
                        public void onEventCreated(JSONObject object) {
                            try {
                                event.saveEventLocal(object);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };
                    event.creatEventNew(lastLocation, "medical",
                            "Demande de rdv médical via plateforme",
                            "Initialisé", objectListener);

                }
            }
        });

        buttonMedicalCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from the ASP snapshot. The event below is created right after
                // handing it to CallPhone, without knowing whether the call went through.
                CallPhone.makeCall(asp.getUrgence1(), mContext);

                final SaveEvent event = new SaveEvent(mContext);
                SaveEvent.EventCallback objectListener = new SaveEvent.EventCallback() {
                    public void onEventCreated(JSONObject object) {
                        try {
                            event.saveEventLocal(object);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
                event.creatEventNew(lastLocation, "medical",
                        "Demande de rdv médical par appel",
                        "Appel initialisé", objectListener);
            }
        });

        buttonMedicalsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current coordinates are passed on under the keys this screen reads, so
                // SmsRdvFragment receives the same position, including 0.0, 0.0 when none was
                // given.
                SmsRdvFragment smsRdvFragment = new SmsRdvFragment();
                Bundle args = new Bundle();
                args.putDouble(ARG_LAT, lastLocation.getLatitude());
                args.putDouble(ARG_LON, lastLocation.getLongitude());

                smsRdvFragment.setArguments(args);

                // The new screen replaces this one in R.id.frame, and the transaction goes on the
                // back stack, so Back returns here.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, smsRdvFragment, "SmsRdvFragment");
                transaction.setReorderingAllowed(true);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception, such as the null activity of a detached fragment, is printed
                // rather than allowed to crash the app.
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the click handlers, which hand it to SaveEvent and CallPhone.
        mContext = context;
    }

    /**
     * Places the call directly with ACTION_CALL. It returns without doing anything when the first
     * emergency number is null or empty, or when CALL_PHONE has not been granted. No permission is
     * requested here, and the lint suppression relies on that check.
     */
    @SuppressLint("MissingPermission")
    public void makeCallWithPermis() throws InterruptedException, JSONException {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        if (asp.getUrgence1() == null || asp.getUrgence1().isEmpty()) {
            return;
        }
        callIntent.setData(Uri.parse("tel:" + asp.getUrgence1()));
        if (ActivityCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        getContext().startActivity(callIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected " + item.toString());
        //check for selected icon
        if (item.getItemId() == android.R.id.home) {
            // android.R.id.home is the up arrow enabled in onCreateView. The item is still passed
            // to the superclass, whose result is returned.
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
