/*
 * Shows a guide text and a contact name from the stored asp record. When that name is present, it
 * shows the contact's email and phone and lets a tap on either one send an email or place a call.
 * When the name is null or empty, both fields are blanked and their icons removed. The toolbar's
 * navigation button pops the fragment back stack. If the stack is empty, it registers a back
 * callback and dispatches back at once, which finishes the activity.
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
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SendEmail;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

public class CotisationsGuideFragment extends Fragment implements View.OnTouchListener {

    DatabaseHandler mdb;
    UserData user = null;
    AspData asp = null;
    private static final String TAG = "CotisationsGuideFragment";

    private TextView txtEmail, txtPhone, namecoti, txtDetails;

    public CotisationsGuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cotisations_guide, container, false);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        txtEmail = v.findViewById(R.id.textInfoCotiEmail);
        txtPhone = v.findViewById(R.id.textInfoCotiPhone);
        namecoti = v.findViewById(R.id.textCotisation);
        txtDetails = v.findViewById(R.id.cotidetails);

        txtEmail.setOnTouchListener(this);
        txtPhone.setOnTouchListener(this);

        // user and asp stay in fields because onTouch reads them for the email subject, the
        // address and the number.
        mdb = new DatabaseHandler(getContext());
        user = mdb.getUser();
        asp = mdb.getAspData();
        String namec = asp.getNamecot();
        txtDetails.setText(HtmlCompat.fromHtml(getString(R.string.text_guide_cot), HtmlCompat.FROM_HTML_MODE_LEGACY));
        namecoti.setText(namec);

        // Both a null and an empty name fall to the blank branch.
        if(namec != null && !namec.isEmpty()) {
            txtEmail.setText(asp.getCotiemail1());
            txtPhone.setText(asp.getCotiphone1());
            txtPhone.setOnTouchListener(this);
            txtEmail.setOnTouchListener(this);
        }
        else{
            txtPhone.setText("");
            txtEmail.setText("");
            // Passing zero resource ids removes any drawables set in the layout, so the blanked
            // fields show no icon either.
            txtPhone.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            txtEmail.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vérifiez si l'action peut être déléguée au FragmentManager
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    // Effectuez le pop de la pile de fragments.
                    getParentFragmentManager().popBackStack();
                } else {
                    // Si la pile de fragments est vide, déléguez l'action à l'onBackPressedDispatcher,
                    // puis lancez-la tout de suite
                    requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                        // The callback is tied to the view's lifecycle owner, so it is removed
                        // once this view is destroyed.
                        @Override
                        public void handleOnBackPressed() {
                            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                                getParentFragmentManager().popBackStack();
                            } else {
                                // Si la pile de fragments est vide, fermez l'activité
                                requireActivity().finish();
                            }
                        }
                    });
                    // The dispatcher runs the most recently added enabled callback, which is the
                    // one just registered. With an empty stack it therefore finishes the activity.
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The action fires when the finger lifts from a tap; a scroll cancels the gesture instead.
        // Returning true keeps the gesture on this view, so its ACTION_UP arrives.
        if(event.getAction()==MotionEvent.ACTION_UP)
        {
            switch (v.getId()){
                case R.id.textInfoCotiEmail:
                    // The subject is the user's name plus a fixed suffix, for example "Dupont:
                    // Demande d'information", and the body is empty.
                    SendEmail.email(asp.getCotiemail1(), user.getName() + ": Demande d'information", "",getContext());
                    break;
                case R.id.textInfoCotiPhone:
                    CallPhone.makeCall(asp.getCotiphone1(), getContext());
                    break;
            }
        }
        return true;
    }
}
