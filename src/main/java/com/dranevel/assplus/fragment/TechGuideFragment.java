/*
 * Shows the technical contact from the stored ASP data: guide text rendered from HTML, the
 * contact's name, an email and two phone numbers. When a name is stored, lifting a finger after
 * touching the email opens an email, the first phone places a call and the second goes to Skype.
 * With no name, the three fields are blanked and lose their icons, and no touch listener is set.
 * The toolbar's navigation button pops the back stack, or falls back to the activity's back
 * handling.
 */
package com.dranevel.assplus.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class TechGuideFragment extends Fragment implements View.OnTouchListener {

    UserData user = null;
    AspData asp = null;
    DatabaseHandler mdb;
    private TextView txtEmail, txtEmail2;
    private TextView txtPhone, txtPhone2;
    private TextView txt2Email, txt2Phone;
    private TextView txtDetails;
    private TextView txtNom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        View view = inflater.inflate(R.layout.fragment_tech_guide, container, false);

        txtEmail = view.findViewById(R.id.textNomEmail);
        txtPhone = view.findViewById(R.id.textNomPhone);
        txtPhone2 = view.findViewById(R.id.textNomPhone2);
        txtNom=view.findViewById(R.id.textNom);
        txtDetails=view.findViewById(R.id.techdetails);

        // The records read here stay in fields because onTouch uses them later; asp must not be
        // null for getNametech.
        mdb = new DatabaseHandler(this.getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        String nametech = asp.getNametech();
        // Legacy mode separates block elements with blank lines, as the older Html.fromHtml does.
        txtDetails.setText(HtmlCompat.fromHtml( getString(R.string.text_guide_tech), HtmlCompat.FROM_HTML_MODE_LEGACY));
        txtNom.setText(nametech);
        // A null or empty name hides the whole contact: icons are cleared as well as texts, so
        // nothing looks tappable.
        if(nametech == null || nametech.isEmpty()) {
            txtPhone.setText("");
            txtPhone2.setText("");
            txtEmail.setText("");
            txtPhone.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            txtPhone2.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            txtEmail.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else {
            txtEmail.setText(asp.getTechmail1());
            txtPhone.setText(asp.getTechphone1());
            txtPhone2.setText(asp.getTechphone2());
            //Action de Click
            txtEmail.setOnTouchListener(this);
            txtPhone.setOnTouchListener(this);
            txtPhone2.setOnTouchListener(this);
        }
        // Same back handling as the other fragments that share the activity's toolbar.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragmentManager().getBackStackEntryCount() > 0)
                    getParentFragmentManager().popBackStack();
                else
                    getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Actions start on ACTION_UP, so a contact opens when the finger lifts from a tap; a
        // scroll cancels the gesture instead.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                switch (view.getId()){
                    case R.id.textNomEmail:
                        // The subject begins with the user's name and the body is empty.
                        SendEmail.email(asp.getTechmail1(), user.getName()+": Demande d'information", "",
                                this.getContext());
                        break;
                    case R.id.textNomPhone:
                        CallPhone.makeCall(asp.getTechphone1(), this.getContext());
                        break;
                    case R.id.textNomPhone2:
                        // The second number is opened through CallSkype rather than CallPhone.
                        CallSkype.skype(asp.getTechphone2(), this.getContext());
                        break;
                }
        }
        // Returning true keeps the gesture on this view, so its ACTION_UP arrives.
        return true;
    }
}
