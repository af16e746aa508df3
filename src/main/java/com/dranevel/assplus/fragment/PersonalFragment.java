package com.dranevel.assplus.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.fragment.ProfileFragment;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen opened by the profile's "editer les informations perso" button. It edits the name and the
 * first name, which ProfileFragment shows but cannot edit, and sends them with update_user_infos as
 * ProfileFragment.saveBlocContact does. The local user is updated only after the server replies
 * "OK", then a new ProfileFragment shows the saved values.
 */
public class PersonalFragment extends Fragment {
    private static final String TAG = "PersonalFragment";

    DatabaseHandler db;
    UserData user = null;
    View rootView;
    EditText addName;
    EditText addFirstName;
    Button buttonPersonalSave;

    LoadObject loadObject;

    public PersonalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DatabaseHandler(getActivity());
        // The user is read once here. It is used both to detect changes and to build the update.
        user = db.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_personal, container, false);

        addName = rootView.findViewById(R.id.personal_name);
        addFirstName = rootView.findViewById(R.id.personal_firstname);
        buttonPersonalSave = rootView.findViewById(R.id.buttonPersonalSave);

        // This is needed for onOptionsItemSelected to receive the Up button.
        setHasOptionsMenu(true);
        // The host must be an AppCompatActivity with a support action bar; otherwise the cast or
        // getSupportActionBar fails.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (user != null) {
            // The stored values may hold the xml entities of formatMsgs; they are shown decoded.
            addName.setText(ProfileFragment.formatMsgsReverse(user.getName()));
            addFirstName.setText(ProfileFragment.formatMsgsReverse(user.getFirstname()));
        }

        /**
         * save modification nom prenom
         */
        buttonPersonalSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This Toast shows before the session check, so the user sees the press while the
                // request runs.
                Toast friendlyAlert = Toast.makeText(getContext(), "Modification informations personnelles", Toast.LENGTH_SHORT);
                friendlyAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                friendlyAlert.show();
                /**chek session before go */
                Connected.checkSession(getActivity(), new VolleyListener() {
                    @Override
                    public void onSuccess(String result) {
                        // An HTML page in the response is taken to mean the session has expired.
                        // The stored credentials are then used to log in again before saving.
                        if (result.contains("DOCTYPE html")) {
                            Toast.makeText(getContext(), "re-connexion.", Toast.LENGTH_LONG).show();
                            // The login reuses the credentials kept by PreferenceHelper, so no
                            // input is asked of the user.
                            LoggedInUser loggedInUser = PreferenceHelper.getInstance(getContext()).getLoggedUser();
                            Connected.userLogin(getActivity(), loggedInUser.getAccount(), loggedInUser.getUserId(), loggedInUser.getPassword(), loggedInUser.getDeviceId(), new VolleyListener() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject re = new JSONObject(result);
                                        // An empty or missing "Error" field means the login
                                        // succeeded.
                                        if (re.optString("Error").equals("")) {
                                            savePersonalData();
                                        } else {
                                            Toast.makeText(getContext(), re.getString("Error"), Toast.LENGTH_SHORT).show();
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Oops...")
                                                    .setContentText(re.optString("Error"))
                                                    .show();
                                        }
                                    } catch (JSONException e) {
                                        // A login reply that is not JSON is only logged. Nothing
                                        // is saved, and the user sees no message.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getContext(), "Connexion réussie.", Toast.LENGTH_LONG).show();
                            savePersonalData();
                        }
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * sauvgarder la modification du nom et du prenom
     */
    private void savePersonalData() {

        // A LoadObject is created for each save, bound to the current context.
        loadObject = new LoadObject(getContext());

        // Sent and stored with the xml entities of formatMsgs, as the allergies are.
        final String name = ProfileFragment.formatMsgs(addName.getText().toString());
        // Both fields are encoded like the stored values so that the comparison below can match.
        // The comparison ignores case, so changing only "dupont" to "Dupont" makes no request.
        final String firstname = ProfileFragment.formatMsgs(addFirstName.getText().toString());

        // Compares against the values stored locally, so an unchanged form makes no request.
        if (!name.equalsIgnoreCase(user.getName())
                || !firstname.equalsIgnoreCase(user.getFirstname())) {

            // Same command and field names as ProfileFragment.saveBlocContact; the contact fields
            // this screen does not edit are sent with their stored values. The first name goes in
            // "surname", its key in the user's info.
            HashMap<String, String> map = new HashMap<>();
            map.put("page_cmd", "fn_objects");
            map.put("cmd", "update_user_infos");
            map.put("accountId", user.getAccount() + "");
            map.put("name", name);
            map.put("surname", firstname);
            // The phone keeps the birth date as "DD/MM/YYYY"; it is sent as "YYYY-MM-DD", as
            // ProfileFragment.saveBlocContact sends it.
            String birthdate = user.getBirthday();
            // Only a slash-separated date is converted, for example "05/03/1980" becomes
            // "1980-03-05". Null or a date without "/" is sent unchanged.
            if (birthdate != null && birthdate.indexOf("/") > -1)
                birthdate = ProfileFragment.formatDateYYYYMMDD(birthdate);
            map.put("birthdate", birthdate);
            map.put("address", ProfileFragment.formatMsgs(user.getAddress()));
            map.put("email", user.getEmail());
            map.put("phone", user.getPhoneNum());
            map.put("phone2", user.getPhoneNum2());
            map.put("post_code", user.getPostCode());
            map.put("city", ProfileFragment.formatMsgs(user.getCity()));
            map.put("newUser", "false");

            loadObject.updateObjectData(map, new VolleyCallBack() {
                @Override
                public void onSuccess(Object successData) {
                    // Quotes are removed so that a JSON string reply "OK" matches too.
                    String resultP = successData.toString().replace("\"", "");
                    Log.i(TAG, "Maj: " + resultP);
                    if (resultP.equalsIgnoreCase("OK")) {
                        // The stored user changes only after "OK". After a failure, the next press
                        // still compares against the old values and sends again.
                        user.setName(name);
                        user.setFirstname(firstname);
                        db.updateUser(user);
                        Toast.makeText(getContext(), "Données mise à jour.", Toast.LENGTH_SHORT).show();

                        // A new ProfileFragment reads the updated user from the database.
                        ProfileFragment fragment = new ProfileFragment();
                        // The transaction goes on the back stack, so Back from the new profile
                        // returns to this form.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, fragment, "ProfileFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast friendlyAlert = Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT);
                        friendlyAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        friendlyAlert.show();
                    }
                }

                @Override
                public void onError(String result) {
                    Toast friendlyAlert = Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT);
                    friendlyAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    friendlyAlert.show();
                }
            });
        } else {
            Toast.makeText(getContext(), "Aucune modification.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This closes the database opened in onCreate, tying its lifetime to this fragment.
        db.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // Up in the action bar behaves like Back.
                getActivity().onBackPressed();
                return true;
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }
}
