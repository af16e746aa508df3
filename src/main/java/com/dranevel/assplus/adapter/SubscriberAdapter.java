/*
 * Shows each string of an array as one text row, trimmed of surrounding spaces. The array is used
 * as given: its length is the row count and its entries are read at bind time.
 */
package com.dranevel.assplus.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.assplus.R;

/**
 * Adapter for the subscriptions list of the profile. Each entry of dataSet is one subscription
 * name, shown in its own list_item_card_subscriber row.
 */
public class SubscriberAdapter extends RecyclerView.Adapter<SubscriberAdapter.SubscriberHolder> {

    private String[] dataSet;

    public SubscriberAdapter(String[] dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public SubscriberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_card_subscriber, parent, false);
        return new SubscriberHolder(view);
    }

    @Override
    public void onBindViewHolder(SubscriberHolder holder, int position) {
        // Spaces around each entry are removed only for display, so " Alerte " shows as "Alerte"
        // while the array keeps its value.
        holder.subscriberName.setText(dataSet[position].trim());
    }

    @Override
    public int getItemCount() {
        return dataSet.length;
    }

    //The viewholder class
    public class SubscriberHolder extends RecyclerView.ViewHolder {
        TextView subscriberName;

        public SubscriberHolder(View itemView) {
            super(itemView);
            this.subscriberName = itemView.findViewById(R.id.subscriber_name);
        }
    }
}
