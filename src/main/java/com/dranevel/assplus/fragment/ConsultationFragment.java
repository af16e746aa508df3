/*
 * Shows a teleconsultation description and one connect button. On tap it reads the consultation
 * URL from the stored asp record. If that URL is empty, it warns that the feature is coming soon
 * and goes back. Otherwise it appends the stored user's details as query parameters, opens the
 * result with ACTION_VIEW and records a "medical" event locally at the location taken from the
 * arguments. User and asp data are read once, when the view is built, and kept in fields for the
 * click handler.
 */
package com.dranevel.assplus.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationFragment extends Fragment {
    private static final String ARG_LAT = "latitude";
    private static final String ARG_LON = "longitude";
    private static final String TAG = "ConsultationFragment";
    private Button buttonConnect;
    private TextView textDesctiption;

    UserData user = null;
    DatabaseHandler mdb;
    AspData asp = null;
    private Location lastLocation;
    JSONObject event = new JSONObject();
    Locale locale = new Locale("fr", "FR");
    String pattern = "HH:mm:ss MM-dd-yyyy";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, new Locale("fr", "FR"));
    private Context mContext;
    public ConsultationFragment() {
        // Required empty public constructor
    }

    public static ConsultationFragment newInstance(String param1, String param2) {
        return new ConsultationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The empty string is the provider name. Without arguments the coordinates stay at
            // 0.0, and Bundle.getDouble also gives 0.0 for a missing key, so the saved event then
            // sits at 0,0.
            lastLocation = new Location("");
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                lastLocation.setLatitude(bundle.getDouble(ARG_LAT));
                lastLocation.setLongitude(bundle.getDouble(ARG_LON));
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_consultation, container, false);
        // The toolbar belongs to the host activity, not to this fragment's layout, so the activity
        // must provide R.id.toolbar and a support action bar.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        buttonConnect = v.findViewById(R.id.buttonConnect);
        textDesctiption = v.findViewById(R.id.textDesctiption);
        textDesctiption.setText(HtmlCompat.fromHtml(getString(R.string.text_teleconsultation), HtmlCompat.FROM_HTML_MODE_LEGACY));
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Both records are copied into fields before the database is closed, because the click
        // handler reads them later.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        mdb.close();

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = asp.getURLConsultation();
                // An empty URL means no consultation service is stored: the dialog's OK dismisses
                // it and leaves the screen, so nothing is opened or recorded.
                if(url.isEmpty()){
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
                }
                else{
                    // Parameters are appended straight onto the stored URL, so it must already end
                    // in "?" or "&". A base ending in "?" gives
                    // "…?nom=Dupont&prenom=Marie&email=…&tel=…&type=0".
                    String url2 = url+"nom=";
                    url2 = url2+Uri.encode(user.getName(), "@");
                    url2 = url2+"&prenom=";
                    url2 = url2+Uri.encode(user.getFirstname(), "@");
                    url2 = url2+"&email=";
                    url2 = url2+Uri.encode(user.getEmail(), "@");
                    url2 = url2+"&tel=";
                    // The tel parameter carries getUser(), not a separate phone getter.
                    url2 = url2+Uri.encode(user.getUser(), "@");
                    url2 = url2+"&type=0";
                    // The user fields are encoded, "@" aside: with name "Jean Paul" the query
                    // holds "nom=Jean%20Paul". Spaces left in the base URL are escaped here.
                    url2 = url2.replaceAll(" ", "%20");

                    // The event is recorded only after the browser intent has been started.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                    startActivity(browserIntent);
                    // SaveEvent gets the context kept in onAttach.
                    SaveEvent savee = new SaveEvent(mContext);
                    // The event is tagged "medical" with status "Initialisé". The callback stores
                    // the created data locally, and a JSONException is rethrown unchecked rather
                    // than dropped.
                    savee.creatEventNew(lastLocation,"medical","Demande de rdv médical téléconsultation","Initialisé", savedata -> {
                        try {
                            savee.saveEventLocal(savedata);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return v;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for SaveEvent in the click handler.
        mContext = context;
    }
}
