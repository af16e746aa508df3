/*
 * Offers two ways to request a dépanneur. The call button dials getUrgence1() from the stored asp
 * record and records a "depanneur" event locally at the current location. The SMS button replaces
 * the activity's frame with SmsDepanFragment and passes on the same coordinates. The location
 * object is created in onCreate and filled from the arguments each time the view is built. User
 * and asp data are read once per view creation and kept in fields for the click handlers.
 */
package com.dranevel.assplus.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.CallPhone;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

import org.json.JSONException;

public class DepanneurFragment extends Fragment{

    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;
    private Context mContext;
    private static final String TAG = "DepanneurFragment";
    private Button buttonDepanneurCall, buttonDepanneursms;
    private EditText textInputObjetDepan;

    private TextView textDesctiption;
    private static final String ARG_LAT = "latitude";
    private static final String ARG_LON = "longitude";
    private Location lastLocation;

    public DepanneurFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coordinates are filled in onCreateView. Without arguments they stay at 0.0.
        lastLocation = new Location("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_depanneur, container, false);

        // Bundle.getDouble gives 0.0 for a missing key, so a bundle without coordinates also
        // yields 0,0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            lastLocation.setLatitude(bundle.getDouble(ARG_LAT));
            lastLocation.setLongitude(bundle.getDouble(ARG_LON));
        }

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        buttonDepanneurCall = v.findViewById(R.id.buttonDepanneurCall);
        buttonDepanneursms = v.findViewById(R.id.buttonDepanneursms);
        textDesctiption = v.findViewById(R.id.textDesctiption);
        textDesctiption.setText(HtmlCompat.fromHtml(getString(R.string.text_depanneur), HtmlCompat.FROM_HTML_MODE_LEGACY));
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The database is closed right after reading, and the handlers use only the copies held in
        // fields.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        mdb.close();

        buttonDepanneurCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is created right after the call request, without waiting on the
                // outcome of the call.
                CallPhone.makeCall(asp.getUrgence1(), mContext);
                SaveEvent savee = new SaveEvent(mContext);
                // The event is tagged "depanneur" with status "Appel initialisé". A JSONException
                // from the local save is rethrown unchecked.
                savee.creatEventNew(lastLocation,"depanneur","Demande dépanneur par appel","Appel initialisé",  savedata -> {
                    try {
                        savee.saveEventLocal(savedata);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });

            }
        });

        buttonDepanneursms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ouvre le fragment de saisie de sms
                SmsDepanFragment f = new SmsDepanFragment();
                Bundle args = new Bundle();
                // The keys are the same ones this fragment reads, so the next screen receives the
                // location it got.
                args.putDouble(ARG_LAT, lastLocation.getLatitude());
                args.putDouble(ARG_LON, lastLocation.getLongitude());
                f.setArguments(args);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // The tag lets the fragment be found later. addToBackStack means Back returns here
                // instead of leaving the activity.
                transaction.replace(R.id.frame, f, "smsDepanFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for CallPhone and SaveEvent in the call handler.
        mContext = context;
    }
}
