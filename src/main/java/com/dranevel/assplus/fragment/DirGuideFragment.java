/*
 * Shows a guide text and the name from getNamedir() in the stored asp record. When that name is
 * present, it shows an email address and two numbers and makes each one tappable. The email opens
 * SendEmail, the first number opens CallPhone and the second opens CallSkype. When the name is
 * null or empty, the three fields are blanked and their icons removed. The toolbar's navigation
 * button pops the fragment back stack, or falls back to the activity's onBackPressed when the
 * stack is empty.
 */
package com.dranevel.assplus.fragment;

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

public class DirGuideFragment extends Fragment implements View.OnTouchListener {

    DatabaseHandler mdb;

    UserData user = null;
    AspData asp = null;
    private TextView txtEmail, txtPhone, txtPhone2, txtEmail2, txt2Email, txt2Phone, txt2Phone2, txtDetails, textNom;

    public DirGuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The toolbar comes from the host activity, so it must exist before this view is created.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dir_guide, container, false);
        txtEmail = v.findViewById(R.id.textNomEmail);
        txtPhone = v.findViewById(R.id.textNomPhone);
        txtPhone2 = v.findViewById(R.id.textNomPhone2);
        textNom = v.findViewById(R.id.textNom);
        txtDetails = v.findViewById(R.id.dirdetails);

        // user and asp stay in fields because onTouch reads the address, the numbers and the
        // user's name from them.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();

        String namedir = asp.getNamedir();
        txtDetails.setText(HtmlCompat.fromHtml(getString(R.string.text_guide_dir), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textNom.setText(namedir);


        // The listeners are attached only in this branch, so blanked fields do not respond to
        // touch.
        if(namedir != null && !namedir.isEmpty()) {
            txtEmail.setText(asp.getDirmail1());
            txtPhone.setText(asp.getDirphone1());
            txtPhone2.setText(asp.getDirphone2());


            txtEmail.setOnTouchListener(this);
            txtPhone.setOnTouchListener(this);
            txtPhone2.setOnTouchListener(this);
        }
        else{
            txtPhone.setText("");
            txtPhone2.setText("");
            txtEmail.setText("");
            // Passing zero resource ids removes the layout's icons from the emptied fields.
            txtPhone.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            txtPhone2.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            txtEmail.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }



        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the stack returns to the fragment shown before this one. With no
                // entries, the activity handles back itself.
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                    } else {
                    getActivity().onBackPressed();
                }

            }
        });

        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts when the finger lifts from a tap, a scroll cancels the gesture; returning true keeps
        // the gesture on this view, so its ACTION_UP arrives.
        if(event.getAction()==MotionEvent.ACTION_UP)
        {
            switch (v.getId()){
                case R.id.textNomEmail:
                    // The subject is the user's name plus a fixed suffix, and the body is empty.
                    SendEmail.email(asp.getDirmail1(), user.getName() + ": Demande d'information", "", getContext());
                    break;
                case R.id.textNomPhone:
                    CallPhone.makeCall(asp.getDirphone1(), getContext());
                    break;
                case R.id.textNomPhone2:
                    // The second number goes to CallSkype instead of CallPhone, so it is handled
                    // differently from the first.
                    CallSkype.skype(asp.getDirphone2(), getContext());
                    break;
            }
        }
        return true;
    }
}
