/*
 * Shows a health-guide screen: guide text rendered from an HTML string resource, a name taken from
 * the stored AspData, and, when that name is non-empty, a contact email and phone number that
 * start an email or a Skype call when tapped. onCreateView loads the user and AspData from
 * DatabaseHandler into fields that onTouch reads later, so the touch listeners are attached only
 * after those fields are filled. The toolbar's navigation button pops the parent fragment back
 * stack, or falls back to the activity's back handling when that stack is empty.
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
import com.dranevel.assplus.activity.other.CallSkype;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SendEmail;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

/**
 * Implements OnTouchListener itself, so one onTouch serves both contact views and tells them apart
 * by view id.
 */
public class SanteGuideFragment extends Fragment implements View.OnTouchListener {

    private TextView txtPhone, txtEmail, txtname, txtPhone2,txtDetails;
    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;

    public SanteGuideFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar belongs to the host activity's layout, not this fragment's, so it is looked
        // up through getActivity().
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        View view = inflater.inflate(R.layout.fragment_sante_guide, container, false);

        txtEmail = view.findViewById(R.id.textInfoSanteEmail);
        txtPhone2 = view.findViewById(R.id.textInfoSantePhone2);
        txtname = view.findViewById(R.id.textCotisation);
        txtDetails = view.findViewById(R.id.santedetails);
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        String asname = asp.getNamegest();

        // HtmlCompat turns the HTML tags in the string resource into styled text instead of
        // showing them literally.
        txtDetails.setText(HtmlCompat.fromHtml(getString(R.string.text_guide_sante),HtmlCompat.FROM_HTML_MODE_LEGACY));

        txtname.setText(asname);
        // The contact views are filled and made tappable only when a name exists. Otherwise they
        // are cleared and their compound icons removed, since 0 means no drawable, so an empty row
        // shows no icon and reacts to no touch.
        if(asname != null && !asname.isEmpty()) {
            txtEmail.setText(asp.getSantemail1());
            txtPhone2.setText(asp.getSantephone1());
            txtEmail.setOnTouchListener(this);
            txtPhone2.setOnTouchListener(this);
        }else{
            txtPhone2.setText("");
            txtEmail.setText("");
            txtPhone2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            txtEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With entries on the back stack only this fragment is popped; with none, back
                // handling goes to the activity, which may close it.
                if(getParentFragmentManager().getBackStackEntryCount()>0) {
                    getParentFragmentManager().popBackStack();
                }else{
                    getActivity().onBackPressed();
                }
            }
        });

        return view;
    }

    /**
     * Resource ids may not be compile-time constants in every build setup, which lint flags for
     * switch cases such as these.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts on ACTION_UP only, when the finger lifts from a tap, so a scroll starts no call or
        // email and the other events of the gesture start no second one.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            switch(v.getId()) {
                case R.id.textInfoSantePhone2 : CallSkype.skype(asp.getSantephone1(),getContext()); break;
                // The email subject is the user's name followed by a fixed request text, so user
                // must have been loaded in onCreateView.
                case R.id.textInfoSanteEmail : SendEmail.email(asp.getSantemail1(),user.getName() + ": Demande d'information","", getContext()); break;
            }
        }
        // Returning true keeps the gesture on this view, so its ACTION_UP arrives.
        return true;
    }
}
