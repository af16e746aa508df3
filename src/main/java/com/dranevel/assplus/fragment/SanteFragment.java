/*
 * Edits the user's health data: blood group, weight and height come from spinners, while BMI and
 * pathology are typed in. onCreate reads the stored user once. onCreateView fills the lists,
 * preselects values from that user and computes a BMI when none is stored. On send, the form is
 * checked for emptiness and for changes, then the session is checked; an expired session is
 * renewed with the stored credentials before saveInfosData posts the update. Only an "OK" reply
 * updates the local record, after which a dialog leads on to HealthFragment.
 */
package com.dranevel.assplus.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SanteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SanteFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "SanteFragment";
    /**
     * Index 0 is the empty entry for an unknown group, and the other eight entries are the ABO
     * groups with their Rh sign.
     */
    String[] itemsGroupe = new String[]{"", "O+", "O-", "A+", "A-", "B+",
            "B-", "AB+", "AB-"};
    /**
     * These lists are fields and are emptied and refilled in onCreateView, so a view created again,
     * such as on return from the back stack, lists each value once.
     */
    List<String> itemsPoids = new ArrayList<String>();
    /**
     * Heights in centimetres, built the same way as the weights.
     */
    List<String> itemsTaille = new ArrayList<String>();
    Spinner dropdowngroupe, dropdownpoids, dropdowntaille;
    Button buttonSanteSend;

    private EditText textInputImc, textInputPathologie;
    private Button buttonSmsSend;

    /**
     * Opened in onCreate. saveInfosData writes the confirmed values through it.
     */
    DatabaseHandler db;
    UserData user = null;
    AspData asp = null;
    /**
     * Recreated for each save in saveInfosData.
     */
    LoadObject loadObject;

    public SanteFragment() {
        // Required empty public constructor
    }


    /**
     * Creates a new instance of this fragment. The parameters are not used.
     *
     * @return A new instance of fragment SanteFragment.
     */
    public static SanteFragment newInstance(String param1, String param2) {
        return new SanteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DatabaseHandler(getActivity());
        // The user is read once here. This value is used both to detect changes and to build the
        // update; with a null user the save is refused.
        user = db.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_sante, container,
                false);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        dropdowngroupe = view.findViewById(R.id.spinnerGroupe);
        dropdownpoids = view.findViewById(R.id.spinnerPoids);
        dropdowntaille = view.findViewById(R.id.spinnerTaille);

        textInputImc = view.findViewById(R.id.textInputImc);
        textInputPathologie = view.findViewById(R.id.textInputPathologie);
        buttonSanteSend = view.findViewById(R.id.buttonSanteSend);

        /* Spinner groupe sanguin */
        final ArrayAdapter adapterGroupe = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, itemsGroupe);
        dropdowngroupe.setAdapter(adapterGroupe);
        // The selection listener only logs. The chosen values are read from the spinners when Send
        // is pressed.
        dropdowngroupe.setOnItemSelectedListener(this);


        /* Spinner poids */
        itemsPoids.clear();
        // Entry 0 is empty, and index i holds 10 + i for i from 1 to 99, so weights run from "11"
        // to "109" kg and position 60 is "70".
        itemsPoids.add("");
        for (int index = 1; index < 100; index++) {
            itemsPoids.add("" + (10 + index));
        }
        final ArrayAdapter adapterPoids = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, itemsPoids);
        dropdownpoids.setAdapter(adapterPoids);
        dropdownpoids.setOnItemSelectedListener(this);

        /* Spinner taille */
        itemsTaille.clear();
        // Likewise, index i holds 90 + i, giving heights from "91" to "209" cm, so position 80 is
        // "170".
        itemsTaille.add("");
        for (int index = 1; index < 120; index++) {
            itemsTaille.add("" + (90 + index));
        }
        final ArrayAdapter adapterTaille = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, itemsTaille);
        dropdowntaille.setAdapter(adapterTaille);
        dropdowntaille.setOnItemSelectedListener(this);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // With no stored user, each spinner keeps its first, empty entry and both text fields stay
        // empty.
        if (user != null) {
            if (user.gethlfGroupe() != null) {
                // getPosition returns -1 for a value that is not in the list, such as weight "10"
                // or "250". The spinner's first layout puts -1 back on index 0, the empty entry it
                // shows, so that one is then selected and saved.
                int spinnerPosition = adapterGroupe.getPosition(user.gethlfGroupe());
                dropdowngroupe.setSelection(spinnerPosition);
            } else {
                // Without a stored group, the empty entry is chosen.
                dropdowngroupe.setSelection(0);
            }

            if (user.gethlfPoids() != null) {
                // getPosition matches the exact string, so a stored value written differently,
                // such as "70.5" or "070", finds nothing.
                int spinnerPosition = adapterPoids.getPosition(user.gethlfPoids());
                dropdownpoids.setSelection(spinnerPosition);
            } else {
                // No stored weight gives position 60, which is 70 kg.
                dropdownpoids.setSelection(60);
            }

            if (user.gethlfTaille() != null) {
                int spinnerPosition = adapterTaille.getPosition(user.gethlfTaille());
                dropdowntaille.setSelection(spinnerPosition);
            } else {
                // No stored height gives position 80, which is 170 cm.
                dropdowntaille.setSelection(80);
            }

            // The pathology text is filled only when something is stored.
            if (user.gethlfAllergie() != null && !user.gethlfAllergie().isEmpty())
                textInputPathologie.setText(user.gethlfAllergie());

            // A stored BMI takes priority. Otherwise the BMI is derived from the stored weight and
            // height, and that value is only shown until Send saves it.
            if (user.gethlfIMC() != null && !user.gethlfIMC().isEmpty()) {
                textInputImc.setText(user.gethlfIMC());
            } else if (user.gethlfPoids() != null && !user.gethlfPoids().isEmpty()
                    && user.gethlfTaille() != null && !user.gethlfTaille().isEmpty()) {
                // IMC computed from weight (kg) and height (cm)
                double poids = Double.valueOf(user.gethlfPoids());
                // Height goes from centimetres to metres. For example, 70 kg and 175 cm give 70 /
                // (1.75 × 1.75) = 22.857..., shown as "22.9". Double.valueOf throws
                // NumberFormatException on a non-numeric stored value.
                double taille = Double.valueOf(user.gethlfTaille()) / 100;

                // String.format uses the default locale, so with a French locale the separator is
                // a comma, as in "22,9". That text is what Send later reads back and saves.
                textInputImc.setText(String.format("%.1f", poids / (taille * taille)));
            }
        }

        buttonSanteSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each spinner holds items, so getSelectedItem is not null here, and the empty
                // entries read as "".
                String groupe = dropdowngroupe.getSelectedItem().toString();
                String imc = textInputImc.getText().toString();
                String poids = dropdownpoids.getSelectedItem().toString();
                String taille = dropdowntaille.getSelectedItem().toString();
                String pathologie = textInputPathologie.getText().toString();

                // Only a form with all five values empty is refused. Any single filled value lets
                // the save go on.
                if (groupe.isEmpty() && imc.isEmpty() && poids.isEmpty() &&
                        taille.isEmpty() && pathologie.isEmpty()) {
                    Toast toast = Toast.makeText(getContext(), "Infos santé vide",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (user == null) {
                    // With no user stored on the phone there is no account to send the data for.
                    Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG).show();
                } else {
                    // equalsIgnoreCase returns false for a null argument, so a field that is null
                    // in the stored user counts as changed even when the form shows "" for it.
                    // Matching ignores case, so changing only the case of the pathology text is
                    // not saved.
                    if (groupe.equalsIgnoreCase(user.gethlfGroupe()) &&
                            imc.equalsIgnoreCase(user.gethlfIMC()) &&
                            poids.equalsIgnoreCase(user.gethlfPoids()) &&
                            taille.equalsIgnoreCase(user.gethlfTaille()) &&
                            pathologie.equalsIgnoreCase(user.gethlfAllergie())) {
                        Toast.makeText(getContext(), "Aucune modification.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The session is checked before the update is sent. Both branches below
                        // end in saveInfosData with the values captured at the click.
                        Connected.checkSession(getActivity(), new VolleyListener() {
                            @Override
                            public void onSuccess(String result) {
                                // A screen left before a reply of the save goes on no further.
                                if (getContext() == null) return;
                                // An HTML page means the session expired: log in again first
                                if (result.contains("DOCTYPE html")) {
                                    // The stored credentials are sent again to log in. The update
                                    // is sent only after a reply without an error.
                                    LoggedInUser loggedInUser = PreferenceHelper.getInstance(
                                            getContext()).getLoggedUser();
                                    Connected.userLogin(getActivity(),
                                            loggedInUser.getAccount(), loggedInUser.getUserId(),
                                            loggedInUser.getPassword(), loggedInUser.getDeviceId(),
                                            new VolleyListener() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    if (getContext() == null) return;
                                                    try {
                                                        JSONObject jsonData = new JSONObject(result);
                                                        // optString gives "" when "Error" is absent, so a
                                                        // reply with no Error key, or with an empty one,
                                                        // counts as success.
                                                        if (jsonData.optString("Error").equals("")) {
                                                            saveInfosData(groupe, imc, poids,
                                                                    taille, pathologie);
                                                        } else {
                                                            // The server's error text is shown twice, first as a
                                                            // toast and then in an error dialog, and nothing is
                                                            // saved.
                                                            Toast.makeText(getContext(),
                                                                    jsonData.getString("Error"),
                                                                    Toast.LENGTH_SHORT).show();
                                                            SweetAlertDialog pDialog = new SweetAlertDialog(
                                                                    getContext(),
                                                                    SweetAlertDialog.ERROR_TYPE);
                                                            pDialog.setTitleText("Oops...")
                                                                    .setContentText(jsonData.optString("Error"))
                                                                    .show();
                                                        }
                                                    } catch (JSONException e) {
                                                        // A reply that is not valid JSON ends here with a
                                                        // generic failure message and no save.
                                                        e.printStackTrace();
                                                        Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                } else {
                                    // Any reply that is not an HTML page is taken as a live
                                    // session.
                                    Toast.makeText(getContext(),
                                            "Connexion réussie.",
                                            Toast.LENGTH_LONG).show();
                                    saveInfosData(groupe, imc, poids,
                                            taille, pathologie);
                                }
                            }
                        });
                    }
                }
            }
        });

        return view;
    }

    /**
     * Sends the five health values for the stored user's account, with the command names in
     * page_cmd and cmd. The values are the ones captured at the click; the views are not read
     * again.
     */
    private void saveInfosData(String groupe, String imc, String poids,
                               String taille, String pathologie) {
        loadObject = new LoadObject(getContext());

        HashMap<String, String> params = new HashMap<>();
        params.put("page_cmd", "fn_objects");
        params.put("cmd", "update_user_infos_sante");
        // The account is turned into text by concatenating it with an empty string.
        params.put("accountId", "" + user.getAccount());
        params.put("name", user.getName());
        params.put("sanguin", groupe);
        params.put("imc", imc);
        params.put("poids", poids);
        params.put("taille", taille);
        params.put("allerg", pathologie);

        loadObject.updateObjectData(params, new VolleyCallBack() {
            @Override
            public void onSuccess(Object result) {
                // The reply may come back as a quoted JSON string, so the quotes are removed
                // before comparing; for example, "OK" wrapped in quotes becomes OK. Any other
                // text, including an empty reply, is a failure.
                String resultValue = result.toString();
                resultValue = resultValue.replace("\"", "");
                Log.i(TAG, "Maj: " + resultValue);
                if (resultValue.equalsIgnoreCase("OK")) {
                    // The local record is changed only after the server confirms. Once written,
                    // the handler is closed, so a second save on the same screen uses a closed
                    // handler. A screen left before the reply shows nothing.
                    user.sethlfGroupe(groupe);
                    user.sethlfIMC(imc);
                    user.sethlfPoids(poids);
                    user.sethlfTaille(taille);
                    user.sethlfAllergie(pathologie);
                    db.updateUser(user);
                    db.close();
                    if (getContext() == null) return;
                    SweetAlertDialog pDialog = new SweetAlertDialog(getContext(),
                            SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setTitleText("Succès")
                            .setContentText("Vos données ont été mise à jour.")
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // HealthFragment replaces this form in R.id.frame, and the
                                    // transaction goes on the back stack, so Back returns to this
                                    // form.
                                    HealthFragment fragment = new HealthFragment();
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.frame, fragment, "HealthFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            })
                            .show();

                } else if (getContext() != null) {
                    Toast toast = Toast.makeText(getContext(),
                            "Problème de mise à jour.",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                    toast.show();
                    SweetAlertDialog pDialog = new SweetAlertDialog(getContext(),
                            SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Anomalie")
                            .setContentText("Problème de communication avec le serveur.")
                            .show();
                }
            }

            // A network or server error leaves the local record untouched.
            @Override
            public void onError(String error) {
                if (getContext() == null) return;
                SweetAlertDialog pDialog = new SweetAlertDialog(getContext(),
                        SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText("Anomalie")
                        .setContentText("Problème de communication avec le serveur.")
                        .show();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Only positions 0 and 1 are logged, whichever spinner fired, and nothing else changes.
        if (position == 0) {
            Log.i(TAG, "onItemSelected: " + position);

        } else if (position == 1) {
            Log.i(TAG, "onItemSelected: " + position);
        }
    }

    /**
     * Required by OnItemSelectedListener. Nothing needs to happen when a selection clears.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
