/*
 * Displays two contacts taken from the AspData record in the local database and lets a tap call or
 * email them. Each contact's phone and email fields are filled, and listen for touches, only when
 * that contact's name is set; otherwise they are blanked and lose their icons. onTouch maps the
 * touched view's id to a phone call or to an email whose subject carries the user's name. The
 * toolbar's navigation button pops the back stack, or passes the press to the activity's own back
 * handling.
 */
package com.dranevel.assplus.fragment;

import android.os.Bundle;
import android.util.Log;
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
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SendEmail;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

public class ComGuideFragment extends Fragment implements View.OnTouchListener{

    private TextView namecom, namecom2, txtPhone, txtPhone2, txtEmail, txtEmail2, txtDetails;
    private static final String TAG = "ComGuideFragment";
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
        // any listener it had before.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        View view = inflater.inflate(R.layout.fragment_com_guide, container, false);
        txtEmail= view.findViewById(R.id.textNomEmail);
        txtEmail2= view.findViewById(R.id.textNomEmail2);
        txtPhone = view.findViewById(R.id.textNomPhone);
        txtPhone2 = view.findViewById(R.id.textNomPhone2);
        namecom = view.findViewById(R.id.textAdhesion);
        namecom2 = view.findViewById(R.id.text2Adhesion);
        txtDetails = view.findViewById(R.id.comdetails);

        // user and asp are kept in fields because onTouch reads them later for the numbers,
        // addresses and the sender's name.
        mdb = new DatabaseHandler(getContext());
        user= mdb.getUser();
        asp = mdb.getAspData();
        String nom1=asp.getNamecom1();
        String nom2=asp.getNamecom2();

        txtDetails.setText(HtmlCompat.fromHtml(getString(R.string.text_guide_com), HtmlCompat.FROM_HTML_MODE_LEGACY));
        namecom.setText(nom1);
        // With no name the phone and email fields are cleared, including their icons, and get no
        // touch listener, so taps on them do nothing.
        if (nom1==null || nom1.isEmpty()){
            txtPhone.setText("");
            txtEmail.setText("");
            txtPhone.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            txtEmail.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        } else {
            txtEmail.setText(asp.getCommemail1());
            txtPhone.setText(asp.getCommphone1());
            txtPhone.setOnTouchListener(this);
            txtEmail.setOnTouchListener(this);
        }

        namecom2.setText(nom2);
        // The same rule applies to the second contact's fields.
        if (nom2==null || nom2.isEmpty()){
            txtPhone2.setText("");
            txtEmail2.setText("");
            txtPhone2.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            txtEmail2.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        } else {
            txtPhone2.setText(asp.getCommphone2());
            txtEmail2.setText(asp.getCommemail2());
            txtPhone2.setOnTouchListener(this);
            txtEmail2.setOnTouchListener(this);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onBackPressed " + view.getId());
                // With an empty back stack the press goes to the activity's own back handling
                // instead of a pop.
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                } else getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Acts on ACTION_UP alone, when the finger lifts from a tap; a scroll cancels the gesture.
        // Returning true keeps the gesture on this view, so its ACTION_UP arrives.
        if(action == MotionEvent.ACTION_UP){
            // Both numbers here are dialled with CallPhone; the view id decides which AspData
            // value is used.
            int id = v.getId();
            switch (id){
                case R.id.textNomPhone:
                    CallPhone.makeCall(asp.getCommphone1(), getContext());
                    break;
                case R.id.textNomPhone2 :
                    CallPhone.makeCall(asp.getCommphone2(), getContext());
                    break;
                case R.id.textNomEmail:
                    // The email subject is the user's name followed by ": Demande d'information",
                    // with an empty body.
                    SendEmail.email(asp.getCommemail1(),user.getName()+": Demande d'information", "", getContext());
                    break;
                case R.id.textNomEmail2:
                    SendEmail.email(asp.getCommemail2(),user.getName()+": Demande d'information", "", getContext());
                    break;
                default:
                    break;
            }
        }
        return true;
    }

}
