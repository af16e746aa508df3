/*
 * Shows the stored user's profile in a set of text fields, and lets the contact block be unlocked,
 * edited and saved. The user is read once from the local database in onCreate. editAddress makes
 * the fields focusable, and focus listeners then reveal saveAddress and attach input masks.
 * saveAddress checks the server session, logs in again with stored credentials when the session
 * reply is an HTML page, and then saveBlocContact sends the changed values. The local user and its
 * database row change only after the server replies OK, and formatMsgs and formatMsgsReverse
 * translate accented characters to and from entity text on the way out and in.
 */
package com.dranevel.assplus.activity.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.adapter.SubscriberAdapter;
import com.dranevel.assplus.fragment.PersonalFragment;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "ProfileFragment";

    private OnFragmentInteractionListener mListener;
    /**
     * Used as the address field's line limit once that field gains focus for editing.
     */
    private int MAX_INPUT_LINES_COMMENTS=5;
    private int MAX_INPUT_ONE_LINES = 1;
    DatabaseHandler db;
    /**
     * Read from DatabaseHandler in onCreate; when it is null the view shows placeholders and the
     * edit action is hidden, since saveBlocContact reads this object's fields.
     */
    UserData user = null;
    View rootView;
    View dialogView;
    TextView addName;
    TextView addFirstName;
    EditText addEmail;
    EditText addBirthdate;
    EditText addPhone;
    EditText addPhone2;
    EditText addAddress;
    EditText addCity;
    EditText addPostCode;
    TextInputLayout textInput;
    FrameLayout flayout,frameLayout;
    ImageView image,iconactive;
    Button buttonProfilEdit;

    ImageView editName,editAddress,saveAddress,saveName;
    /**
     * Set true by the masks, by address focus and by a valid email, and set false by an invalid
     * email.
     */
    boolean isModify = false;

    /**
     * Created anew at the start of each saveBlocContact call.
     */
    LoadObject loadObject;

    /**
     * liste abonnement
     */
    private RecyclerView recyclerSubscriberView;
    /**
     * test valide email
     */
    private String valid_email;
    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     */
    public static ProfileFragment newInstance(JSONObject userObject) {
        // Arguments are attached only when userObject is non-null, as its JSON text under the key
        // "userObject"; onCreate takes the user from the database, not from these arguments.
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        if(userObject != null) {
            args.putString("userObject", userObject.toString());
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the activity's manager so the up button can be hidden once the back stack
        // empties; onDestroy unregisters it.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The handler opened here is closed in onPause and again in onDestroy.
        db = new DatabaseHandler(getActivity());

        user = db.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        inflater.inflate(R.layout.list_item_card_subscriber, container, false);

        flayout = rootView.findViewById(R.id.framlayout_card_user_name);
        frameLayout = rootView.findViewById(R.id.framlayout_card_subscriber);

        editAddress = rootView.findViewById(R.id.actioneditaddress);
        saveAddress = rootView.findViewById(R.id.actionsaveaddress);
        // Save stays hidden until the edit action is tapped or an editable field gains focus.
        saveAddress.setVisibility(View.INVISIBLE);

        addAddress = rootView.findViewById(R.id.user_address);
        addPhone2 = rootView.findViewById(R.id.user_phone2);
        addPostCode= rootView.findViewById(R.id.user_post_code);
        addCity= rootView.findViewById(R.id.user_city);
        recyclerSubscriberView = rootView.findViewById(R.id.recycler_view_subscriber);

        buttonProfilEdit = rootView.findViewById(R.id.buttonProfilEdit);



        // Needed for onOptionsItemSelected below to receive the action bar's home item.
        setHasOptionsMenu(true);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (user != null) {
            Log.i(TAG, "subscribers "+user.getSubscriber() + " "+ user.getBirthday() + " "+ user.gethlfIMC());
            String name = user.getName();
            // Empty values show "Non renseigné"; saveBlocContact later turns any text containing
            // "Non ren" back into an empty string before comparing and sending.
            if (name.isEmpty()) {
                name = "Non renseigné";
            }
            addName = rootView.findViewById(R.id.user_name);
            addName.setText(formatMsgsReverse(name));

            String firstName = user.getFirstname();
            if (firstName.isEmpty()) {
                firstName = "Non renseigné";
            }
            addFirstName = rootView.findViewById(R.id.user_firstname);
            addFirstName.setText(formatMsgsReverse(firstName));


            addBirthdate = rootView.findViewById(R.id.user_birthdate);
            addBirthdate.setText(user.getBirthday());

            String email = user.getEmail();
            if (email.isEmpty()) {
                email = "Non renseigné";
            }
            addEmail = rootView.findViewById(R.id.user_email);
            addEmail.setText(email);

            String phone = user.getPhoneNum();
            if (phone.isEmpty()) {
                phone = "Non renseigné";
            }
            addPhone = rootView.findViewById(R.id.user_phone);
            addPhone.setText(phone);

            String addressc = user.getAddress();
            // When the stored address starts with ';', every ';' in it is dropped, since
            // String.replace replaces all matches, so ";12 rue" shows as "12 rue".
            int indexFirst = addressc.indexOf(";");
            if(indexFirst == 0)
                addressc = addressc.replace(";", "");
            if (addressc.isEmpty()) {
                addressc = "Non renseigné";
            }
            addAddress.setText(formatMsgsReverse(addressc));

            // City and post code get no placeholder, so an empty stored value shows as an empty
            // field.
            addCity.setText(formatMsgsReverse(user.getCity()));
            addPostCode.setText(user.getPostCode());

            String phone2 = user.getPhoneNum2();
            if (phone2.isEmpty()) {
                phone2 = "Non renseigné";
            }
            addPhone2.setText(formatMsgsReverse(phone2));

            // With no subscriber string the adapter still gets one entry, the empty string;
            // otherwise it gets the comma-separated parts, e.g. "A,B" gives two entries.
            String[] subList = {""};
            String subs = user.getSubscriber();
            if (subs != null && !subs.isEmpty()) {
                subList = subs.split(",");
            }

            SubscriberAdapter myAdapter = new SubscriberAdapter(subList);
            recyclerSubscriberView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerSubscriberView.setAdapter(myAdapter);
        } else {
            // The fields are looked up here too, because RemoveFocus and the listeners below use
            // addBirthdate, addEmail and addPhone whatever the branch.
            TextView userName = rootView.findViewById(R.id.user_name);
            userName.setText("Non disponible");
            userName = rootView.findViewById(R.id.user_firstname);
            userName.setText(formatMsgsReverse("Non disponible"));

            String addressc = "";
            // With no user there is nothing to save, so the contacts cannot be edited.
            editAddress.setVisibility(View.INVISIBLE);
            addBirthdate = rootView.findViewById(R.id.user_birthdate);
            addEmail = rootView.findViewById(R.id.user_email);
            addEmail.setText("");
            addPhone = rootView.findViewById(R.id.user_phone);
            addPhone.setText("");
            addAddress.setText(addressc);
            addCity.setText("");
            addPostCode.setText("");
            addPhone2.setText("");
        }

        /**
         * fixer les champs de saisie a la creation du fragment affichage
         */
        RemoveFocus();

        // These focus listeners can fire only after MoveFocus, because RemoveFocus leaves every
        // field unfocusable; gaining focus reveals saveAddress.
        addBirthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    saveAddress.setVisibility(View.VISIBLE);
                    addBirthdate.setHorizontallyScrolling(false);
                    // Attaches a DateInputMask watcher that rewrites typing into DD/MM/YYYY; see
                    // its onTextChanged for how digits and cursor are handled.
                    new DateInputMask(addBirthdate);
                }
            }
        });

        addEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    saveAddress.setVisibility(View.VISIBLE);
                    // The watcher revalidates on every edit: text matching Patterns.EMAIL_ADDRESS
                    // is stored in valid_email and sets isModify, while anything else puts an
                    // error on the field and clears both.
                    addEmail.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            Is_Valid_Email(addEmail);
                        }
                        /**
                         * function qui permet la vérification de l'adresse email de la template
                         */
                        public void Is_Valid_Email(EditText edt) {
                            if (edt.getText().toString() == null) {
                                edt.setError("Email Adresse non vaide");
                                valid_email = null;
                                isModify = false;
                            } else if (!isEmailValid(edt.getText().toString())) {
                                edt.setError("Email Adresse non vaide");
                                valid_email = null;
                                isModify = false;
                            } else {
                                valid_email = edt.getText().toString();
                                isModify = true;
                            }
                        }
                        /**
                         * fonction qui permet la vérification de l'adresse mail via la methode de la regex
                         */
                        boolean isEmailValid(CharSequence email) {
                            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
                        }
                    });
                }
            }
        });

        addPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    saveAddress.setVisibility(View.VISIBLE);
                    addPhone.setHorizontallyScrolling(false);
                }else {
                    // The phone mask is attached when the field loses focus, not when it gains it.
                    new PhoneInputMask(addPhone);
                }
            }
        });

        addAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    saveAddress.setVisibility(View.VISIBLE);
                    // The address may scroll sideways and grow to MAX_INPUT_LINES_COMMENTS lines,
                    // and focusing it alone already marks the profile as modified.
                    addAddress.setHorizontallyScrolling(true);
                    addAddress.setMaxLines(MAX_INPUT_LINES_COMMENTS);
                    isModify = true;
                }
            }
        });

        addPhone2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    saveAddress.setVisibility(View.VISIBLE);
                    addPhone2.setHorizontallyScrolling(false);
                } else {
                    new PhoneInputMask(addPhone2);
                }
            }
        });

        /**
         * editer les informations perso
         */
        buttonProfilEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PersonalFragment in place of this one inside R.id.frame; the back-stack
                // entry lets the back key return here, and onBackStackChanged hides the up button
                // once the stack empties.
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                Fragment fragment = new PersonalFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.frame, fragment, "ProfileFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Unlocks the fields for touch focus and swaps the edit icon for the save icon; the save
        // handler swaps them back.
        editAddress.setOnClickListener(v -> {
            MoveFocus();
            saveAddress.setVisibility(View.VISIBLE);
            editAddress.setVisibility(View.INVISIBLE);
        });

        /**
         * save modification email telephone adress compte...
         */
        saveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears before the session check, whose reply arrives asynchronously
                // through the listener below.
                Toast friendlyAlert = Toast.makeText(getContext(), "Modification contact", Toast.LENGTH_SHORT);
                friendlyAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                friendlyAlert.show();
                /**chek session before go */
                Connected.checkSession(getActivity(), new VolleyListener() {
                    @Override
                    public void onSuccess(String result) {
                        // A reply containing "DOCTYPE html" is taken as a lost session that needs
                        // a new login; any other reply counts as a live session and saves at once.
                        if (result.contains("DOCTYPE html")) {
                            Toast.makeText(getContext(), "re-connexion.", Toast.LENGTH_LONG).show();
                            /**
                             * le system doit se reconnecter
                             */
                            LoggedInUser loggedInUser = PreferenceHelper.getInstance(getContext()).getLoggedUser();
                            // Logs in again with the account, user id, password and device id kept
                            // by PreferenceHelper; saving goes on only when the login JSON has an
                            // empty or missing "Error" field, since optString gives "" for a
                            // missing key.
                            Connected.userLogin(getActivity(), loggedInUser.getAccount(), loggedInUser.getUserId(), loggedInUser.getPassword(), loggedInUser.getDeviceId(), new VolleyListener() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject re = new JSONObject(result);
                                        if (re.optString("Error").equals("")) {
                                            /**
                                             * re connexion reussi
                                             */
                                            saveBlocContact();
                                        } else {
                                            // The server's error text is shown both as a toast and
                                            // in an error dialog, and nothing is saved.
                                            Toast.makeText(getContext(), re.getString("Error"), Toast.LENGTH_SHORT).show();
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Oops...")
                                                    .setContentText(re.optString("Error"))
                                                    .show();

                                        }
                                    } catch (JSONException e) {
                                        // A login reply that is not JSON shows a communication
                                        // error and nothing is saved.
                                        e.printStackTrace();
                                        Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } else {
                            Toast.makeText(getContext(), "Connexion réussie.", Toast.LENGTH_LONG).show();
                            saveBlocContact();
                        }
                    }
                } );
                // These run right after the session check is started, before any reply, so the
                // icons switch back whatever the save later returns.
                saveAddress.setVisibility(View.INVISIBLE);
                editAddress.setVisibility(View.VISIBLE);
            }
        });
        return rootView;
    }

    /**
     * bloquer le focus sur le saisie
     */
    public void RemoveFocus() {
        // Both flags are cleared so neither touch nor keyboard navigation can focus a field; this
        // keeps the focus listeners, and with them the masks and the save icon, inactive until
        // MoveFocus.
        addBirthdate.setFocusableInTouchMode(false);
        addBirthdate.setFocusable(false);

        addPhone.setFocusableInTouchMode(false);
        addPhone.setFocusable(false);

        addEmail.setFocusableInTouchMode(false);
        addEmail.setFocusable(false);

        addPhone2.setFocusableInTouchMode(false);
        addPhone2.setFocusable(false);

        addAddress.setFocusableInTouchMode(false);
        addAddress.setFocusable(false);

        addCity.setFocusableInTouchMode(false);
        addCity.setFocusable(false);

        addPostCode.setFocusableInTouchMode(false);
        addPostCode.setFocusable(false);
    }


    /**
     * mettre le focus pour changer les valeurs
     */
    public void MoveFocus() {

        // setFocusableInTouchMode(true) also makes a view focusable, so after this a tap focuses
        // each field and fires the listeners set in onCreateView.
        addBirthdate.setFocusableInTouchMode(true);
        addBirthdate.setFocusable(true);

        addPhone.setFocusableInTouchMode(true);

        addEmail.setFocusableInTouchMode(true);

        addPhone2.setFocusableInTouchMode(true);

        addAddress.setFocusableInTouchMode(true);

        addCity.setFocusableInTouchMode(true);

        addPostCode.setFocusableInTouchMode(true);
    }

    @Override
    public void onBackStackChanged() {
        // Hides the activity's up button when the back stack is empty; the activity is cast to
        // MainActivity, and the getActivity() check covers callbacks arriving after detachment.
        if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() < 1) {
            ((MainActivity) getActivity()).hideUpButton();
        }
    }

    /**
     * Forwards the uri only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The card frames are hidden whenever the fragment pauses, detaches or is destroyed.
        frameLayout.setVisibility(View.INVISIBLE);
        flayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause ");
        frameLayout.setVisibility(View.INVISIBLE);
        flayout.setVisibility(View.INVISIBLE);
        // The database is closed here when the fragment pauses and closed again in onDestroy.
        db.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same manager the listener was added to in onCreate.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
        db.close();
        frameLayout.setVisibility(View.INVISIBLE);
        flayout.setVisibility(View.INVISIBLE);
    }

    /**
     * static methode for formatted the String and replace caractere accent xml
     */
    public static String formatMsgs(String text) {
        // Each replaceAll pattern is a single plain character, so it matches literally, e.g. "prés
        // d'ici" becomes "pr&eacute;s d&apost;ici"; null is returned unchanged.
        if (text != null) {
            text = text.replaceAll("é", "&eacute;");
            text = text.replaceAll("à", "&agrave;");
            text = text.replaceAll("è", "&egrave;");
            text = text.replaceAll("ê", "&ecirc;");
            text = text.replaceAll("û", "&ucirc;");
            text = text.replaceAll("ë", "&euml;");
            text = text.replaceAll("'", "&apost;");

        }
        return text;
    }

    /**
     * static methode for formatted the String and replace caractere accent xml
     */
    public static String formatMsgsReverse(String text) {
        // Reverses formatMsgs, then also turns every ';' into ', ', e.g. "12 rue;Bât A" shows as
        // "12 rue, Bât A". The entities must be decoded first because each ends in ';', which the
        // last step would otherwise split.
        if (text != null) {
            text = text.replaceAll("&eacute;", "é");
            text = text.replaceAll("&agrave;", "à");
            text = text.replaceAll("&egrave;", "è");
            text = text.replaceAll("&ecirc;", "ê");
            text = text.replaceAll("&ucirc;", "û");
            text = text.replaceAll("&euml;", "ë");
            text = text.replaceAll("&apost;", "'");
            text = text.replaceAll(";",", ");
        }
        return text;
    }


    /**
     * sauvgarder la modification des infortmations de personnelles
     */
    private void saveBlocContact() {

        // Needs user to be non-null. Each field's text is read back, text containing "Non ren"
        // becomes empty, and a request is sent only when some value differs from the stored user,
        // compared ignoring case; with no difference nothing is sent or shown.
        loadObject = new LoadObject(getContext());

        String addr = addAddress.getText().toString();
        if(addr.indexOf("Non ren") > -1)
            addr="";

        String post_code = addPostCode.getText().toString();
        if(post_code.indexOf("Non ren") > -1)
            post_code="";

        String city = addCity.getText().toString();
        if(city.indexOf("Non ren") > -1)
            city="";

        String tel = addPhone.getText().toString();
        if(tel.indexOf("Non ren") > -1)
            tel="";

        String tel2 = addPhone2.getText().toString();
        if(tel2.indexOf("Non ren") > -1)
            tel2="";

        String birthdate = addBirthdate.getText().toString();
        if(birthdate.indexOf("Non ren") > -1)
            birthdate="";
        else {
            // Text with "/" ("DD/MM/YYYY", as the phone keeps it) is sent as "YYYY-MM-DD"; text
            // without "/" is sent as it is.
            if (birthdate.indexOf("/") > -1)
                birthdate = formatDateYYYYMMDD(birthdate);
        }

        String email = addEmail.getText().toString();
        if(email.indexOf("Non ren") > -1)
            email="";

        // The birth date is compared in its displayed form, the form kept on the phone, while the
        // converted value is the one sent to the server.
        if(!addr.equalsIgnoreCase(user.getAddress())
                || !city.equalsIgnoreCase(user.getCity())
                || !post_code.equalsIgnoreCase(user.getPostCode())
                || !tel.equalsIgnoreCase(user.getPhoneNum())
                || !addBirthdate.getText().toString().equalsIgnoreCase(user.getBirthday())
                || !tel2.equalsIgnoreCase(user.getPhoneNum2())
                || !email.equalsIgnoreCase(user.getEmail())) {

            // Name and account come from the stored user, not from the fields; address and city
            // are entity-encoded with formatMsgs, and "newUser" is "false" for an update.
            HashMap<String, String> map = new HashMap<>();
            map.put("page_cmd", "fn_objects");
            map.put("cmd", "update_user_infos");
            map.put("accountId", user.getAccount() + "");
            map.put("name", user.getName());
            map.put("birthdate", birthdate);
            map.put("address", formatMsgs(addr));
            map.put("email", email);

            map.put("phone", tel);
            map.put("phone2", tel2);
            map.put("post_code", post_code);
            map.put("city", formatMsgs(city));
            map.put("newUser", "false");

            // Copies are needed because the local variables were reassigned above, and the
            // anonymous callback can only capture effectively final values.
            String finalAddr = addr;
            String finalPost_code = post_code;
            String finalCity = city;
            String finalTel = tel;
            String finalTel2 = tel2;
            // The phone keeps the birth date as shown ("DD/MM/YYYY"), not as sent.
            String finalBirthdate = addBirthdate.getText().toString();
            String finalEmail = email;

            loadObject.updateObjectData(map, new VolleyCallBack() {
                @Override
                public void onSuccess(Object successData) {
                    // Quote marks are removed, so a JSON string reply of "OK" in quotes compares
                    // equal to OK.
                    String resultP = successData.toString().replace("\"", "");
                    Log.i(TAG, "Maj: " + resultP);
                    if (resultP.equalsIgnoreCase("OK")) {
                        // The local user is updated and saved only after the server confirms the
                        // change.
                        user.setAddress(finalAddr);
                        user.setCity(finalCity);
                        user.setPostCode(finalPost_code);
                        user.setBirthday(finalBirthdate);
                        user.setPhoneNum(finalTel);
                        user.setEmail(finalEmail);
                        user.setPhoneNum2(finalTel2);
                        saveAddress.setVisibility(View.INVISIBLE);
                        editAddress.setVisibility(View.VISIBLE);
                        RemoveFocus();
                        db.updateUser(user);
                        Toast.makeText(getContext(),"Données mise à jour.", Toast.LENGTH_SHORT).show();


                    } else {
                        Toast friendlyAlert = Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT);
                        friendlyAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        friendlyAlert.show();
                    }
                }

                @Override
                public void onError(String result) {
                    // Network errors and non-OK replies show the same message; the local user and
                    // database keep their old values.
                    Toast friendlyAlert = Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT);
                    friendlyAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    friendlyAlert.show();
                }
            });
        }
    }




        /**
         * class wather for date format for edit user date birthday
         */
        public class DateInputMask implements TextWatcher {
            /**
             * The constructor registers this watcher on the field, so creating the object is
             * enough to make it active.
             */
            private EditText input;
            /**
             * Last text this watcher wrote; onTextChanged returns at once when the field holds
             * exactly this, which stops the setText below from formatting again.
             */
            private String current = "";
            /**
             * Placeholder letters shown in the positions not yet typed.
             */
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            public DateInputMask(EditText input) {
                this.input = input;
                this.input.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(current)) {
                    return;
                }

                // Keeps only digits: the pattern removes every non-digit and every dot, so
                // "15/02/2" becomes "15022".
                String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                int cl = clean.length();
                // The cursor goes after the typed digits plus one slash for each complete day or
                // month group, e.g. 4 digits give 4+2=6, just after "15/02/", and 3 digits give
                // 3+1=4, after "15/0".
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                // Short input is padded with the remaining placeholder letters, e.g. "1502"
                // becomes "1502YYYY" and then "15/02/YYYY".
                if (clean.length() < 8) {
                    clean = clean + ddmmyyyy.substring(clean.length());
                } else {
                    //This part makes sure that when we finish entering numbers
                    //the date is correct, fixing it otherwise
                    int day = Integer.parseInt(clean.substring(0, 2));
                    // With eight or more digits the date is clamped, the month to 1..12, the year
                    // to 1900..2100 and the day to that month's length, and digits past the eighth
                    // are dropped; "31022021" becomes 28/02/2021 and "15139999" becomes
                    // 15/12/2100.
                    int mon = Integer.parseInt(clean.substring(2, 4));
                    int year = Integer.parseInt(clean.substring(4, 8));

                    if (mon < 1) mon = 1;
                    if (mon > 12) mon = 12;
                    cal.set(Calendar.DATE, 1); // else today's day 29..31 rolls a short month over
                    cal.set(Calendar.MONTH, mon - 1);
                    year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                    cal.set(Calendar.YEAR, year);
                    // ^ first set year for the line below to work correctly
                    //with leap years - otherwise, date e.g. 29/02/2012
                    //would be automatically corrected to 28/02/2012

                    day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                    // %02d pads day and month to two digits; the four-digit year is printed whole.
                    clean = String.format("%02d%02d%02d", day, mon, year);
                }

                // Slashes go in at fixed positions, which needs at least eight characters here;
                // both branches above provide exactly eight.
                clean = String.format("%s/%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4),
                        clean.substring(4, 8));

                sel = sel < 0 ? 0 : sel;
                // current is set before setText so the nested onTextChanged call sees its own text
                // and returns.
                current = clean;
                input.setText(current);
                // The formatted text is ten characters long, so the cursor is capped at 10, e.g.
                // when nine digits push sel to 11.
                input.setSelection(sel < current.length() ? sel : current.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit passing through the mask marks the profile as modified.
                isModify = true;
            }
        }

    /**
     * class wather for edit user phone number
     */
    public class PhoneInputMask implements TextWatcher {
        private EditText input;
        private String current = "";

        public PhoneInputMask(EditText input) {
            this.input = input;
            this.input.addTextChangedListener(this);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Writes each change back into the field unchanged, puts the cursor at the end and
            // sets isModify; the comparison with current stops the nested setText call from
            // repeating this.
            if (s.toString().equals(current)) {return;}
            this.current = s.toString();
            this.input.setText(current);
            this.input.setSelection(current.length());
            isModify = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    /**
     * Callback for a host component; onButtonPressed calls it only while mListener is set.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Expects DD/MM/YYYY at fixed positions, e.g. "28/02/2021" gives "2021-02-28"; text shorter
     * than ten characters makes substring throw StringIndexOutOfBoundsException.
     */
    public static String formatDateYYYYMMDD(String date){
        return date.substring(6,10)+"-"+date.substring(3,5)+"-"+date.substring(0,2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("onOptionsItemSelected: ",item.toString());
        int id = item.getItemId();
        switch (id){
            // The action bar's up arrow is handled as a back press by the activity, and the item
            // counts as consumed.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }
}
