/*
 * Wraps a connectivity test and two Volley POST requests. checkSession and userLogin each build a
 * StringRequest whose form fields come from getParams, send CookieHandler.getCookie as their
 * Cookie header, and are queued on the VolleySingleton queue. userLogin also passes each
 * Set-Cookie header of its reply to CookieHandler.setCookie before the reply reaches its listener.
 */
package com.dranevel.assplus.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.dranevel.assplus.activity.other.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Connectivity check and the two session requests made through Volley: the session check and the
 * sign-in. The replies are handed as they come to the VolleyListener; a request that fails is
 * reported by a Toast and gets no reply.
 */
public class Connected {
    private static final String TAG = "Connected";

    /**
     * Vérifie la connexion internet
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Also true while a link is still being set up; false when there is no active network at
        // all.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Asks the server whether the session is valid (fn_connect / session_check): a reply
     * containing "true" for a valid session, an HTML page when the session has expired.
     */
    public static void checkSession(final Activity activity, final VolleyListener listener) {
        // The target URL comes from SendData; unlike userLogin, this request does not read the
        // key_host_name preference itself.
        String url = new SendData().getUrl(activity);
        StringRequest checkRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        // VolleyError here is the class of this package, whose getVolleyError
                        // returns the text shown in the Toast; Volley's own class is therefore
                        // written with its full name.
                        String message = VolleyError.getVolleyError(volleyError);
                        Log.i(TAG, "VolleyError: " + message);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it builds the body and sends them form-encoded.
                Map<String, String> params = new HashMap<String, String>();
                params.put("page_cmd", "fn_connect");
                params.put("cmd", "session_check");
                params.put("appType", AppConfig.APP_TYPE);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The stored cookie goes with the request so the server checks that cookie's
                // session.
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }
        };
        // Volley sends the request on its own threads and calls the listeners on the main thread.
        VolleySingleton.getInstance(activity).addToRequestQueue(checkRequest);
    }

    /**
     * Signs in on the saved host with the fields SessionLogin posts. The reply is the server's
     * JSON {"StatusID", "AccountID", "Error"}; its session cookie is kept by CookieHandler.
     */
    public static void userLogin(final Activity activity, String account, String userId, String password,
                                 String deviceId, final VolleyListener listener) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The host saved under key_host_name is used; AppConfig.URL_SERVER applies only when none
        // is saved.
        String host = preferences.getString("key_host_name", AppConfig.URL_SERVER);
        final AppConfig conf = new AppConfig(host, account, userId, password, deviceId);

        // The login posts straight to the host name held by conf.
        StringRequest loginRequest = new StringRequest(Request.Method.POST, conf.getHostName(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        String message = VolleyError.getVolleyError(volleyError);
                        Log.i(TAG, "VolleyError: " + message);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("account", conf.getAccount());
                params.put("user", conf.getUserName());
                params.put("password", conf.getPasswd());
                params.put("appType", conf.getAppType());
                params.put("device", conf.getDeviceId());
                // The device id is sent twice, under "device" and under "imei".
                params.put("imei", conf.getDeviceId());
                params.put("appVersion", conf.getAppVersion());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", CookieHandler.getCookie());
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The session cookie of the reply is kept for the next requests.
                if (response.allHeaders != null) {
                    for (Header header : response.allHeaders) {
                        // Header names are compared without case, so "set-cookie" matches too;
                        // each matching header is passed on in reply order.
                        if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                            CookieHandler.setCookie(header.getValue());
                        }
                    }
                }
                // StringRequest decodes the body using the charset given in the reply headers.
                return super.parseNetworkResponse(response);
            }
        };
        VolleySingleton.getInstance(activity).addToRequestQueue(loginRequest);
    }
}
