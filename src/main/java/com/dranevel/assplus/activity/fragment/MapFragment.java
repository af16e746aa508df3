package com.dranevel.assplus.activity.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranevel.assplus.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the alert AlertsFragment opens on a tap: its place, description, date, address and
 * status. The map is a plain stand-in for a map, a coloured box that gives the alert's
 * coordinates; no map renderer is used. The alert comes as the JSON text AlertsFragment builds
 * (keys lat, lon, desc, date, address, status, among others).
 */
public class MapFragment extends Fragment {
    private static final String TAG = "MapFragment";
    private static final String ARG_JSON = "json";
    /**
     * Used when the fragment has no arguments; every field then shows its fallback.
     */
    private String json = "{}";

    public MapFragment() {
        // Required empty public constructor
    }

    public static MapFragment newInstance(String json) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_JSON, json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            json = getArguments().getString(ARG_JSON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_alert, container, false);

        TextView position = view.findViewById(R.id.map_position);
        TextView description = view.findViewById(R.id.map_description);
        TextView date = view.findViewById(R.id.map_date);
        TextView address = view.findViewById(R.id.map_address);
        TextView status = view.findViewById(R.id.map_status);

        try {
            JSONObject alert = new JSONObject(json);
            // A missing or non-numeric lat or lon gives NaN, shown as "NaN". For example,
            // {"lat":48.5} shows 48.5 and NaN.
            position.setText(getString(R.string.alerts_map_position,
                    String.valueOf(alert.optDouble("lat")), String.valueOf(alert.optDouble("lon"))));
            // Missing text keys show as empty text.
            description.setText(alert.optString("desc"));
            date.setText(alert.optString("date"));
            address.setText(alert.optString("address"));
            // status is the alert's validity: true once the alert is closed.
            status.setText(alert.optBoolean("status") ? R.string.alerts_status_closed : R.string.alerts_status_open);
        } catch (JSONException e) {
            // Only the parse can throw, so with bad text no field is set and the views keep the
            // layout's text.
            Log.e(TAG, "" + e);
        }
        return view;
    }
}
