/*
 * Shows the locally stored user's health data (blood group, weight, height, IMC, age and
 * allergies) and lets two blocks of it be edited in place. onCreateView reads the user from
 * DatabaseHandler, fills the read-only views and wires the edit icons. editBlocInfo and
 * editBlocAllergie switch a block to its inputs and install a save listener. That listener checks
 * the server session through Connected, logs in again with the stored credentials when the reply
 * is an HTML page, and then calls saveInfosData or saveHealthData. Those post to the server
 * through LoadObject and, on an "OK" reply, update the views, the shared user object and the local
 * database. A separate button opens SanteFragment, but only while a network connection is
 * reported.
 */
package com.dranevel.assplus.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.fragment.ProfileFragment;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.SendData;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthFragment extends Fragment {
    /**
     * Only ever cleared in onDetach here; onButtonPressed forwards to it when it is set.
     */
    private OnFragmentInteractionListener mListener;
    FrameLayout flayout;
    FrameLayout flayouthealf;

    ConstraintLayout layoutInfoPerso;
    ConstraintLayout layoutEditInfoPerso;
    ConstraintLayout layoutAllergie;

    View rootView;
    View dialogView;

    private static final String TAG = "HealthFragment";

    TextView viewGroup;
    TextView viewPoids;
    TextView viewTaille;
    TextView viewIMC;
    ImageView editInfo;
    ImageView saveInfo;

    EditText addGroup;
    EditText addPoids;
    EditText addTaille;
    EditText addIMC;

    TextView viewAllergie;
    EditText addAllergie;
    ImageView editAllergie;
    ImageView saveAllergie;

    /**
     * Line limit for the multi-line allergy input; the four info inputs use MAX_INPUT_ONE_LINES
     * instead.
     */
    private int MAX_INPUT_LINES_COMMENTS = 15;
    private int MAX_INPUT_ONE_LINES = 1;
    /**
     * State shared by every method: loaded in onCreateView, read by the edit methods and the save
     * listeners, and changed by the save callbacks before it is written back to db.
     */
    UserData user = null;
    SendData sendData = new SendData();

    DatabaseHandler db;
    Button buttonSanteEdit;
    /**
     * Replaced by a new LoadObject on each save call.
     */
    LoadObject loadObject;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Calendar cal;

    public HealthFragment() {
        // Required empty public constructor
        cal = Calendar.getInstance();
    }

    public static HealthFragment newInstance() {
        return new HealthFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built once per fragment creation, read in onCreateView, and closed in
        // both onPause and onDetach.
        db = new DatabaseHandler(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_health, container, false);
        // The user may be null when no row is stored locally. In that case every field keeps the
        // text from the layout, and the blocks offer no edit.
        user = db.getUser();
        // Kept for the edit button, which hides the action bar's up arrow before opening
        // SanteFragment.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        flayout = rootView.findViewById(R.id.framlayout_card_user_name);
        flayouthealf = rootView.findViewById(R.id.framlayout_health);

        layoutInfoPerso = rootView.findViewById(R.id.view_layout_info_perso);
        layoutEditInfoPerso = rootView.findViewById(R.id.edit_layout_info_perso);
        layoutAllergie = rootView.findViewById(R.id.view_layout_patho);

        viewGroup = rootView.findViewById(R.id.info_perso_groupe);
        viewPoids = rootView.findViewById(R.id.info_perso_poids);
        viewTaille = rootView.findViewById(R.id.info_perso_taille);
        viewIMC = rootView.findViewById(R.id.info_perso_IMC);
        editInfo = rootView.findViewById(R.id.actioneditinfo);
        saveInfo = rootView.findViewById(R.id.actionsaveinfo);

        addGroup = rootView.findViewById(R.id.edit_perso_groupe);
        addPoids = rootView.findViewById(R.id.edit_perso_poids);
        addTaille = rootView.findViewById(R.id.edit_perso_taille);
        addIMC = rootView.findViewById(R.id.edit_perso_IMC);

        viewAllergie = rootView.findViewById(R.id.info_patho_divers);
        addAllergie = rootView.findViewById(R.id.edit_patho_divers);
        editAllergie = rootView.findViewById(R.id.actioneditallergie);
        saveAllergie = rootView.findViewById(R.id.actionsaveallergie);

        buttonSanteEdit = rootView.findViewById(R.id.buttonSanteEdit);

        //Edit Init
        saveInfo.setVisibility(View.INVISIBLE);
        saveAllergie.setVisibility(View.INVISIBLE);
        addAllergie.setVisibility(View.INVISIBLE);

        layoutEditInfoPerso.setVisibility(View.INVISIBLE);
        editInfo.setOnClickListener(v -> editBlocInfo());
        editAllergie.setOnClickListener(v -> editBlocAllergie());

        String birthday = "";

        if (user != null) {
            Log.i(TAG, "viewTaille: " + user.gethlfTaille() + " IMC:" + user.gethlfIMC());

            // Group, weight and height replace the layout text whenever they are non-null, even
            // when empty; IMC below also needs a non-empty value.
            if (user.gethlfGroupe() != null) {
                viewGroup.setText(user.gethlfGroupe());
            }
            if (user.gethlfPoids() != null) {
                viewPoids.setText(user.gethlfPoids());
            }
            if (user.gethlfTaille() != null) {
                viewTaille.setText(user.gethlfTaille());
            }
            if (user.gethlfIMC() != null && !user.gethlfIMC().isEmpty()) {
                viewIMC.setText(user.gethlfIMC());
            } else if (user.gethlfPoids() != null && user.gethlfTaille() != null
                    && !user.gethlfPoids().isEmpty() && !user.gethlfTaille().isEmpty()) {
                // Weight is divided by the square of height/100: a weight of 70 and a height of
                // 175 give 70 / (1.75 × 1.75) ≈ 22.857, shown as 22.9 with one decimal in the
                // default locale's format.
                double poidMetrique = Double.valueOf(user.gethlfPoids());
                double taille = Double.valueOf(user.gethlfTaille()) / 100;
                double IMC = poidMetrique / (taille * taille);
                viewIMC.setText(String.format("%.1f", IMC));
                // The computed value is kept only in the in-memory user, not the database, so a
                // later editBlocInfo finds it and pre-fills the IMC input with it.
                user.sethlfIMC(String.format("%.1f", IMC));
            }
            birthday = user.getBirthday();
            // An empty birthday, or any containing "Non", is treated as having no date, and the
            // age field keeps its layout text.
            if (birthday != null && !birthday.isEmpty() && birthday.indexOf("Non") < 0) {
                // The year is read from index 6 onward, which assumes the "dd/MM/yyyy" form.
                int age = Integer.parseInt(birthday.substring(6, birthday.length()));

                Calendar calendar = Calendar.getInstance();
                // The age is the current year minus the birth year, less one before this year's
                // birthday (day and month of "dd/MM/yyyy"): a 15/04/1990 birth date reads as 33 on
                // 14/04/2024 and as 34 from the next day.
                age = calendar.get(Calendar.YEAR) - age;
                // Both sides are month*100+day numbers: 14 April gives 4*100+14 = 414, and a birth
                // date of 15/04 gives "04"+"15" parsed as 415, so 414 < 415 takes one year off.
                if ((calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH)
                        < Integer.parseInt(birthday.substring(3, 5) + birthday.substring(0, 2))) age--;
                ((TextView) rootView.findViewById(R.id.info_perso_age)).setText("" + age);
            }
            if (user.gethlfAllergie() != null) {
                viewAllergie.setGravity(2);
                viewAllergie.setText(ProfileFragment.formatMsgsReverse(user.gethlfAllergie()));
            }
        } else {
            // With no user stored there is nothing to edit, nor an account to save it for.
            editInfo.setVisibility(View.INVISIBLE);
            editAllergie.setVisibility(View.INVISIBLE);
        }

        // Tapping always shows a toast first; only when Connected reports a connection is
        // SanteFragment swapped into R.id.frame.
        buttonSanteEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(getContext(), "Modification info santé", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();

                if (Connected.isConnected(getContext())) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    SanteFragment santeFragment = new SanteFragment();
                    FragmentTransaction transetion = getActivity().getSupportFragmentManager().beginTransaction();
                    transetion.replace(R.id.frame, santeFragment, "SanteFragment");
                    // The back stack entry lets the back button return to this fragment.
                    transetion.addToBackStack(null);
                    transetion.commit();
                } else {
                    Toast toastf = Toast.makeText(getContext(), "Modification non permise, aucune connexion internet.", Toast.LENGTH_SHORT);
                    toastf.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toastf.show();
                }
            }
        });
        return rootView;
    }

    /**
     * Switches the info block to its inputs, sets their keyboards, pre-fills them from user and
     * installs a new save listener. It is reached only from editInfo, which is hidden when no user
     * is stored, so user is non-null here.
     */
    private void editBlocInfo() {
        layoutInfoPerso.setVisibility(View.INVISIBLE);
        layoutEditInfoPerso.setVisibility(View.VISIBLE);
        saveInfo.setVisibility(View.VISIBLE);
        addPoids.setVisibility(View.VISIBLE);

        addGroup.setHorizontallyScrolling(false);
        addPoids.setHorizontallyScrolling(false);
        addTaille.setHorizontallyScrolling(false);
        addIMC.setHorizontallyScrolling(false);

        addGroup.setMaxLines(MAX_INPUT_ONE_LINES);
        addPoids.setMaxLines(MAX_INPUT_ONE_LINES);
        addTaille.setMaxLines(MAX_INPUT_ONE_LINES);
        addIMC.setMaxLines(MAX_INPUT_ONE_LINES);

        addGroup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The number class gives a digits-only keyboard for weight and height, whereas group and
        // IMC get a free text keyboard.
        addPoids.setInputType(InputType.TYPE_CLASS_NUMBER);
        addTaille.setInputType(InputType.TYPE_CLASS_NUMBER);
        addIMC.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Inputs are filled only from non-empty values; otherwise they keep whatever text they
        // already had.
        if (user.gethlfGroupe() != null && !user.gethlfGroupe().isEmpty()) {
            addGroup.setText(user.gethlfGroupe());
        }

        if (user.gethlfIMC() != null && !user.gethlfIMC().isEmpty()) {
            addIMC.setText(user.gethlfIMC());
        } else if (user.gethlfPoids() != null && user.gethlfTaille() != null
                && !user.gethlfPoids().isEmpty() && !user.gethlfTaille().isEmpty()) {
            // With no stored IMC it is computed, as in onCreateView, only from a weight and a
            // height.
            double poidMetrique = Double.valueOf(user.gethlfPoids());
            double taille = Double.valueOf(user.gethlfTaille()) / 100;
            double IMC = poidMetrique / (taille * taille);
            viewIMC.setText(String.format("%.1f", IMC));
            user.sethlfIMC(String.format("%.1f", IMC));
        }
        if (user.gethlfPoids() != null && !user.gethlfPoids().isEmpty()) {
            addPoids.setText(user.gethlfPoids());
        }
        if (user.gethlfTaille() != null && !user.gethlfTaille().isEmpty()) {
            addTaille.setText(user.gethlfTaille());
        }

        saveInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The read layout comes back before any network call, so the block leaves edit
                // mode whatever the save's outcome.
                layoutInfoPerso.setVisibility(View.VISIBLE);
                layoutEditInfoPerso.setVisibility(View.INVISIBLE);
                final String groupAdd = addGroup.getText().toString();
                final String IMCAdd = addIMC.getText().toString();
                final String poidAdd = addPoids.getText().toString();
                final String tailleAdd = addTaille.getText().toString();
                // When all four inputs are empty, a toast is shown and nothing is sent.
                if (groupAdd.isEmpty() && IMCAdd.isEmpty() && poidAdd.isEmpty() && tailleAdd.isEmpty()) {
                    Toast toast = Toast.makeText(getContext(), "Infos santé vide", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {
                    // A save is started when any field differs ignoring case; a null stored field
                    // never equals the text, so it counts as changed. When all four match, nothing
                    // happens and no message is shown.
                    if (!groupAdd.equalsIgnoreCase(user.gethlfGroupe()) || !IMCAdd.equalsIgnoreCase(user.gethlfIMC()) || !poidAdd.equalsIgnoreCase(user.gethlfPoids()) || !tailleAdd.equalsIgnoreCase(user.gethlfTaille())) {
                        Connected.checkSession(getActivity(), new VolleyListener() {
                            @Override
                            public void onSuccess(String result) {
                                // A screen left before a reply of the save goes on no further and
                                // shows nothing.
                                if (getContext() == null) return;
                                // A reply holding an HTML page is taken as an expired session, so
                                // the stored account is logged in again before the save.
                                if (result.contains("DOCTYPE html")) {
                                    LoggedInUser currentUser = PreferenceHelper.getInstance(getContext()).getLoggedUser();
                                    Connected.userLogin(getActivity(), currentUser.getAccount(), currentUser.getUserId(), currentUser.getPassword(), currentUser.getDeviceId(), new VolleyListener() {
                                        @Override
                                        public void onSuccess(String resultLogin) {
                                            if (getContext() == null) return;
                                            JSONObject jsonObj = null;
                                            try {
                                                jsonObj = new JSONObject(resultLogin);
                                                // optString yields "" when the key is absent, so any
                                                // login reply without an "Error" entry goes on to
                                                // the save.
                                                if (jsonObj.optString("Error").equals("")) {
                                                    saveInfosData(groupAdd, IMCAdd, poidAdd, tailleAdd);
                                                } else {
                                                    // A login error is shown twice: once as a toast and
                                                    // once as an error dialog.
                                                    Toast.makeText(getContext(), jsonObj.getString("Error"), Toast.LENGTH_SHORT).show();
                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                            .setTitleText("Oops...")
                                                            .setContentText(jsonObj.optString("Error"))
                                                            .show();
                                                }
                                            } catch (JSONException e) {
                                                // A login reply that is not JSON drops the save,
                                                // which the user is told.
                                                e.printStackTrace();
                                                Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    // A session that is still valid saves at once, without logging
                                    // in again.
                                    Toast.makeText(getContext(), "Connexion réussie.", Toast.LENGTH_LONG).show();
                                    saveInfosData(groupAdd, IMCAdd, poidAdd, tailleAdd);
                                }

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Posts the four info values under the command update_user_infos_sante. The values are passed
     * in as captured at tap time, so later edits to the inputs do not change what is sent or
     * shown.
     */
    private void saveInfosData(final String groupAdd, final String IMCAdd, final String poidAdd, final String tailleAdd) {

        loadObject = new LoadObject(getContext());
        HashMap<String, String> postDataParams = new HashMap<String, String>();

        postDataParams.put("page_cmd", "fn_objects");
        postDataParams.put("cmd", "update_user_infos_sante");
        // Appending "" turns the account value into the string the map needs.
        postDataParams.put("accountId", user.getAccount() + "");
        postDataParams.put("name", user.getName());
        postDataParams.put("sanguin", groupAdd);
        postDataParams.put("imc", IMCAdd);
        postDataParams.put("poids", poidAdd);
        postDataParams.put("taille", tailleAdd);
        // This command always sends an empty allergy field; the allergy block is saved separately
        // by saveHealthData.
        postDataParams.put("allerg", "");

        loadObject.updateObjectData(postDataParams, new VolleyCallBack() {

            @Override
            public void onSuccess(Object result) {
                // Double quotes are stripped so that a reply of "OK" written as a JSON string
                // still matches the check below.
                String resultat = result.toString().replace("\"", "");
                Log.i(TAG, "Maj: " + resultat);

                // Only an "OK" reply, ignoring case, updates anything; any other reply leaves the
                // views, user and database unchanged.
                if (resultat.equalsIgnoreCase("OK")) {
                    ((TextView) rootView.findViewById(R.id.info_perso_groupe)).setText(groupAdd);
                    ((TextView) rootView.findViewById(R.id.info_perso_IMC)).setText(IMCAdd);
                    ((TextView) rootView.findViewById(R.id.info_perso_poids)).setText(poidAdd);
                    ((TextView) rootView.findViewById(R.id.info_perso_taille)).setText(tailleAdd);

                    user.sethlfGroupe(groupAdd);
                    user.sethlfIMC(IMCAdd);
                    user.sethlfPoids(poidAdd);
                    user.sethlfTaille(tailleAdd);
                    // The stored rows are all deleted and the updated user is added back, so the
                    // database afterwards holds just this user.
                    db.deleteAllUser();
                    db.addUser(user);
                    // The views and the database are updated even when the fragment is detached;
                    // only the toast needs a context.
                    if (getContext() != null) Toast.makeText(getContext(), "Données mise à jour.", Toast.LENGTH_SHORT).show();
                } else if (getContext() != null) {
                    Toast toast = Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onError(String result) {
                // An error reply after the fragment has left its activity is dropped without a
                // message.
                if (getContext() == null) return;
                Toast toast = Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Swaps the allergy text for a scrolling input of up to 15 lines and installs its save
     * listener. Like editBlocInfo, it is reachable only when user is non-null.
     */
    private void editBlocAllergie() {
        addAllergie.setVisibility(View.VISIBLE);
        viewAllergie.setVisibility(View.INVISIBLE);
        editAllergie.setVisibility(View.INVISIBLE);

        saveAllergie.setVisibility(View.VISIBLE);
        addAllergie.setHorizontallyScrolling(false);
        addAllergie.setVerticalScrollBarEnabled(true);
        addAllergie.setMaxLines(MAX_INPUT_LINES_COMMENTS);

        if (user.gethlfAllergie() != null && !user.gethlfAllergie().isEmpty()) {
            // The stored text is passed through formatMsgsReverse for editing, and the edited text
            // goes through formatMsgs before it is compared or sent.
            addAllergie.setText(ProfileFragment.formatMsgsReverse(user.gethlfAllergie()));
        }

        saveAllergie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The read view is restored before the save is attempted, whatever the result.
                viewAllergie.setVisibility(View.VISIBLE);
                addAllergie.setVisibility(View.INVISIBLE);
                editAllergie.setVisibility(View.VISIBLE);

                saveAllergie.setVisibility(View.INVISIBLE);

                final String finalAllerg = ProfileFragment.formatMsgs(addAllergie.getText().toString());
                // Text that is empty after formatMsgs is not sent; only a toast is shown.
                if (!finalAllerg.isEmpty()) {
                    // Text equal to the stored allergies, ignoring case, sends nothing and shows
                    // no message.
                    if (!finalAllerg.equalsIgnoreCase(user.gethlfAllergie())) {
                        Connected.checkSession(getActivity(), new VolleyListener() {
                            @Override
                            public void onSuccess(String result) {
                                if (getContext() == null) return;
                                if (result.contains("DOCTYPE html")) {
                                    // Only this flow announces the re-login with its own toast
                                    // before calling userLogin.
                                    Toast.makeText(getContext(), "re-connexion.", Toast.LENGTH_LONG).show();
                                    LoggedInUser currentUser = PreferenceHelper.getInstance(getContext()).getLoggedUser();
                                    Connected.userLogin(getActivity(), currentUser.getAccount(), currentUser.getUserId(), currentUser.getPassword(), currentUser.getDeviceId(), new VolleyListener() {
                                        @Override
                                        public void onSuccess(String result) {
                                            if (getContext() == null) return;
                                            JSONObject jsonObj = null;
                                            try {
                                                jsonObj = new JSONObject(result);

                                                if (jsonObj.optString("Error").equals("")) {
                                                    saveHealthData(finalAllerg);
                                                } else {
                                                    Toast.makeText(getContext(), jsonObj.getString("Error"), Toast.LENGTH_SHORT).show();
                                                    new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                            .setTitleText("Oops...")
                                                            .setContentText(jsonObj.optString("Error"))
                                                            .show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(getContext(), "Connexion réussie.", Toast.LENGTH_LONG).show();
                                    saveHealthData(finalAllerg);
                                }
                            }
                        });
                    }
                } else {
                    Toast toast = Toast.makeText(getContext(), "Allergies Pathologies Diverses vide", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * Posts the formatted allergy text under update_user_allergie. On "OK" it shows that text back
     * through formatMsgsReverse and stores it in user and db.
     */
    private void saveHealthData(String allerg) {

        loadObject = new LoadObject(getContext());
        HashMap<String, String> postDataParams = new HashMap<String, String>();

        postDataParams.put("page_cmd", "fn_objects");
        postDataParams.put("cmd", "update_user_allergie");
        postDataParams.put("accountId", user.getAccount() + "");
        postDataParams.put("name", user.getName());
        postDataParams.put("allerg", allerg);

        loadObject.updateObjectData(postDataParams, new VolleyCallBack() {

            @Override
            public void onSuccess(Object result) {
                String resultat = result.toString().replace("\"", "");
                Log.i(TAG, "Maj: " + resultat);

                if (resultat.equalsIgnoreCase("OK")) {
                    ((TextView) rootView.findViewById(R.id.info_patho_divers)).setText(ProfileFragment.formatMsgsReverse(allerg));
                    user.sethlfAllergie(allerg);
                    // This save updates the existing row, whereas saveInfosData deletes and
                    // re-adds the user.
                    db.updateUser(user);
                    if (getContext() != null) Toast.makeText(getContext(), "Données mise à jour.", Toast.LENGTH_SHORT).show();
                } else if (getContext() != null) {
                    Toast toast = Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onError(String result) {
                if (getContext() == null) return;
                Toast toast = Toast.makeText(getContext(), "Problème de mise à jour.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The database is closed here as well as on every pause, and every view is then hidden.
        mListener = null;
        db.close();
        hiddenAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause ");
        // Every view is hidden when the fragment pauses to leave the screen. A pause it resumes
        // from, with no new view, keeps them shown.
        if (isRemoving()) hiddenAll();
        // The handler opened in onCreate is closed on every pause, whether or not the fragment is
        // being removed.
        db.close();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Makes the frames, both layouts and every view and input invisible. It uses fields that
     * onCreateView assigns, so it needs that call to have run first.
     */
    public void hiddenAll() {
        flayout.setVisibility(View.INVISIBLE);
        flayouthealf.setVisibility(View.INVISIBLE);

        layoutInfoPerso.setVisibility(View.INVISIBLE);
        layoutEditInfoPerso.setVisibility(View.INVISIBLE);
        layoutAllergie.setVisibility(View.INVISIBLE);

        viewGroup.setVisibility(View.INVISIBLE);
        viewPoids.setVisibility(View.INVISIBLE);
        viewTaille.setVisibility(View.INVISIBLE);
        viewIMC.setVisibility(View.INVISIBLE);
        editInfo.setVisibility(View.INVISIBLE);
        saveInfo.setVisibility(View.INVISIBLE);

        addGroup.setVisibility(View.INVISIBLE);
        addPoids.setVisibility(View.INVISIBLE);
        addTaille.setVisibility(View.INVISIBLE);
        addIMC.setVisibility(View.INVISIBLE);

        viewAllergie.setVisibility(View.INVISIBLE);
        addAllergie.setVisibility(View.INVISIBLE);
        editAllergie.setVisibility(View.INVISIBLE);
        saveAllergie.setVisibility(View.INVISIBLE);
    }
}
