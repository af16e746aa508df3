/*
 * Sends POST requests through a shared Volley queue to a single server URL, choosing the action
 * with page_cmd and cmd form fields and adding a cookie header, then writes the replies into the
 * local database. loadData and updateData choose a request from a command string. Object data goes
 * to parseObjectLists, which passes a JSON object to SaveData and a JSON array to saveUserData;
 * event data goes through parseEventsLists and saveSettings, which add or replace alerts. Response
 * listeners drop HTML pages that do not mention Timeout. checkConnection and reConnect test the
 * session and log in again with stored credentials.
 */
package com.dranevel.assplus.network;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveData;
import com.dranevel.assplus.activity.utils.JsonUtil;
import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadObject {
    private static final String TAG = "LoadObjectLists";
    /**
     * Every request in this class POSTs to this one URL; the server tells the actions apart only
     * by the page_cmd and cmd fields that each getParams adds.
     */
    private String registerURL = AppConfig.URL_SERVER + AppConfig.APP_PATH;
    /**
     * Used for toasts, the Volley singleton and each DatabaseHandler; checkConnection and
     * reConnect also cast it to Activity, so for those it must be one.
     */
    Context context;

    public LoadObject(Context context) {
        this.context = context;
    }

    /**
     * Dispatches on cmd: "aspData" and "userData" both fetch object data and hand the reply to
     * parseObjectLists, and "events" fetches the latest events; any other cmd sends nothing. imei
     * is read only for "userData".
     */
    public void loadData(String cmd, String imei) {
        switch (cmd) {
            case "aspData":
                // An empty imei makes loadObjectData request load_object_asp_data instead of
                // per-user data. This empty onError is never reached, because loadObjectData's
                // error listener shows its own toast and does not call the callback.
                loadObjectData("", new VolleyCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        parseObjectLists(result.toString());
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
                break;
            case "userData":
                // imei must be non-null because loadObjectData's getParams calls isEmpty on it; an
                // empty string falls back to the asp-data request.
                loadObjectData(imei, new VolleyCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        parseObjectLists(result.toString());
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
                break;
            case "events":
                // Replies go straight to parseEventsLists, which stores them as alerts.
                loadObjectDataAsync();
                break;
        }
    }

    /**
     * The callbacks run asynchronously, so the returned value is usually still null.
     */
    public String updateData(String cmd, HashMap<String, String> params) {
        // A one-element array lets the anonymous callbacks write a value that the enclosing method
        // can read; a plain local String could not be assigned from inside them.
        final String[] retour = {null};
        // A cmd other than the three cases sends no request and returns null.
        switch (cmd) {
            case "config":
                updateObjectData(params, new VolleyCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        String response = result.toString();
                        retour[0] = response;
                        // Any reply that contains "OK" anywhere counts as success, for example
                        // "OK" or "update OK"; any other text shows the failure toast instead.
                        if (response.indexOf("OK") > -1) {
                            Log.i(TAG, "Maj: " + response);
                        } else {
                            Toast.makeText(context, "Problème mise à jour du régistre.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        Toast.makeText(context, "Problème mise à jour du régistre.", Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case "events":
                updateObjectData(params, new VolleyCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        String response = result.toString();
                        if (response.indexOf("OK") > -1) {
                            Log.i(TAG, "Maj: " + response);
                        } else {
                            Toast.makeText(context, "Problème de création d'évenement.", Toast.LENGTH_LONG).show();                        }
                        retour[0] = response;
                    }

                    @Override
                    public void onError(String result) {
                        Toast.makeText(context, "Problème de création d'évenement.", Toast.LENGTH_LONG).show();

                    }
                });
                break;
            case "alert":
                updateObjectData(params, new VolleyCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        // The reply to an alert update is treated as event data and stored through
                        // parseEventsLists, not returned.
                        parseEventsLists(result.toString());
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
                break;
        }

        return retour[0];
    }

    /**
     * Sends the object-data request. A reply that passes the HTML check goes to
     * callback.onSuccess, while a network error is logged and shown as a toast without calling
     * callback.onError.
     */
    public void loadObjectData(final String imei, final VolleyCallBack callback) {
        StringRequest loadObjDataRequest = new StringRequest(Request.Method.POST, registerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String Response) {
                        // Forwards the reply when it is null, mentions Timeout, or is not an HTML
                        // page. For example, "<!DOCTYPE html>..." without Timeout is dropped and
                        // the callback never runs, while a JSON string is forwarded.
                        if (Response == null || Response.contains("Timeout") || !Response.contains("DOCTYPE html")) {
                            callback.onSuccess(Response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        Log.i(TAG, "VolleyError: " + volleyError);
                        Toast.makeText(context,
                                volleyError.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            // Volley calls this when it builds the POST body, so imei is read at send time, not
            // when the request is created.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page_cmd", "fn_objects");


                if (!imei.isEmpty()) {
                    params.put("cmd", "load_object_user_data");
                    params.put("imei", imei);
                } else {

                    params.put("cmd", "load_object_asp_data");
                }
                params.put("appType", AppConfig.APP_TYPE);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The cookie string is read from CookieHandler each time Volley builds the
                // headers, so it reflects whatever CookieHandler holds at send time.
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }
        };
        // Sets a 20000 ms initial timeout; a negative retry count leaves Volley no retries, so the
        // request is tried once.
        loadObjDataRequest.setRetryPolicy(new DefaultRetryPolicy(20000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(context).addToRequestQueue(loadObjDataRequest);
    }

    /**
     * Fetches the latest events and stores them through parseEventsLists. No retry policy is set
     * here, so Volley's default policy applies rather than the 20 s one used by the other loaders.
     */
    public void loadObjectDataAsync() {

        StringRequest loadObjDataRequest = new StringRequest(Request.Method.POST, registerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String Response) {
                        // Same filter as in loadObjectData, so a null reply or one mentioning
                        // Timeout also reaches parseEventsLists.
                        if (Response == null || Response.contains("Timeout") || !Response.contains("DOCTYPE html")) {
                            parseEventsLists(Response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        // VolleyError here is the same-package helper, not Volley's class, which
                        // is why the parameter type is written fully qualified; the message it
                        // returns is discarded.
                        VolleyError.getVolleyError(volleyError);
                    }
                }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page_cmd", "fn_events");
                params.put("cmd", "load_all_last_event");
                params.put("type", "");
                params.put("appli", "mobile");
                params.put("appType", AppConfig.APP_TYPE);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(loadObjDataRequest);
    }

    /**
     * Works like loadObjectData, but the fn_events command comes from the caller and the reply
     * goes to the callback unparsed. For example, cmd "load_all_last_event" builds the same form
     * fields as loadObjectDataAsync.
     */
    public void loadEventData(final String cmd, final VolleyCallBack callback) {

        StringRequest eventDataRequest = new StringRequest(Request.Method.POST, registerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String Response) {
                        if (Response == null || Response.contains("Timeout") || !Response.contains("DOCTYPE html")) {
                            callback.onSuccess(Response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        Log.i(TAG, "VolleyError: " + volleyError);
                        Toast.makeText(context,
                                volleyError.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page_cmd", "fn_events");
                params.put("cmd", cmd);
                params.put("type", "");
                params.put("appli", "mobile");
                params.put("appType", AppConfig.APP_TYPE);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }
        };
        eventDataRequest.setRetryPolicy(new DefaultRetryPolicy(20000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(context).addToRequestQueue(eventDataRequest);
    }

    /**
     * Sends a settings object-list request for page 1 with up to 500 rows, sorted by name
     * ascending; its error listener only logs the helper's message.
     */
    public void loadObjectLists() {

        StringRequest loadObjListRequest = new StringRequest(Request.Method.POST, registerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String Response) {
                        if (Response != null && !Response.contains("Timeout") && !Response.contains("DOCTYPE html")) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        String message = VolleyError.getVolleyError(volleyError);
                        Log.i(TAG, "VolleyError: " + message);
                    }
                }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page_cmd", "fn_settings");
                params.put("cmd", "load_object_list");
                params.put("rows", "500");
                params.put("page", "1");
                params.put("sidx", "name");
                params.put("sord", "asc");
                params.put("appType", AppConfig.APP_TYPE);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(loadObjListRequest);
    }

    /**
     * Sends the caller's form fields unchanged plus appType. params must hold a non-null "cmd",
     * because it is read before sending. Replies that pass the HTML check go to
     * callback.onSuccess, and network errors go to callback.onError with the helper's message.
     */
    public void updateObjectData(final HashMap<String, String> params, final VolleyCallBack callback) {


        /** Creating an event cancels the pending requests tagged "create_event_data_tag".
         * Every request sent here carries that tag.
         */
        if (params.get("cmd").equals("create_event_data")) {
            Log.i(TAG,"create_event_data suppress Volley Queue ");
            // Volley delivers nothing for cancelled requests, so the callbacks of those pending
            // updates never run, whatever their cmd.
            VolleySingleton.getInstance(context).getRequestQueue().cancelAll("create_event_data_tag");

        }

        StringRequest updateObjDataRequest = new StringRequest(Request.Method.POST, registerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String Response) {
                        if (Response == null || Response.contains("Timeout") || !Response.contains("DOCTYPE html")) {
                            callback.onSuccess(Response);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        // The helper turns Volley's error into a message string; updateData shows
                        // a toast on it for config and events and ignores it for alert.
                        String message = VolleyError.getVolleyError(volleyError);
                        callback.onError(message);
                    }
                }) {
            protected Map<String, String> getParams() {
                // Copies into a new map so that adding appType does not modify the caller's
                // HashMap; the copy is made when Volley builds the body, so entries changed before
                // sending are included.
                Map<String, String> paramValues = new HashMap<String, String>();
                for (Map.Entry<String, String> entry: params.entrySet()) {
                    paramValues.put(entry.getKey(), entry.getValue());
                }
                paramValues.put("appType", AppConfig.APP_TYPE);
                return paramValues;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }
        };

        // Tagged before queueing so that a later create_event_data call can cancel this request
        // while it is still pending.
        updateObjDataRequest.setTag("create_event_data_tag");
        // Allows zero retries, so each update is attempted once and a failure goes straight to the
        // error listener.
        updateObjDataRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(context).addToRequestQueue(updateObjDataRequest);
    }

    /**
     * Asks Connected to check the session. A reply containing an HTML page is taken as a lost
     * session and triggers reConnect; any other reply shows a success toast.
     */
    public void checkConnection() {
        Connected.checkSession((Activity) context, new VolleyListener() {
            @Override
            public void onSuccess(final String message) {

                if (message.contains("DOCTYPE html")) {
                    Toast.makeText(context, "Problème de connexion.", Toast.LENGTH_LONG).show();
                    reConnect();
                } else {

                    Toast.makeText(context, "Connexion réussie.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    public void reConnect() {
        // Credentials come from the stored logged-in user; the login reply is inspected only for
        // an Error field.
        LoggedInUser user = PreferenceHelper.getInstance(context).getLoggedUser();
        Connected.userLogin((Activity) context,user.getAccount(), user.getUserId(), user.getPassword(), user.getDeviceId(), new VolleyListener() {
            @Override
            public void onSuccess(final String message) {
                try {
                    JSONObject response = new JSONObject(message);
                    // optString returns "" when Error is absent, so only a non-empty Error shows
                    // the toast and the dialog; a successful login shows nothing.
                    if (!(response.optString("Error").equals(""))) {
                        Toast.makeText(context, response.getString("Error"), Toast.LENGTH_SHORT).show();
                        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(response.optString("Error"))
                                .show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON ends here, and the user sees no message.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The two checks run independently: text JsonUtil reports as an object goes to
     * SaveData.savAspData, an array goes to saveUserData, and anything else is ignored.
     */
    private void parseObjectLists(String data) {
        if (JsonUtil.isJSONObject(data)) {
            try {
                JSONObject obj = new JSONObject(data);
                SaveData.savAspData(new DatabaseHandler(context), obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (JsonUtil.isJSONArray(data)) {
            try {
                saveUserData(new JSONArray(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A single JSON object is added as one alert through saveSettings("lastEvent"); an array
     * replaces every stored alert through deleteAllAlert followed by saveSettings("allEvent").
     */
    public void parseEventsLists(String data) {
        int last_id = 0;
        DatabaseHandler db = new DatabaseHandler(context);
        if (JsonUtil.isJSONObject(data)) {
            try {
                JSONObject obj = new JSONObject(data);
                saveSettings("lastEvent", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        if (JsonUtil.isJSONArray(data)) {
            try {
                JSONArray eventsArray = new JSONArray(data);
                // Each element must be an object whose event_id parses as an int, otherwise
                // Integer.valueOf throws NumberFormatException out of this method. For example,
                // ids "7" and "12" leave last_id at 12.
                for (int i = 0; i < eventsArray.length(); i++) {
                    JSONObject eventObj = (JSONObject) eventsArray.get(i);
                    int number = Integer.valueOf(eventObj.getString("event_id"));
                    if (number > last_id) {
                        last_id = number;
                    }
                }
                // Deleting after the loop means a JSONException while reading the array leaves the
                // old alerts in place.
                db.deleteAllAlert();
                saveSettings("allEvent", eventsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }


    }

    public interface ObjectLoadCallback {
        void onObjectLoaded(Object obj);
    }

    /**
     * Opens its own DatabaseHandler, separate from the caller's. "lastEvent" parses data again and
     * needs every listed key, because each getX throws JSONException when a key is missing or has
     * the wrong type. "allEvent" passes the raw JSON text to addListAlert, and any other type
     * stores nothing.
     */
    public void saveSettings(String type, Object data) throws JSONException {

        DatabaseHandler db = new DatabaseHandler(context);

        switch (type) {
            case "lastEvent":
                JSONObject json_de = new JSONObject(data.toString());
                AlertData alertData = new AlertData(json_de.getInt("event_id"), json_de.getString("user_id"),
                        json_de.getString("event_desc"), json_de.getString("imei"),
                        json_de.getString("dt_tracker"), json_de.getDouble("lat"),
                        json_de.getDouble("lng"), json_de.getDouble("altitude"),
                        json_de.getInt("angle"), json_de.getInt("speed"),
                        json_de.getString("name"), json_de.getInt("group"),
                        json_de.getDouble("fuel"), json_de.getDouble("rmp"),
                        json_de.getDouble("tempo"), json_de.getString("photo"));
                alertData.setAddress(json_de.getString("address"));
                alertData.setNotifySystem(json_de.getString("notify_system"));
                // gpstime must be readable as a long; it is stored through set_dt_gps, separately
                // from the dt_tracker string.
                alertData.set_dt_gps(json_de.getLong("gpstime"));
                db.addAlert(alertData);
                break;

            case "allEvent":
                db.addListAlert(data.toString());
                break;

        }
        db.close(); // Closing database connection
    }

    /**
     * Existing users are deleted once the whole array has parsed, so a parse failure part-way
     * through keeps them. An empty array leaves the user table empty (addUser stores no null user).
     */
    public void saveUserData(JSONArray json_de) {
        DatabaseHandler db = new DatabaseHandler(context);
        try {
            UserData user = null;
            JSONObject json_info = null;
            // json_info is declared outside the loop but is reassigned whenever info is non-empty,
            // and every read of it is guarded by that same check, so one element's info never
            // carries over to the next.
            for (int i = 0; i < json_de.length(); i++) {
                JSONObject json_data = (JSONObject) json_de.get(i);
                String name = "", surname = "", email = "", phone1 = "";
                // info holds a nested JSON document as a string and is parsed separately; if it is
                // missing or empty, name, surname, email and phone1 stay as empty strings.
                String values = (json_data.has("info")) ? json_data.getString("info") : "";
                if (!values.isEmpty()) {
                    json_info = new JSONObject(values);
                    // Once name is present, surname, email and phone1 are required too; getString
                    // throws JSONException otherwise, which aborts the whole save before any user
                    // is deleted.
                    if (json_info.has("name")) {
                        name = json_info.getString("name");
                        surname = json_info.getString("surname");
                        email = json_info.getString("email");
                        phone1 = json_info.getString("phone1");
                    }
                }

                // account, user and imei are required on every element; the optional fields below
                // are set only when present and are left unset otherwise.
                user = new UserData(json_data.getString("account"), json_data.getString("user"),
                        name, surname, email, phone1, json_data.getString("imei"));
                if (json_data.has("creationTime")) {
                    user.setCreationTime(json_data.getString("creationTime"));
                }
                if (json_data.has("lastUpdT")) {
                    user.setLastUpdT(json_data.getString("lastUpdT"));
                }
                if (json_data.has("status")) {
                    user.setStatus(json_data.getString("status"));
                }
                if (json_data.has("icon")) {
                    user.setIcon(json_data.getString("icon"));
                }
                if (json_data.has("expirationTime")) {
                    user.setexpirationTime(json_data.getString("expirationTime"));
                }
                if (json_data.has("timeZone")) {
                    user.setTimeZone(json_data.getString("timeZone"));
                }
                if (json_data.has("lastGpsTime")) {
                    user.setLastGpsTime(json_data.getString("lastGpsTime"));
                }
                if (json_data.has("lastLoginTime")) {
                    user.setLastLoginTime(json_data.getString("lastLoginTime"));
                }
                if (json_data.has("gender")) {
                    user.setGender(json_data.getString("gender"));
                }
                if (json_data.has("maxlevel")) {
                    // The maxlevel field is stored as the SOS type.
                    user.setSosType(json_data.getString("maxlevel"));
                }
                if (!values.isEmpty() && json_info.has("subscriber")) {
                    user.setSubscriber(json_info.getString("subscriber"));
                }
                if (json_data.has("groupinfos")) {
                    user.setGroupInfos(json_data.getString("groupinfos"));
                }

                if (!values.isEmpty()) {
                    if (json_info.has("address")) {
                        user.setAddress(json_info.getString("address"));
                    }
                    if (json_info.has("city")) {
                        user.setCity(json_info.getString("city"));
                    }
                    if (json_info.has("post_code")) {
                        user.setPostCode(json_info.getString("post_code"));
                    }
                    if (json_info.has("phone2")) {
                        user.setPhoneNum2(json_info.getString("phone2"));
                    }
                    // The birthday is always set when info is present: the reformatted date, or ""
                    // when it is absent or fails to parse. For example, "2000-01-31" becomes
                    // "31/01/2000".
                    String birthday = "";
                    try {
                        if (json_info.has("birthday")) {
                            birthday = formatBirhtDate(json_info.getString("birthday"));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    user.setBirthday(birthday);
                    if (json_info.has("sanguin")) {
                        user.sethlfGroupe(json_info.getString("sanguin"));
                    }
                    if (json_info.has("imc")) {
                        user.sethlfIMC(json_info.getString("imc"));
                    }
                    if (json_info.has("poids")) {
                        user.sethlfPoids(json_info.getString("poids"));
                    }
                    if (json_info.has("taille")) {
                        user.sethlfTaille(json_info.getString("taille"));
                    }
                    if (json_info.has("allergie")) {
                        user.sethlfAllergie(json_info.getString("allergie"));
                    }
                }
            }
            // Only the last user built from the array is stored.
            db.deleteAllUser();
            db.addUser(user);

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Normalises a date string to dd/MM/yyyy. Ten-character strings without "Y" are matched by
     * separator position: '-' at index 4 means yyyy-MM-dd, '/' at 4 means yyyy/MM/dd, and '/' at 2
     * means dd/MM/yyyy. An eight-character string where "MM" is absent or at the start is read as
     * yy-MM-dd. Unmatched input returns today's date, and a string that fails to parse throws
     * ParseException.
     */
    public static String formatBirhtDate(String toFormatDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format1 = new SimpleDateFormat("yy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat format3 = new SimpleDateFormat("dd/MM/yyyy");
        Date dates = new Date();
        // A string containing an uppercase Y skips this branch; for example, "YYYY-MM-DD" then
        // fails the eight-character test as well and yields today's date.
        if (toFormatDate.length() == 10 && toFormatDate.indexOf("Y") < 0) {
            if (toFormatDate.indexOf("-") == 4) {
                dates = format.parse(toFormatDate);
            }
            if (toFormatDate.indexOf("/") == 4) {
                dates = format2.parse(toFormatDate);
            }
            if (toFormatDate.indexOf("/") == 2) {
                dates = format3.parse(toFormatDate);
            }
        } else if (toFormatDate.indexOf("MM") <= 0 && toFormatDate.length() == 8) {
            // The century of the two-digit year is chosen by SimpleDateFormat's own two-digit-year
            // rule.
            dates = format1.parse(toFormatDate);
        }
        return format3.format(dates);
    }

    /**
     * Returns seconds since the epoch, of a date with a 24-hour time. An unparseable date yields 0.
     */
    public long getLongdate(String date) {
        long longdate = 0;
        // No time zone is set on the format, so the string is read in the device's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date mDate = dateFormat.parse(date);
            longdate = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Integer division turns Date.getTime() milliseconds into whole seconds, for example
        // 1234567 ms into 1234 s; the 0 left by a failed parse stays 0.
        longdate = longdate / 1000;

        return longdate;
    }

}
