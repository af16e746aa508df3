/*
 * Shows the alerts stored in the local database as a swipeable list, sorted with
 * AlertData.Comparators.DTTRAKER and headed by a count. alertList is loaded from DatabaseHandler,
 * handed to AlertListAdapter and then refilled in place by every reload path. Pull-to-refresh and
 * long press first start a server session check and alert download (initUpdateAlert, then
 * updateAlert) before reloading from the database. A handler posted from onResume reloads from the
 * database every 10 seconds through DataLoadAsync. A tap opens MapFragment with the alert's fields
 * as JSON, and a left swipe deletes the alert's whole group on the server, then locally.
 */
package com.dranevel.assplus.activity.fragment;

import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveData;
import com.dranevel.assplus.activity.other.AlertDialogManager;
import com.dranevel.assplus.activity.utils.RecyclerItemTouchHelper;
import com.dranevel.assplus.adapter.AlertListAdapter;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.SendData;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertsFragment  extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener, MenuItem.OnActionExpandListener {
    private static final String TAG = "AlertsFragment";
    private OnFragmentInteractionListener mListener;
    /**
     * Set from the "url" argument in onCreateView; when the arguments hold no "url" key,
     * Bundle.getString returns null, so it becomes null rather than staying "".
     */
    public String ARAKA_HOST_NAME = "";
    private RecyclerView recyclerView;

    View detailListHeader;
    View view;
    LayerDrawable icon;
    private TextView emptyView;

    ListView mListView;
    private SwipeRefreshLayout swipeContainer;
    private AlertListAdapter mAdapter;
    private List<AlertData> alertList;
    DatabaseHandler db ;
    LoadObject loadObject;
    private CoordinatorLayout coordinatorLayout;
    AlertDialogManager alertDialog = new AlertDialogManager();
    private Handler handler = new Handler();
    SendData sendData=new SendData();
    SaveData ds=new SaveData();

    /**
     * Reloads alerts from the local database every 10 seconds by reposting itself, from onResume.
     * Every callback on the handler is removed in onPause, onStop and onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled 10 seconds from now, whether or not this load has
            // finished.
            new DataLoadAsync().execute(null, null, null);
            handler.postDelayed(this, 10000);
        }
    };

    BottomNavigationView navigation ;

    public AlertsFragment() {
        // Required empty public constructor
    }

    /**
     * url is stored only when non-null, but arguments are always set, so readBundle always
     * receives a bundle for fragments made here.
     */
    public static AlertsFragment newInstance(String url) {
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();

        if (url != null) {
            args.putString("url", url);
        }

        fragment.setArguments(args);

        return fragment;
    }

    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            ARAKA_HOST_NAME = bundle.getString("url");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; both menu callbacks below only defer to the
        // superclass.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are re-read on every view creation, as are the database handler and LoadObject
        // created below.
        readBundle(getArguments());
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_devices, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_alert));
        db = new DatabaseHandler(getContext());
        loadObject=new LoadObject(getContext());

        alertList = new ArrayList<>();
        // Initial load runs on the UI thread; later loads refill this same list object.
        alertList = db.getAllAlert();

        // Reports the alert count with the tag "list" to the host; a host not implementing the
        // interface only gets a printed stack trace here, while onResume throws for it.
        try {
            ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(alertList.size(),"list");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        Collections.sort(alertList, AlertData.Comparators.DTTRAKER);

        // Inflates a separate, detached copy of the activity layout just to reach a bottom
        // navigation view; it is not the view the activity displays.
        View vw=inflater.inflate(R.layout.activity_main, container, false);
        navigation = vw.findViewById(R.id.bottomNavigationView);

        MenuItem menuItem = navigation.getMenu().findItem(R.id.navigation_notify);

        recyclerView = view.findViewById(R.id.recycler_view_device);
        emptyView = view.findViewById(R.id.header);

        // Opens the selected alert on the map
        AlertListAdapter.RecyclerViewClickListener listener = (View view, int position) -> {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lat", alertList.get(position).getLat());
                jsonObject.put("lon", alertList.get(position).getLng());
                jsonObject.put("user_id", alertList.get(position).getUserId());
                jsonObject.put("desc", alertList.get(position).getEventDesc());
                jsonObject.put("date", alertList.get(position).getDtTracker());
                jsonObject.put("alt", alertList.get(position).getAltitude());
                jsonObject.put("imei", alertList.get(position).getImei());
                jsonObject.put("event_desc", alertList.get(position).getEventDesc());
                jsonObject.put("event_id", alertList.get(position).getEventID());
                jsonObject.put("type", alertList.get(position).getType());
                jsonObject.put("address", alertList.get(position).getAddress());
                jsonObject.put("photo", alertList.get(position).getPhoto());
                jsonObject.put("status", alertList.get(position).getValidity());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Fragment fragment;
            FragmentManager fragmentManager;

            // MapFragment receives the alert as a JSON string with keys such as lat, lon, imei and
            // status.
            fragment =MapFragment.newInstance(jsonObject.toString());

            fragmentManager = getActivity().getSupportFragmentManager(); // Récupère le FragmentManager
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replacing the R.id.frame container and adding the transaction to the back stack lets
            // Back return to this list.
            transaction.replace(R.id.frame, fragment);
            transaction.addToBackStack(null).commit();
        };


        // The session check and download run asynchronously; the adapter (and alertList, its own
        // list) is emptied and refilled in place with the stored rows.
        AlertListAdapter.RecyclerViewLongClickListener longListener = (View view, int position) -> {
            initUpdateAlert();
            mAdapter.removeAllItem();
            alertList.addAll(db.getAllAlert());
            Collections.sort(alertList, AlertData.Comparators.DTTRAKER);
            mAdapter.notifyDataSetChanged();
        };


        mAdapter = new AlertListAdapter(getContext(), alertList, listener, longListener);

        // One span makes the grid a single-column list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        // Attaches swipe handling built with 0 and ItemTouchHelper.LEFT that reports to this
        // fragment, so swipes arrive in onSwiped.
        new ItemTouchHelper(new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this)).attachToRecyclerView(recyclerView);


        swipeContainer = view.findViewById(R.id.swipe_container);

        // The pull gesture uses this anonymous listener, which calls fetchTimelineAsync(0) alone.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "---------setOnRefreshListener ");
                fetchTimelineAsync(0);
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Sets header text, colors and visibility for the initial list, including the empty case.
        showInfo();
        return view;
    }

    /**
     * Starts the asynchronous session check and download, then reloads from the database straight
     * away without waiting for that exchange; the spinner is stopped at the end so the pull
     * gesture can be repeated.
     */
    public void fetchTimelineAsync(int page) {
        Log.i(TAG, "---------fetchTimelineAsync ");
        initUpdateAlert();
        mAdapter.clear();

        // Filled in place: the adapter, the taps and the swipes share this list.
        alertList.addAll(db.getAllAlert());
        Collections.sort(alertList, AlertData.Comparators.DTTRAKER);

        mAdapter.notifyDataSetChanged();
        showInfo();
        swipeContainer.setRefreshing(false);
    }

    /**
     * Checks the session first; a reply containing an HTML doctype is handled by logging in again
     * with the user saved in PreferenceHelper, and any other reply goes straight to updateAlert.
     */
    public void initUpdateAlert(){
        Connected.checkSession(getActivity(), new VolleyListener() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "Retour checkSession: " + result);

                if(result.contains("DOCTYPE html")){
                    Toast.makeText(getContext(), "re-connexion.", Toast.LENGTH_LONG).show();
                    LoggedInUser loggedInUser = PreferenceHelper.getInstance(getContext()).getLoggedUser();

                    Connected.userLogin(getActivity(), loggedInUser.getAccount(), loggedInUser.getUserId(),loggedInUser.getPassword(), loggedInUser.getDeviceId(), new VolleyListener() {
                        @Override
                        public void onSuccess(String result) {
                            // Parsing json object response response will be a json object
                            // response contain error attribute is exist
                            JSONObject jsonBody;
                            try {
                                jsonBody = new JSONObject(result);

                                // optString gives "" for a missing or empty "Error", so only then
                                // does the download run; any other value is shown as a toast and
                                // an error dialog.
                                if (jsonBody.optString("Error").equals("")) {
                                    updateAlert();
                                } else {
                                    Toast.makeText(getContext(), jsonBody.getString("Error"), Toast.LENGTH_SHORT).show();

                                    SweetAlertDialog sDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                                    sDialog.setTitleText("Oops...")
                                            .setContentText(jsonBody.optString("Error"))
                                            .show();
                                }

                            } catch (JSONException e) {
                                // A login reply that is not JSON lands here and only shows a
                                // communication-error toast, with no download.
                                e.printStackTrace();
                                Toast.makeText(getContext(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    Toast.makeText(getContext(), "Connexion réussie.", Toast.LENGTH_LONG).show();
                    updateAlert();
            }
            }
        });
    }

    /**
     * Asks LoadObject to refresh the "alert" data with the fn_events page command
     * load_all_last_event, for the mobile client and an empty type.
     */
    public void updateAlert(){
        HashMap<String, String> params = new HashMap<>();
        params.put("page_cmd", "fn_events");
        params.put("cmd", "load_all_last_event");
        params.put("type", "");
        params.put("appli", "mobile");

        loadObject.updateData("alert",params);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending callback, which stops the 10-second reload chain.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first reload comes 10 seconds after resuming; since onPause clears the handler, each
        // resume starts one chain.
        handler.postDelayed(runnable, 10000);

        try {
            // Unlike onCreateView, a host that does not implement the listener fails here with a
            // ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * position picks the swiped alert in alertList; every alert the database holds in its group is
     * then deleted one request at a time, reusing one params map whose two keys are overwritten on
     * each pass.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        String response = "";
        HashMap<String, String> params = new HashMap<>();
        if (viewHolder instanceof AlertListAdapter.MyViewHolder) {
            int group=alertList.get(position).getGroup();

            List<AlertData> alertDataList = db.getAllAlertInGroup(group);
            for(AlertData alertData : alertDataList){
                params.put("cmd", "delete_events");
                params.put("event_id", ""+alertData.getEventID());

                // Only the response to the last request is kept, so the check below reflects the
                // final deletion alone. With an empty group response stays "", which shows the
                // error dialog; with no answer (no network, a timeout) it is null.
                response = sendData.executeRequest(getContext(), "fn_events", params);

                // The alert is deleted locally only once the server has deleted it.
                if (response != null && response.indexOf("OK") > -1)
                    db.deleteAlert(alertData);
            }

            if(response != null && response.indexOf("OK") > -1) {
                // Only the swiped row is removed from the adapter, at the holder's current adapter
                // position, even when its group held several alerts that were deleted locally.
                final int deletedIndex = viewHolder.getAdapterPosition();

                // remove the item from recycler view
                mAdapter.removeItem(deletedIndex);
            }else{
                // Shown when the last request's reply is null or lacks "OK"; the adapter is left
                // as it was.
                alertDialog.showAlertDialog( getContext(),"Erreur.", "Problème de suppression de la ligne.", false );
            }
        }
    }

    /**
     * Database reload for the 10-second runnable: the query runs on a background thread and the
     * results are applied on the UI thread.
     */
    public class DataLoadAsync extends AsyncTask<String, String, List<AlertData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<AlertData> doInBackground(String... notUsed) {
            List<AlertData> devices = db.getAllAlert();

            // The handler is closed after each read; the next read goes through the same db
            // object.
            db.close();
            return devices;
        }

        @Override
        protected void onPostExecute(List<AlertData> devices) {
            // Cleared and refilled in place rather than replaced, keeping the list object that the
            // adapter, taps and swipes use.
            alertList.clear();
            alertList.addAll(devices);

            Collections.sort(alertList, AlertData.Comparators.DTTRAKER);

            // On an empty result the header keeps its previous text and showInfo is not called, so
            // visibility is not updated.
            if(alertList.size() > 0){
                emptyView.setText("Liste des Alertes (" + alertList.size() + ")");
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "onRefresh ");
        fetchTimelineAsync(0);
        showInfo();
    }

    /**
     * Example: with 3 alerts the header reads "Liste des Alertes (3)" and both views show; with
     * none, the list is hidden and the header reads "Aucune Alerte" on the no-list background.
     */
    private void showInfo(){
        if (alertList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("Aucune Alerte");
            emptyView.setBackgroundColor(getResources().getColor(R.color.backgroundAlertNoList));
        } else {
            emptyView.setText("Liste des Alertes"+ " ("+alertList.size()+")");
            emptyView.setTextColor(getResources().getColor(R.color.header_text_color));
            emptyView.setBackgroundColor(getResources().getColor(R.color.backgroundAlertList));

            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning false from these expand and collapse callbacks tells the framework not to
        // expand or collapse the action view.
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * count is the number of alerts and context a tag; this fragment sends "list" from
         * onCreateView.
         */
        void onFragmentInteraction(int count, String context);
    }
}
