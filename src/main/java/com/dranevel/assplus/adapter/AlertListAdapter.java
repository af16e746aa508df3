/*
 * Binds AlertData items to alert_list_item rows and reports taps and long presses, by adapter
 * position, to two listeners passed in at construction. Each view holder looks up its views once
 * and registers itself as the row's click and long-click handler. The editing methods change
 * dataSet in place and then notify, so the RecyclerView stays in step with the very list the
 * caller handed in.
 */
package com.dranevel.assplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dranevel.assplus.R;
import com.dranevel.assplus.object.AlertData;

import java.util.List;

/**
 * Adapter for the alert list of AlertsFragment, one alert_list_item row per alert. dataSet is the
 * caller's own list, not a copy, so a caller that fills that list in place only has to notify.
 */
public class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.MyViewHolder> {

    private static final String TAG = "AlertListAdapter";
    /**
     * Shared with the caller: a change made here is seen by the caller, and a change made by the
     * caller needs a notify call here.
     */
    private List<AlertData> dataSet;
    private Context context;
    private RecyclerViewClickListener mListener;
    private RecyclerViewLongClickListener lListener;

    public AlertListAdapter(Context context, List<AlertData> dataSet, RecyclerViewClickListener mListener, RecyclerViewLongClickListener lListener) {
        this.context = context;
        this.dataSet = dataSet;
        this.mListener = mListener;
        this.lListener = lListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alert_list_item, parent, false);
        return new MyViewHolder(view, mListener, lListener);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AlertData alert = dataSet.get(position);

        holder.description.setText(alert.getEventDesc());
        holder.date.setText(alert.getDtTracker());
        holder.address.setText(alert.getAddress());
        // An alert whose validity is true is closed: it has left the notifications list.
        holder.status.setText(alert.getValidity() ? R.string.alerts_status_closed : R.string.alerts_status_open);
        holder.lastupdt.setText(alert.getDtServer());
        // The thumbnail is always set to the default alert icon, whatever the alert.
        holder.thumbnail.setImageResource(R.drawable.ic_alert_defaut);

        // Rows are recycled, so the photo view is hidden again when the alert has no photo.
        String photo = alert.getPhoto();
        // A non-empty photo value is loaded; for null or an empty string the view is made
        // INVISIBLE rather than GONE, so it keeps its space and rows have the same layout with or
        // without a photo.
        if (photo != null && !photo.isEmpty()) {
            holder.image.setVisibility(View.VISIBLE);
            // Glide loads the photo into a 64 by 64 pixel target, shows ic_email when loading
            // fails, and caches both the source and the resized image on disk.
            Glide.with(context)
                    .load(photo)
                    .apply(new RequestOptions().override(64, 64))
                    .error(R.drawable.ic_email)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);
        } else holder.image.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public void clear() {
        dataSet.clear();
        // notifyDataSetChanged rebinds every row without item animations; clear followed by addAll
        // gives a full refresh.
        notifyDataSetChanged();
    }

    public void addAll(List<AlertData> alertDataList) {
        dataSet.addAll(alertDataList);
        notifyDataSetChanged();
    }

    // Remove the item at position in the list
    public void removeItem(int position) {
        dataSet.remove(position);
        // Only the removed row is notified, so RecyclerView animates it out and shifts the rows
        // below it up by one.
        notifyItemRemoved(position);
    }

    // Remove All items from adapter, one notified removal each
    public void removeAllItem() {
        // Index 0 is removed each pass, so a list of three items gives three removals at position
        // 0, each notified and animated on its own.
        while (!dataSet.isEmpty()) {
            dataSet.remove(0);
            notifyItemRemoved(0);
        }
    }

    public interface RecyclerViewClickListener {
        void onClick(View view, int position);
    }

    public interface RecyclerViewLongClickListener {
        void onLongClick(View view, int position);
    }

    //The viewholder class
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView description, date, address, status, lastupdt, libelleAddress;
        public ImageView thumbnail, image;

        private RecyclerViewClickListener mListener;
        private RecyclerViewLongClickListener lListener;

        public MyViewHolder(View v, RecyclerViewClickListener listener, RecyclerViewLongClickListener llistener) {
            super(v);
            description = v.findViewById(R.id.description);
            date = v.findViewById(R.id.date_evnt);
            address = v.findViewById(R.id.Adresse);
            thumbnail = v.findViewById(R.id.thumbnail);
            libelleAddress = v.findViewById(R.id.libelleAddress);
            status = v.findViewById(R.id.status);
            lastupdt = v.findViewById(R.id.update);
            image = v.findViewById(R.id.image);
            mListener = listener;
            lListener = llistener;

            // The whole row is the target for both taps and long presses.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the adapter, which after
            // removals can differ from the position it was bound at.
            mListener.onClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            lListener.onLongClick(view, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            return true;
        }
    }
}
