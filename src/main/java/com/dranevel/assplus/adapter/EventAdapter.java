/*
 * Displays a list of events and messages in a RecyclerView and filters it by text or by date.
 * onBindViewHolder decides for each row whether the description is a JSON event carrying a
 * category or a plain message, then fills the reused row views for that case. findIcon turns the
 * event type into a drawable id for the thumbnail. The filter searches FullList on a worker thread
 * and then replaces the contents of dataSet. clear, addAll, add and removeItem change both lists,
 * and holder clicks reach the constructor's listeners with the row's adapter position.
 */
package com.dranevel.assplus.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.utils.MathUtil;
import com.dranevel.assplus.object.EventData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the event list. dataSet is the list shown on screen, and the filter rewrites it in
 * place. FullList is a copy of every item, kept up by clear, addAll and add, and is what filtering
 * searches.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventHolder> implements Filterable {

    private static final String TAG = "EventAdapter";
    private static final String BOUCHON ="evts_embouteillage";
    private static final String ACCIDENT = "evts_accident";
    /**
     * Shared by all rows; onBindViewHolder picks bold for new items and normal otherwise.
     */
    private static Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    private static Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    private List<EventData> dataSet;
    private Context context;

    //Elements of the Event
    SimpleDateFormat dateFormat =new SimpleDateFormat("dd MMM HH:mm:ss");
    /**
     * Last-update format that includes the year, used only on event rows; dateFormat, with no
     * year, serves the row date and the numeric filter.
     */
    SimpleDateFormat dateFormat2 =new SimpleDateFormat("dd-MM-yyyy HH:mm");
    private RecyclerViewClickListener mListener;
    private RecyclerViewLongClickListener lListener;
    private ArrayList<EventData> FullList;

    /**
     * Known event types; fromStringSafe matches these names ignoring case, so "Accident" gives
     * accident, and any other text becomes notlisted.
     */
    private enum TypeEvent {
        agression, accident,maladie,chute,autre,malaise,medical,consultation,information,depanneur,message,notlisted
    }
    /**
     * dataSet is kept by reference, so the filter and the add and clear methods change the
     * caller's list as well.
     */
    public EventAdapter(Context context, List<EventData> dataSet, RecyclerViewClickListener mListener, RecyclerViewLongClickListener lListener) {
        this.context = context;
        // FullList is a separate copy, which clear, addAll (a refresh) and add keep in step with dataSet.
        this.FullList = new ArrayList<>(dataSet);
        this.dataSet = dataSet;
        this.mListener = mListener;
        this.lListener = lListener;
    }
    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alert_list_item, parent, false);
        return new EventHolder(view, mListener,lListener);
    }

    @Override
    public void onBindViewHolder(EventHolder holder, int position) {
        TimeZone tz = TimeZone.getDefault();
        // Rows are recycled, so each branch below sets the text and visibility of its views again;
        // skipping one would leave values from an earlier event on screen.
        EventData event = dataSet.get(position);
        String ttl = event.getEventDesc();
        long creationTime = event.getCreationTime();
        String address = event.getAddress();
        long lastUpdateTime = event.getLastupdateTime();
        String description = ttl;
        Date lastUpdate =null;
        boolean issimpledesc =true;
        try {
            // only a JSON description carrying a category is displayed as an event
            if (ttl.startsWith("{") && new JSONObject(ttl).has("category")) {
                issimpledesc = false;
            }
        }catch (JSONException ex){
            // a description that only starts like JSON is shown as a message
            Log.e(TAG, ""+ ex);
        }
        // The event branch needs a type not starting with "Message" and a JSON description with a
        // category; anything else takes the message branch, including malformed JSON.
        if(!event.getEventType().startsWith("Message") && !issimpledesc) {
            long sendTime = event.getSendTime();
            // parsing a string of JSON object in order to extract desc and address
            if (ttl.startsWith("{")) {
                // If a key is missing, getString throws and the fields read so far are kept:
                // without desc the raw JSON stays as the description, and without status, desc and
                // address are already set.
                try {
                    JSONObject jsonObject = new JSONObject(ttl);
                    description = jsonObject.getString("desc");
                    address = jsonObject.getString("address");
                    jsonObject.getString("status");

                } catch (JSONException er) {
                    Log.e(TAG, ""+ er);
                }
            }
            // Times are stored in seconds and Date wants milliseconds, so for example 90 becomes
            // 90000.
            Date date1 = new Date(sendTime * 1000L);
            // The time zone is set only in this branch. Because dateFormat is shared by every row
            // and copied by the filter, later formatting keeps the last zone that was set.
            dateFormat.setTimeZone(tz);
            holder.date.setText(dateFormat.format(date1));
            holder.libelleAddress.setText("Adresse");
            holder.address.setText(address);
            lastUpdate = new Date(lastUpdateTime * 1000L);
            Log.i("EventAdapter ", dateFormat2.format(lastUpdate) + " Odigine: " + event.getLastupdateTime());
            holder.lastupdt.setVisibility(View.VISIBLE);
            holder.lastupdt.setText(dateFormat2.format(lastUpdate));
            holder.description.setText(description);
            holder.status.setText(event.getEventStatus());
            holder.image.setVisibility(View.INVISIBLE);
        }
        else { // Messages
            // Messages take their date from creationTime, show the message text in the address
            // field under a "Message" label, and show the type as the description.
            Date date = new Date(creationTime * 1000L);
            description = ttl;
            holder.date.setText(dateFormat.format(date));
            holder.libelleAddress.setText("Message");
            holder.address.setText(description);
            holder.lastupdt.setVisibility(View.INVISIBLE);
            holder.description.setText(event.getEventType());
            lastUpdate = new Date(lastUpdateTime * 1000L);

            // Status reads "<status> le <last update>" here, unless the new-item block below
            // replaces it.
            holder.status.setText(event.getEventStatus()+" le "+dateFormat.format(lastUpdate));

            // The second image is shown only when the event has an image reference; it is loaded
            // at 64x64, with the mail icon on error.
            if(!event.getImage().isEmpty()){
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(event.getImage())
                        .apply(new RequestOptions().override(64,64))
                        .error(R.drawable.ic_email)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
            } else holder.image.setVisibility(View.INVISIBLE);

        }

        // New items (isnew above zero) get bold text and a red status holding only the status
        // word, which drops the " le ..." suffix set for messages. The else branch resets typeface
        // and colour because holders are reused.
        if(event.getIsnew()>0) {
            holder.description.setTypeface(bold);
            holder.date.setTypeface(bold);
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.red_btn_bg_pressed_color));
            holder.status.setText(event.getEventStatus());
        } else {
            holder.description.setTypeface(normal);
            holder.date.setTypeface(normal);
            holder.status.setTextColor(holder.date.getTextColors());// pour que la couleur de status soit comme date
        }

        int imageid = findIcon(event.getEventType());
        Glide.with(context)
                .load(imageid)
                .apply(new RequestOptions().override(128, 128))
                .error(R.drawable.ic_email)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumbnail);

    }

    /**
     * Resolves the drawable by name at run time with getIdentifier. Any type starting with
     * "Message", and any unknown type, keeps the default ic_message; "Malaise", for example,
     * lowercases to malaise and maps to ic_maladie.
     */
    public int findIcon(String eventType) {
        String et = eventType.startsWith("Message")? "message": eventType;
        TypeEvent tev = fromStringSafe(et.toLowerCase());
        String reskey ="ic_message";
        switch (tev){
            case agression: reskey ="ic_agression"; break;
            case accident: reskey ="ic_accident"; break;
            case maladie: reskey ="ic_maladie"; break;
            case chute: reskey ="ic_chute"; break;
            case autre: reskey ="ic_chute"; break;
            case malaise: reskey ="ic_maladie"; break;
            case information: reskey ="manual"; break;
            case medical: reskey ="timetable"; break;
            case consultation: reskey ="ic_telemedicine"; break;
            case depanneur: reskey ="panne_voiture"; break;
            case message: break;
            case notlisted: break;
            default: reskey =""; break;
        }
        if (reskey.isEmpty()) {
            return R.drawable.ic_alert_defaut;
        } else {
            return context.getResources().
                    getIdentifier(reskey, "drawable", context.getPackageName());
        }
    }

    /**
     * Compares the trimmed input with each enum name, ignoring case, so " CHUTE " gives chute;
     * unlike valueOf, an unknown name yields notlisted instead of an exception.
     */
    public static TypeEvent fromStringSafe(String et) {
        for (TypeEvent e : TypeEvent.values()) {
            if (e.name().equalsIgnoreCase(et.trim())) {
                return e;
            }
        }
        return TypeEvent.notlisted;  // <-- THE UNKNOWN VALUE
    }
    // This is the filter part
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<EventData> FilteredList ;
                if (constraint == null || constraint.length() == 0) {
                    FilteredList = FullList ;

                } else {
                    String filterPattern = constraint.toString().toLowerCase();
                    FilteredList = getFilteredResults(filterPattern);
                }
                FilterResults results = new FilterResults();
                results.values = FilteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                dataSet.clear();
                dataSet.addAll((List) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * If MathUtil.isNumeric accepts the pattern, it is matched against each creation date
     * formatted as "dd MMM HH:mm:ss", so "12" matches a day, hour, minute or second of 12. Any
     * other pattern is a substring search in the lowercased raw description, JSON text included.
     */
    protected List<EventData> getFilteredResults(String filterPattern) {
        // The filter runs on a background thread: its own copy of the formatter the rows use
        SimpleDateFormat dateFormat = (SimpleDateFormat) this.dateFormat.clone();
        List<EventData> FilteredList = new ArrayList<>();
        for (EventData item : FullList) {
            long creationTime = item.getCreationTime();
            Date date = new Date(creationTime * 1000L);
            String strdate = dateFormat.format(date);
            if(MathUtil.isNumeric(filterPattern)){
                if (strdate.contains(filterPattern)) {
                    FilteredList.add(item);
                }
            }else
                if (item.getEventDesc().toLowerCase().contains(filterPattern)) {
                FilteredList.add(item);
            }
        }
        return FilteredList;
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }
    /**
     * clear, addAll and add change both lists the same way and then redraw every row.
     */
    public void clear() {
        dataSet.clear();
        FullList.clear();
        notifyDataSetChanged();
    }
    public void addAll(List<EventData> alertDataList){
        dataSet.addAll(alertDataList);
        FullList.addAll(alertDataList);
        notifyDataSetChanged();
    }
    public void add(EventData event) {
        dataSet.add(event);
        FullList.add(event);
        notifyDataSetChanged();
    }
    //remove the item at position in the list and remove the alert in the full list
    public boolean removeItem(int position) {
        // Removes the row from the visible list first, then removes the first FullList item with
        // the same event id. Returns false when no id matches, although the row is already gone
        // from dataSet. Returning right after the removal stops the loop before its iterator is
        // used again.
        EventData event = dataSet.get(position);
        dataSet.remove(position);
        notifyItemRemoved(position);
        int id = event.getEventId();
        for (EventData item : FullList) {
            if(item.getEventId()==id){
                FullList.remove(item);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }
    // Remove All items from adapter
    public void removeAllItem() {
        // Empties dataSet one row at a time from the front and signals each removal at position 0;
        // FullList is left unchanged.
        while (!dataSet.isEmpty()) {
                dataSet.remove(0);
                notifyItemRemoved(0);
        }
    }
    // Notify after remove an item at position
    public void notifyRemoveAdapter(int position) {
        // Only signals the RecyclerView; the caller must already have changed dataSet at that
        // position.
        notifyItemRemoved(position);
    }

    // Notify after inserting an item at position
    public void notifyInsertAdapter(int position) {
        notifyItemInserted(position);
    }

    /**
     * Implemented by the owner of the list, which receives the tapped row view and its adapter
     * position.
     */
    public interface RecyclerViewClickListener {
        void onClick(View view, int position);
    }

    public interface RecyclerViewLongClickListener {
        void onLongClick(View view, int position);
    }

    //The viewholder class
    public class EventHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public TextView description, date,address,latlon,status,lastupdt,libelleAddress;
        public ImageView thumbnail,image;

        public RelativeLayout viewBackground, viewForeground;

        private RecyclerViewClickListener mListener;
        private RecyclerViewLongClickListener lListener;
        /**
         * Looks up the row's views once per holder so binding does not search the view tree again;
         * the whole row receives both click and long click.
         */
        public EventHolder(View v, RecyclerViewClickListener listener, RecyclerViewLongClickListener llistener) {
            super(v);
            description = v.findViewById(R.id.description);
            date = v.findViewById(R.id.date_evnt);
            address = v.findViewById(R.id.Adresse);
            thumbnail = v.findViewById(R.id.thumbnail);
            libelleAddress = v.findViewById(R.id.libelleAddress);
            status = v.findViewById(R.id.status);
            lastupdt = v.findViewById(R.id.update);
            image = v.findViewById(R.id.image);
            viewBackground = v.findViewById(R.id.view_background);
            viewForeground = v.findViewById(R.id.view_foreground);
            mListener = listener;
            lListener = llistener;

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(view, getAdapterPosition());
        }
        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so onClick does not also fire for the same
            // gesture.
            lListener.onLongClick(view, getAdapterPosition());
            return true;
        }
    }

}
