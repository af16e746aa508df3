/*
 * Shows a single list that merges stored events with stored alerts whose validity is false, read
 * from DatabaseHandler and sorted with EventData.Comparators.DTCREATE. The list is built in
 * onCreateView and rebuilt after each load that fetchTimelineAsync asks MainActivity for, which
 * pull-to-refresh, onResume and a confirmed delete all trigger. A tap opens a detail dialog and
 * marks the row as read, either locally or, for SOS alerts, on the server through MainActivity. A
 * swipe goes through removeItem, which asks for confirmation and offers an undo snackbar. Search
 * text filters the adapter and is kept so the filter can be reapplied after a cancelled delete.
 */
package com.dranevel.assplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.utils.Badge;
import com.dranevel.assplus.activity.utils.SwipeToDeleteCallback;
import com.dranevel.assplus.adapter.EventAdapter;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.EventData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks, tap, swipe and search listeners all read and write the shared eventList,
 * mAdapter and db, and most of them end by asking MainActivity to update its badge.
 */
public class EventFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = EventFragment.class.getSimpleName();
    DatabaseHandler db = null;
    private EventAdapter mAdapter;
    private TextView emptyView;
    private List<EventData> eventList;
    private List<EventData> tmpEvtList;
    private List<AlertData> alertList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The last swiped row and its index, kept so the confirm handler knows what to delete and
     * undoDelete knows where to put it back; set to null when the delete is cancelled.
     */
    private EventData mRecentlyDeletedItem;
    private int mRecentlyDeletedItemPosition;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Last text typed into the search box, reapplied to the adapter filter when a delete is
     * cancelled.
     */
    private String filterText = "";
    SearchView searchView;
    BottomNavigationView navigation;
    MainActivity mainAct;
    Badge qBadge;
    View badgeView;
    LoadObject loadObject;
    boolean isConnected =false;


    /**
     * The host activity gets the row count together with the label "list"; onCreateView casts
     * getActivity() to this interface and only logs a ClassCastException if the activity does not
     * implement it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int count, String context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the search menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        db = new DatabaseHandler(this.getContext());

        loadObject = new LoadObject(this.getContext());
        eventList = new ArrayList<>();
        alertList = new ArrayList<>();
        // Both tables are read on the calling thread while the view is created, so the first list
        // shows before any network load.
        alertList = db.getAllAlert();
        tmpEvtList = db.getAllEvent();
        eventList = loadEventList(tmpEvtList,alertList);
        // The count reported is that of the merged list (events plus invalid alerts); the sort
        // below does not change it.
        try {
            ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(eventList.size(),"list");
        } catch (ClassCastException e){
            e.printStackTrace();
        }
        Collections.sort(eventList, EventData.Comparators.DTCREATE);

        View bottomNav = inflater.inflate(R.layout.activity_main,container,false);
        navigation = bottomNav.findViewById(R.id.bottomNavigationView);
        mainAct = ((MainActivity) getActivity());


        recyclerView = rootView.findViewById(R.id.recycler_view_device);
        emptyView = rootView.findViewById(R.id.header);
        // Every value is read from eventList at the tapped adapter position, so this list and the
        // adapter must keep the same order. An empty image URI chooses a SweetAlert dialog with an
        // icon; any other URI chooses a custom AlertDialog with the image loaded by Glide.
        EventAdapter.RecyclerViewClickListener listener = (view, position) -> {
            // The send time is stored in seconds and multiplied by 1000 for Date, so a stored 60
            // becomes 60000 ms; the month name and digits follow the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm:ss");
            String imageURI = eventList.get(position).getImage();
            long date = eventList.get(position).getSendTime();
            Date netDate = (new Date(date * 1000));
            String title = eventList.get(position).getEventDesc();
            String displayText = eventList.get(position).getEventDesc();
            String address = eventList.get(position).getAddress();
            String status = eventList.get(position).getEventStatus();
            String strDate = sdf.format(netDate);
            // Fallback icon, kept when the JSON has a category other than 1 or 4.
            int icon = R.drawable.ic_telemedicine;
            LayoutInflater inflaterT = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertLayout = inflaterT.inflate(R.layout.dialog_custom_layout, null);
            TextView tvHeader1 = alertLayout.findViewById(R.id.tvHeader1);
            TextView tvRow1Col2 = alertLayout.findViewById(R.id.tvRow1Col2);
            TextView tvHeader2 = alertLayout.findViewById(R.id.tvHeader2);
            TextView tvRow2Col2 = alertLayout.findViewById(R.id.tvRow2Col2);
            TextView tvHeader3 = alertLayout.findViewById(R.id.tvHeader3);
            TextView tvRow3Col2 = alertLayout.findViewById(R.id.tvRow3Col2);
            TextView tvHeader4 = alertLayout.findViewById(R.id.tvHeader4);
            TextView tvRow4Col2 = alertLayout.findViewById(R.id.tvRow4Col2);
            tvHeader1.setText("Date:");
            tvRow1Col2.setText(strDate);
            tvHeader2.setText("Adresse:");
            tvRow2Col2.setText(address);
            tvHeader3.setText("Etat:");
            tvRow3Col2.setText(status);
            tvHeader4.setText("");
            tvRow4Col2.setText("");

            // Stays true when the description is not JSON, when it lacks "desc" (getString throws
            // before "category" is checked) or when it has no "category" key. Example:
            // {"desc":"Visit","category":4} gives title "Visit", the SMS icon and isMessage false.
            boolean isMessage = true;
            try {
                JSONObject jsonRootObject = new JSONObject(eventList.get(position).getEventDesc());
                title = jsonRootObject.getString("desc");
                int category=1;
                if(jsonRootObject.has("category")) {
                    category = jsonRootObject.getInt("category");
                    isMessage=false;
                }
                if (category==1)    icon = R.drawable.ic_calendar;
                if (category==4)    icon = R.drawable.ic_sms;

            } catch (JSONException e) {
                // description is not JSON: shown as a plain message
            }
            // Custom view of the SweetAlert dialog; it stays empty unless the message branch below
            // fills it.
            TextView input = new TextView(this.getContext());
            // A message shows the event type as its title and the raw description in row two in
            // place of the address, and uses the open-message icon, overriding any icon picked
            // from the JSON.
            if(eventList.get(position).getEventType().startsWith("Message") || isMessage) {
                title = eventList.get(position).getEventType();
                tvHeader2.setText("Message:");
                tvRow2Col2.setText(displayText);
                tvRow2Col2.setMovementMethod(new ScrollingMovementMethod());
                tvRow2Col2.setTextIsSelectable(true);
                input.setText(displayText);
                icon = R.drawable.ic_open_msg;
                input.setMaxHeight(600);
                input.setVerticalScrollBarEnabled(true);
                input.setTextIsSelectable(true);
            }
            if(imageURI.isEmpty()) {
                // Not cancellable by back or an outside touch, so only the OK button closes it.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setCanceledOnTouchOutside(false);
                sweetAlertDialog.setTitleText(title)
                        .setCustomView(input)
                        .setCustomImage(ResourcesCompat.getDrawable(getResources(), icon, null))
                        .setConfirmText("OK")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        });
                sweetAlertDialog.show();
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(this.getContext(), R.style.CustomAlertDialog).create();

                final View dialogLayout = inflaterT.inflate(R.layout.event_dialog_layout, null);
                dialog.setView(dialogLayout);
                // Asked for before show(), which is when the window is set up.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                Button buttonOk = dialogLayout.findViewById(R.id.buttonOk);
                final TextView alertTitle = dialogLayout.findViewById(R.id.alertTitle);
                final TextView alertBody = dialogLayout.findViewById(R.id.alertBody);
                final ImageView myImage = dialogLayout.findViewById(R.id.eventDialogImage);
                alertTitle.setText(title);
                alertBody.setText(displayText);
                // A URI that fails to load shows the email icon; DiskCacheStrategy.ALL keeps both
                // the source and the resized image on disk.
                Glide.with(this.getContext()).load(imageURI).
                        error(R.drawable.ic_email).
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        into(myImage);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
            // Read-marking happens only once, while the new flag is above zero. SOS alerts (their
            // description, as the title was replaced by the type above) are reported to the server
            // as "vu"; other events are marked "lu" locally with the current time in seconds.
            if (eventList.get(position).getIsnew() > 0) {
                eventList.get(position).setIsnew(0);
                if (displayText.startsWith("SOS")) {
                    db.setAlertToView(eventList.get(position).getEventId());
                    mainAct.updateAlertServer("vu", eventList.get(position).getEventId());
                } else {
                    eventList.get(position).setEventStatus("lu");
                    eventList.get(position).setLastupdateTime(System.currentTimeMillis()/1000);
                    db.setEventToView(eventList.get(position).getEventId());
                }
            }
            // Read-marking changed fields of the row, so the badge is recomputed and every visible
            // row is redrawn.
            mainAct.updateBadge();
            mAdapter.notifyDataSetChanged();
        };
        // A long press does nothing.
        EventAdapter.RecyclerViewLongClickListener longListener = new EventAdapter.RecyclerViewLongClickListener() {
            @Override
            public void onLongClick(View v, int position) {
            }
        };
        swipeContainer = rootView.findViewById(R.id.swipe_container);
        mAdapter = new EventAdapter(this.getContext(), eventList,listener,longListener);
        // A grid with one span lays the rows out as a single column.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(),1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // The callback is given both the adapter and this fragment; removeItem below is this
        // fragment's public entry point for deleting the row at an adapter position.
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(mAdapter, this);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
        // This anonymous listener, not the fragment's own onRefresh, is what the pull gesture
        // calls, so the badge is updated only when the load callback runs.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync(0);
            }
        });
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        // The keyboard shows a Done action; filtering already happens on every change.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Handling search text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit to SearchView's default handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Filters on every keystroke, so clearing the box with an empty string brings back
                // the full list.
                mAdapter.getFilter().filter(newText);
                filterText = newText;
                return true;
            }

        });

    }

    /**
     * page is not used. Once loaded, the list is rebuilt from the stored events and alerts as they
     * are then, so what was stored while loading shows too.
     */
    public void fetchTimelineAsync(int page) {
        mainAct.loadEvents(values -> {
            // The adapter is emptied before the database is read again, so rows removed since the
            // last load do not linger.
            mAdapter.clear();
            tmpEvtList = db.getAllEvent();
            alertList = db.getAllAlert();
            // eventList stays the adapter's own list (cleared above), which taps and swipes index.
            List<EventData> rows = loadEventList(tmpEvtList, alertList);
            // Sorted before being handed to the adapter, so adapter positions follow the same
            // creation order as in onCreateView.
            Collections.sort(rows, EventData.Comparators.DTCREATE);
            mAdapter.addAll(rows);
            // Stops the pull spinner; this is also harmless when the load came from onResume or a
            // delete and no pull was active.
            swipeContainer.setRefreshing(false);
            mAdapter.notifyDataSetChanged();
            mainAct.updateBadge();
        });

    }
    @Override
    public void onRefresh() {
        // Unlike the pull listener, this also updates the badge at once, before the load finishes,
        // and again in the load callback.
        fetchTimelineAsync(0);
        mainAct.updateBadge();
    }

    /**
     * The row and its index are saved and the undo snackbar is shown before the user answers the
     * dialog, so both are visible at the same time.
     */
    public void removeItem(int position) {
        mRecentlyDeletedItem = eventList.get(position);
        mRecentlyDeletedItemPosition = position;
        showUndoSnackbar();
        SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText("Demande de confirmation")
                .setContentText("Souhaitez-vous supprimer cette notification")
                .setConfirmText("Oui")
                .setCancelButton("Non", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // Cancelling reapplies the current filter so the swiped row is redrawn;
                        // nothing was deleted, so the undo has nothing to bring back.
                        mAdapter.getFilter().filter(filterText);
                        mRecentlyDeletedItem = null;
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // The server and database are only touched, and the list only reloaded,
                        // when the adapter reports that it removed the row.
                        if(mAdapter.removeItem(position)) {

                            mAdapter.notifyItemRemoved(position);
                            // The saved item decides what is deleted, as the adapter removal
                            // above has already taken it out of eventList.
                            try {
                                // An SOS description marks the alert invalid locally and sends
                                // "delete" to the server; any other row is deleted from the event
                                // table, with a toast when the database reports failure.
                                if (mRecentlyDeletedItem.getEventDesc().startsWith("SOS")) {
                                    db.invalidateAlert(mRecentlyDeletedItem.getEventId());
                                    mainAct.updateAlertServer("delete",mRecentlyDeletedItem.getEventId());
                                } else if(!db.deleteEvent(mRecentlyDeletedItem.getEventId()))
                                    Toast.makeText(getContext(), "Message non supprimé", Toast.LENGTH_LONG).show();
                            } catch (IndexOutOfBoundsException e){
                                Toast.makeText(getContext(), "Message non supprimé", Toast.LENGTH_LONG).show();
                            }
                            // An open search is closed before the reload so the reloaded list is
                            // not left filtered by stale text.
                            if(searchView != null && !searchView.isIconified()) {
                                searchView.setIconified(true);
                                searchView.onActionViewCollapsed();
                            }
                            fetchTimelineAsync(0);
                            mainAct.updateBadge();
                        }

                    }
                })
                .show();
    }

    private void showUndoSnackbar() {
        // Attached to the fragment's root view, so it must only be called while that view exists;
        // the undo action calls undoDelete.
        Snackbar snackbar = Snackbar.make(getView(), R.string.snack_bar_text,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snack_bar_undo, view -> undoDelete());
        snackbar.show();
    }

    private void undoDelete() {
        // Nothing comes back after a cancel. A deleted notification of the phone goes back into
        // the database; an SOS alert, deleted on the server too, comes back until the next refresh.
        if (mRecentlyDeletedItem == null) return;
        if (!mRecentlyDeletedItem.getEventDesc().startsWith("SOS"))
            mRecentlyDeletedItem.setEventId((int) db.addEvent(mRecentlyDeletedItem));
        // Reinserted at the saved index of eventList, which only lines up with the old row when
        // the list has not been reloaded or re-sorted since the swipe.
        eventList.add(mRecentlyDeletedItemPosition,
                mRecentlyDeletedItem);
        mAdapter.notifyInsertAdapter(mRecentlyDeletedItemPosition);
        mainAct.updateBadge();
    }

    private void updateNewMessage(int id){
        // Stores the status "Vu" and the current time in seconds for the event with this id.
        db.updateNewEvent(id,System.currentTimeMillis()/1000,"Vu");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Badge is refreshed whenever the view goes away, as read-marking and deletes here change
        // unread counts.
        mainAct.updateBadge();
    }

    @Override
    public void onStop() {
        super.onStop();
        mainAct.updateBadge();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Runs after every resume, including the first one after onCreateView, so the list built
        // there is replaced once the load answers.
        updateList();
    }

    public void updateList() {
        fetchTimelineAsync(0);
    }

    /**
     * Returns a new list: all stored events first, then one EventData for each alert whose
     * validity is false; the lists passed in are not changed. Alerts with validity true never
     * appear as rows.
     */
    public List<EventData> loadEventList(List<EventData> tmpEv,List<AlertData>alertList) {
        List<EventData> tmpEvent = new ArrayList<>();
        tmpEvent.addAll(tmpEv);
        int i;
        for (i = 0;i<alertList.size();i++) {
            if (alertList.get(i).getValidity() == false) {
                EventData event = new EventData();
                event.setEventId(alertList.get(i).getEventID());
                event.setDeviceId(alertList.get(i).getImei());
                event.setUser(alertList.get(i).getUserId());
                event.setName(alertList.get(i).getName());
                String desc = alertList.get(i).getEventDesc();
                String msgTitle = "message";
                // An "SOS" description yields its text from index 4 onward as the event type, so
                // "SOS xyz" gives "xyz" and a description of exactly "SOS" gives "". Any other
                // description gives the type "message".
                if (desc.startsWith("SOS")) {
                    msgTitle = desc.substring(Math.min(4, desc.length()));
                }
                event.setEventType(msgTitle);
                String status;
                // Work status 0 shows "Enregistrée", 1 shows "En cours de traitement" followed by
                // the job name on a new line, and any other value shows the alert's notes.
                switch (alertList.get(i).getWorkStatus()) {
                    case 0:
                        status = "Enregistrée";
                        break;
                    case 1:
                        status = "En cours de traitement\n" + alertList.get(i).getJobName();
                        break;
                    default:
                        status = alertList.get(i).getNotes();
                }
                event.setEventStatus(status);
                // The full description is kept, SOS prefix included, which is what the tap, delete
                // and undo code test with startsWith("SOS").
                event.setEventDesc(alertList.get(i).getEventDesc());

                // Send and creation time both come from the GPS time, so DTCREATE sorts alerts by
                // GPS time; the alert's own creation time is kept as the received time.
                event.setSendTime(alertList.get(i).get_dt_gps());
                event.setCreationTime(alertList.get(i).get_dt_gps());
                event.setReceivedTime(alertList.get(i).getCreationTime());
                event.setLastupdateTime(alertList.get(i).getLastUpdtTime());
                event.setLat(alertList.get(i).getLat());
                event.setLng(alertList.get(i).getLng());
                event.setAddress(alertList.get(i).getAddress());
                event.setImage(alertList.get(i).getPhoto());
                // The alert's event id is used both as the row id and as its key, and is what
                // setAlertToView, invalidateAlert and updateAlertServer are given.
                event.setEventKey(alertList.get(i).getEventID());
                // The new flag comes from the alert's timevalide value, so a tap only marks the
                // alert as seen when that value is above zero.
                event.setIsnew(alertList.get(i).getTimevalide());
                tmpEvent.add(event);
            }
        }
        return  tmpEvent;
    }
}
