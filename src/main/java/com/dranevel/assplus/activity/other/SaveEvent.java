/*
 * Creates local event records and builds event payloads from a device location. creatEventNew and
 * getAddresEvent both turn a coordinate into an address asynchronously through getAdressGeocode
 * and pass the result to a callback supplied by the caller. The JSON that creatEventNew builds
 * carries the address, desc, status, type, lat and lon keys that saveEventLocal reads.
 * saveEventLocal opens its own DatabaseHandler, inserts an EventData row for the stored user,
 * fills in the remaining fields and writes them back by the new row id. getEventId then returns
 * that id.
 */
package com.dranevel.assplus.activity.other;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dranevel.assplus.activity.utils.getAdressGeocode;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveEvent {
    DatabaseHandler mdb;
    long eventId;
    UserData user = null;
    private Context context;
    /**
     * The time comes before the date, and the month before the day; creatEventNew stamps its date
     * key with this format.
     */
    String pattern = "HH:mm:ss MM-dd-yyyy";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, new Locale("fr", "MG"));
    public SaveEvent(Context context) {
        this.context = context;
    }

    public long getEventId() {
        return this.eventId;
    }

    /**
     * Requires the address, desc, lat and lon keys, and a stored user. A missing key throws
     * JSONException before anything is inserted. status and type default to an empty string, and
     * the times are Unix seconds.
     */
    public long saveEventLocal(JSONObject jsonObject) throws JSONException {
        long currentTime = System.currentTimeMillis()/1000;
        mdb = new DatabaseHandler(context);
        user = mdb.getUser();
        String baseAddress = jsonObject.getString("address");
        String status = jsonObject.has("status")?jsonObject.getString("status"):"";
        String type = jsonObject.has("type")?jsonObject.getString("type"):"";
        // The creation and update times are the same timestamp, and the address starts empty; the
        // real address is written only by the update below.
        EventData eventData = new EventData(user.getImei(), user.getUser(),type, jsonObject.getString("desc"), status ,currentTime, currentTime , jsonObject.getDouble("lat"), jsonObject.getDouble("lon"), "");
        long insertId = mdb.addEvent(eventData);
        // A result of -1 skips the update, but -1 is still stored in eventId and returned, so
        // callers must check for it.
        if (insertId != -1) {
            eventData.setSendTime(currentTime);
            // With address "A" and complement "B", the stored address is "A\nB"; without
            // complement, it is just "A".
            String finalAddress = jsonObject.has("complement") ? baseAddress + "\n" + jsonObject.getString("complement") : baseAddress;
            eventData.setAddress(finalAddress);

            if (jsonObject.has("eventkey")) {
                eventData.setEventKey(jsonObject.getLong("eventkey"));
            }
            eventData.setIsnew(30);

            mdb.updateEventwIdx(insertId, eventData); // Utilise l’id retourné
        } else {
            Log.d("DB_INSERT", "Insertion failed");
        }

        this.eventId = insertId;
        mdb.close();
        return insertId;
    }


    /**
     * The user is read and the handler closed before the lookup starts, so the async block uses
     * only the in-memory user. The callback runs after geocoding answers and only if every put
     * succeeds; a JSONException means it is never called.
     */
    public void creatEventNew(Location location, String type, String desc, String status, EventCallback callback){
        JSONObject jsonObject = new JSONObject();
        DatabaseHandler mdb = new DatabaseHandler(context);
        user = mdb.getUser();
        mdb.close();

        getAdressGeocode geocode = new getAdressGeocode();
        GeocoderHandler handler = new GeocoderHandler();
        geocode.getAddressAsyncTask(location.getLatitude(), location.getLongitude(), context,handler, address -> {
            try {
                jsonObject.put("name", user.getName());
                jsonObject.put("prenom", user.getFirstname());
                jsonObject.put("email", user.getEmail());
                jsonObject.put("tel", user.getPhoneNum());
                // The date is taken when the geocoder answers, not when this method was called.
                jsonObject.put("date",   simpleDateFormat.format(new Date()));
                jsonObject.put("desc", desc);
                jsonObject.put("address", address);
                jsonObject.put("status",status);
                jsonObject.put("category", 4);
                jsonObject.put("type", type);
                jsonObject.put("lat", location.getLatitude());
                jsonObject.put("lon", location.getLongitude());
                callback.onEventCreated(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }
    public interface EventCallback {
        void onEventCreated(JSONObject event);
    }

    /**
     * Runs the same asynchronous lookup as creatEventNew, but passes the address straight to the
     * callback without reading the database.
     */
    public void getAddresEvent(Location location, GeoCallback callback){
        getAdressGeocode geocode = new getAdressGeocode();
        GeocoderHandler handler = new GeocoderHandler();
        geocode.getAddressAsyncTask(location.getLatitude(), location.getLongitude(), context,handler, address -> callback.onAddressFinded(address));

    }

    public interface GeoCallback{
        void onAddressFinded(String address);
    }

}
