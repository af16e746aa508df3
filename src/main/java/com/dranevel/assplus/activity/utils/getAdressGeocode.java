/*
 * Looks up one address for a latitude and longitude on a pool thread and posts it to a Handler.
 * getAddressAsyncTask only starts a GeocodeTask; the task joins the non-empty lines of the first
 * address found with ", " and, in a finally block, sends that text together with the callback as a
 * MSG_ADDRESS message, so the callback is handled on the handler's thread.
 */
package com.dranevel.assplus.activity.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dranevel.assplus.activity.other.GeocoderHandler;
import com.dranevel.assplus.activity.other.SaveEvent;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding off the main thread. The one-line address goes to the callback through the
 * handler (a GeocoderHandler); when no address is found or the lookup fails, the callback gets
 * an empty address, so it is always answered.
 */
public class getAdressGeocode {

    private static final String TAG = getAdressGeocode.class.getSimpleName();

    public void getAddressAsyncTask(final double latitude, final double longitude, final Context context,
                                    final Handler handler, final SaveEvent.GeoCallback callback) {
        // The application context is kept rather than the caller's, so a running lookup does not
        // hold on to an activity; THREAD_POOL_EXECUTOR lets several lookups run at once instead of
        // queueing on the serial default executor.
        new GeocodeTask(latitude, longitude, context.getApplicationContext(), handler, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A static nested class, so the task holds no reference to the outer object while it runs.
     */
    private static class GeocodeTask extends AsyncTask<Void, Void, Void> {
        private final double latitude;
        private final double longitude;
        private final Context context;
        private final Handler handler;
        private final SaveEvent.GeoCallback callback;

        GeocodeTask(double latitude, double longitude, Context context, Handler handler,
                    SaveEvent.GeoCallback callback) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.context = context;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays empty unless an address is found and has at least one non-empty line.
            String result = "";
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                if (addressList != null && !addressList.isEmpty()) {
                    Address address = addressList.get(0);
                    StringBuilder sb = new StringBuilder();
                    // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is
                    // skipped and result stays empty; with lines "1 rue A", "" and "Paris" the
                    // result is "1 rue A, Paris".
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        String line = address.getAddressLine(i);
                        if (line == null || line.isEmpty()) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(line);
                    }
                    result = sb.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to connect to Geocoder", e);
            } finally {
                // The message targets the given handler and carries the callback as its obj;
                // sendToTarget queues it on that handler's thread, and this runs after an
                // exception too.
                Message message = Message.obtain(handler, GeocoderHandler.MSG_ADDRESS, callback);
                Bundle bundle = new Bundle();
                bundle.putString(GeocoderHandler.KEY_ADDRESS, result);
                message.setData(bundle);
                message.sendToTarget();
            }
            return null;
        }
    }
}
