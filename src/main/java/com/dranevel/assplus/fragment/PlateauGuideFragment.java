/*
 * Shows the assistance platform's two phone numbers and its contact email, read from the local
 * database, together with a guide text rendered from HTML. The fragment itself is the touch
 * listener of those three text views: lifting a finger on a number starts a call through
 * CallPhone, and lifting it on the email opens a message through SendEmail. The toolbar's
 * navigation pops the parent back stack when it has entries and otherwise falls back to the
 * activity's back action.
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
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SendEmail;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

public class PlateauGuideFragment extends Fragment implements View.OnTouchListener {
    private TextView txtPhone, txtPhone2, txtEmail, txt2Phone, txt2Phone2,
            txt2Email, txtEmail2, txtDetails;
    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;

    public PlateauGuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plateau_guide, container,
                false);
        txtPhone = view.findViewById(R.id.textNomPhone);
        txtPhone2 = view.findViewById(R.id.textNomPhone2);
        txtEmail = view.findViewById(R.id.textNomEmail);
        txtDetails = view.findViewById(R.id.plateaudetails);

        txtPhone.setOnTouchListener(this);
        txtPhone2.setOnTouchListener(this);
        txtEmail.setOnTouchListener(this);

        // user and asp are read once and kept. onTouch uses the same snapshots, and building the
        // email subject calls user.getName(), so user must not be null there.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        txtPhone.setText(asp.getAssphone1());
        txtPhone2.setText(asp.getAssphone2());
        txtEmail.setText(asp.getUrgenceEmail());
        txtDetails.setText(HtmlCompat.fromHtml(getString(R.string.text_guide_ass),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With entries on the back stack, popping returns to the previous fragment; with
                // none, the activity's own back handling runs.
                if (getParentFragmentManager().getBackStackEntryCount()>0) {
                    getParentFragmentManager().popBackStack();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // The action runs on ACTION_UP, so it fires when the finger lifts from a tap; a
            // scroll cancels the gesture instead.
            case MotionEvent.ACTION_UP: {
                // Each text view is matched by its id to the value it displays, so a tap calls or
                // mails exactly what is shown.
                switch (view.getId()) {
                    case R.id.textNomPhone: {
                        CallPhone.makeCall(asp.getAssphone1(), getContext());
                        break;
                    }
                    case R.id.textNomPhone2: {
                        CallPhone.makeCall(asp.getAssphone2(), getContext());
                        break;
                    }
                    case R.id.textNomEmail: {
                        // The subject is the user's name followed by a fixed request text, and the
                        // body is empty.
                        SendEmail.email(asp.getUrgenceEmail(),
                                user.getName() + ": Demande d'information", "",
                                getContext());
                        break;
                    }
                }
            }
        }
        // Returning true keeps the gesture on this view, so its ACTION_UP arrives.
        return true;
    }
}
