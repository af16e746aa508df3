/*
 * Shows contact details for two administrators read from the local database and turns taps on them
 * into phone calls, a Skype call or an email. onCreateView loads the user and the AspData record.
 * For each administrator it fills the contact fields and attaches the touch listener only when
 * that administrator's name is set; otherwise it blanks those fields. onTouch then chooses the
 * action from the touched view's id. The toolbar's navigation button pops the fragment back stack,
 * or leaves the activity when there is nothing to pop.
 */
package com.dranevel.assplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.CallPhone;
import com.dranevel.assplus.activity.other.CallSkype;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SendEmail;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

public class AdminGuideFragment extends Fragment implements View.OnTouchListener{

    private TextView textNom, textNom2, txtPhone, txtPhone2, txt2Phone, txt2Phone2, txtEmail, txtEmail2, txt2Email, txtDetails;
    DatabaseHandler mdb;
    UserData user =null;
    AspData asp =null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar belongs to the host activity, so the navigation listener set below replaces
        // whatever listener it had before.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        View view = inflater.inflate(R.layout.fragment_admin_guide, container, false);
        txtEmail= view.findViewById(R.id.textNomEmail);
        txtPhone = view.findViewById(R.id.textNomPhone);
        txtPhone2 = view.findViewById(R.id.textNomPhone2);
        txt2Email = view.findViewById(R.id.textNom2Email);
        txt2Phone = view.findViewById(R.id.textNom2Phone);
        txt2Phone2 = view.findViewById(R.id.textNom2Phone2);
        textNom = view.findViewById(R.id.textNom);
        textNom2 = view.findViewById(R.id.textNom2);
        txtDetails = view.findViewById(R.id.admindetails);

        // A new DatabaseHandler is created each time the view is built; user and asp keep what it
        // returns so onTouch can use them later.
        mdb = new DatabaseHandler(getContext());
        user= mdb.getUser();
        asp = mdb.getAspData();
        String nom1=asp.getNameadmin1();
        String nom2=asp.getNameadmin2();

        // The guide text is an HTML string resource rendered in the legacy HTML mode.
        txtDetails.setText(HtmlCompat.fromHtml(getString(R.string.text_guide_admin), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textNom.setText(nom1);
        // No name means no contact: the text and compound-drawable icons are cleared and no touch
        // listener is set, so taps on these fields do nothing.
        if (nom1==null || nom1.isEmpty()){
            txtPhone.setText("");
            txtEmail.setText("");
            txtPhone2.setText("");
            txtPhone.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            txtEmail.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            txtPhone2.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        } else {
            txtEmail.setText(asp.getAdminmail1());
            txtPhone.setText(asp.getAdminphone1());
            txtPhone2.setText(asp.getAdminphone2());
            txtEmail.setOnTouchListener(this);
            txtPhone.setOnTouchListener(this);
            txtPhone2.setOnTouchListener(this);
        }
        textNom2.setText(nom2);
        // The same rule applies to the second administrator's three fields.
        if (nom2==null || nom2.isEmpty()){
            txt2Phone.setText("");
            txt2Email.setText("");
            txt2Phone2.setText("");
            txt2Phone.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            txt2Email.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            txt2Phone2.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        } else {
            txt2Email.setText(asp.getAdmin2mail1());
            txt2Phone.setText(asp.getAdmin2phone1());
            txt2Phone2.setText(asp.getAdmin2phone2());
            txt2Email.setOnTouchListener(this);
            txt2Phone.setOnTouchListener(this);
            txt2Phone2.setOnTouchListener(this);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                } else {
                    // When the back stack is empty, a back callback is registered and the back
                    // press is dispatched at once, so this tap closes the activity.
                    requireActivity().getOnBackPressedDispatcher().addCallback(
                            getViewLifecycleOwner(),
                            new OnBackPressedCallback(true /* enabled by default */) {
                                @Override
                                public void handleOnBackPressed() {
                                    // The callback stays registered for the view's lifetime, so it
                                    // handles later back presses too and pops if entries have been
                                    // added since.
                                    if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                                        getParentFragmentManager().popBackStack();
                                    } else {
                                        requireActivity().finish();
                                    }
                                }
                            });
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Acts on ACTION_UP alone, so the action starts when the finger lifts from a tap; a
        // scroll cancels the gesture instead. Returning true keeps the gesture on this view, so
        // its ACTION_UP arrives.
        if(action == MotionEvent.ACTION_UP){
            int id = v.getId();
            switch (id){
                case R.id.textNomPhone:
                    CallPhone.makeCall(asp.getAdminphone1(), getContext());
                    break;
                case R.id.textNomPhone2 :
                    // The first administrator's second number is opened through CallSkype, while
                    // every other number goes through CallPhone.
                    CallSkype.skype(asp.getAdminphone2(), getContext());
                    break;
                case R.id.textNomEmail:
                    // The email subject is the user's name followed by ": Demande d'information",
                    // with an empty body.
                    SendEmail.email(asp.getAdminmail1(),user.getName()+": Demande d'information", "", getContext());
                    break;
                case R.id.textNom2Email:
                    SendEmail.email(asp.getAdmin2mail1(),user.getName()+": Demande d'information", "", getContext());
                    break;
                case R.id.textNom2Phone:
                    CallPhone.makeCall(asp.getAdmin2phone1(), getContext());
                    break;
                case R.id.textNom2Phone2:
                    CallPhone.makeCall(asp.getAdmin2phone2(), getContext());
                    break;
                default:
                    break;
            }
        }
        return true;
    }
}
