/*
 * Sends form-encoded POST requests to the server and logs the user in before most of them. The
 * server address comes from the default preferences, or from AppConfig when no Context is given,
 * and the app path is added when it is absent. Each public entry point first reads connectivity
 * into isConnected and rebuilds conf from preferences through getParams. Most actions then call
 * initLongin, which may end the old session and then logs in again through init. The synchronous
 * methods run the POST on a worker thread and join it, so the caller waits for the reply. loadData
 * instead starts DataLoadAsync tasks, which store JSON replies through SaveData into the
 * DatabaseHandler held in db.
 */
package com.dranevel.assplus.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.activity.other.ConnectivityReceiver;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendData {

    /**
     * Tag used by init when it logs a refused login.
     */
    private static final String TAG = "SendData";
    /**
     * Created by initLongin and read by init, so init needs initLongin to have run first.
     */
    SessionManager session;
    public MainActivity activity;
    /**
     * Holds the outcome string of the last SessionLogin call, such as "refused" or a server error
     * text.
     */
    String loginError;
    /**
     * Receives the parsed replies of DataLoadAsync in onPostExecute.
     */
    SaveData ds = new SaveData();
    /**
     * Replaced on every getParams call; it stays null until the first call, and init, loadData and
     * DownloadImageFromInternet read it.
     */
    AppConfig conf;
    /**
     * Set by loadData before its tasks start; DataLoadAsync writes through it when a reply
     * arrives.
     */
    DatabaseHandler db;
    /**
     * Null on a new instance, so the first initLongin always takes the branch that creates a
     * SessionManager and a SessionLogin.
     */
    SessionLogin sessionlogin = null;
    /**
     * Only checkConnection updates it; until then it is false, and init shows the no-internet
     * toast.
     */
    boolean isConnected = false;


    //Extraire les données de base depuis le réglage de l'appli
    public String getUrl(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String url = preferences.getString("key_host_name", "");
        if (url.indexOf(AppConfig.APP_PATH) < 0) url += AppConfig.APP_PATH;
        return url;
    }

    public String getUrl() {
        // Used by executeRequest when it is called with a null Context.
        String url = AppConfig.URL_SERVER;
        if (url.indexOf(AppConfig.APP_PATH) < 0) url += AppConfig.APP_PATH;
        return url;
    }

    /**
     * Methode qui envoie une request avec une image
     */
    public String execRequestMultipart(final Context context, final String page_cmd, final HashMap<String, String> params, final Bitmap bm) {
        final CountDownLatch latch = new CountDownLatch(1);
        // The one-element array lets the worker thread hand its reply back to the caller. It stays
        // null when the device is offline or the post throws.
        final String[] value = new String[1];
        checkConnection();
        if (isConnected) {
            // getParams runs before initLongin because the multipart post and the login both read
            // conf; initLongin reads the preferences again itself.
            getParams(context);
            initLongin(context);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = getUrl(context);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    //Load commande engine
                    nameValuePairs.add(new BasicNameValuePair("page_cmd", page_cmd));
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // bm must not be null. At quality 100, the JPEG carries the bitmap at the
                    // highest quality setting.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArrayImage = baos.toByteArray();

                    // Base64.DEFAULT breaks the text into lines. The server receives the image as
                    // the text field "file" next to the other pairs.
                    String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                    nameValuePairs.add(new BasicNameValuePair("file", encodedImage));

                    try {
                        // executeHttpPost may return null. requestReturn only writes to the log,
                        // so a null reply is simply returned.
                        String result = CustomHttpClient.executeHttpPost(url, nameValuePairs);
                        if (result != null) requestReturn(result);
                        value[0] = result;
                        latch.countDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
            try {
                // Joining makes this method synchronous, so the calling thread waits until the
                // post ends or throws.
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return value[0];
    }

    /**
     * Methode qui retourne une request sans objet
     */
    public String executeRequest(final Context context, final String page_cmd, final HashMap<String, String> params) {
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] value = new String[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String url;
                if (context==null)
                    url = getUrl();
                else
                    url =  getUrl(context);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                //Load commande engine
                nameValuePairs.add(new BasicNameValuePair("page_cmd", page_cmd));
                // page_cmd goes first and then each entry of params, which must not be null; the
                // server command itself, for example "cmd", must be among those entries.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                try {
                    String result = CustomHttpClient.executeHttpPost(url, nameValuePairs);
                    if (result != null) requestReturn(result);
                    value[0] = result;
                    latch.countDown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return value[0];
    }

    //Affiche le retour d'une requête dans le log
    public static void requestReturn(String result) {
        Log.d("executeRequest: ", "" + result);
    }

    /**
     * Load startup data for application
     */
    public void loadData(Activity activity, DatabaseHandler db, String params) {
        checkConnection();
        if (isConnected) {
            getParams(activity);
            this.db = db;
            // A value outside the four cases does nothing. A null value throws a
            // NullPointerException from the string switch.
            switch (params) {
                case "userData":
                    // The URL passed is conf.getHostName() as stored, without the app-path check
                    // that getUrl does. The device id is sent as "imei".
                    new DataLoadAsync().execute(conf.getHostName(), "fn_objects", "load_object_user_data", conf.getDeviceId());
                    break;
                case "aspData":
                    new DataLoadAsync().execute(conf.getHostName(), "fn_objects", "load_object_asp_data", conf.getDeviceId());
                    break;
                case "alertData":
                    // Only "alertData" and "aspAbout" log in before loading; "userData" and
                    // "aspData" post without initLongin.
                    initLongin(activity);
                    new DataLoadAsync().execute(conf.getHostName(), "fn_events", "load_all_last_event", conf.getDeviceId());
                    break;
                case "aspAbout":
                    initLongin(activity);
                    // Two tasks start here; each one stores its own reply through onPostExecute
                    // into the same db.
                    new DataLoadAsync().execute(conf.getHostName(), "fn_objects", "load_object_asp_data", conf.getDeviceId());
                    new DataLoadAsync().execute(conf.getHostName(), "fn_objects", "load_object_user_data", conf.getDeviceId());
                    break;
            }
        }
    }

    //Envoie une mise à jour au serveur selon le type d'action
    public String updateData(Activity activity, String actionType, HashMap<String, String> params) {
        checkConnection();
        if (isConnected) {
            getParams(activity);
            // Each action logs in first and then returns the reply of a synchronous
            // executeRequest. The method returns null when offline, when executeRequest fails, or
            // for an unknown actionType.
            switch (actionType) {
                case "config":
                    initLongin(activity);
                    return executeRequest(activity, "fn_config", params);
                case "profile":
                    initLongin(activity);
                    return executeRequest(activity, "fn_objects", params);
                case "events":
                    initLongin(activity);
                    return executeRequest(activity, "fn_events", params);
            }
        }
        return null;
    }

    //Extraire les donnees saisi lors du login
    public void getParams(Context context) {
        // Reads from the default preferences, where the settings are saved, as getUrl(Context) does;
        // the password, which is not saved, from PreferenceHelper.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String regId = sharedPreferences.getString("regId", "");

        String key_host = sharedPreferences.getString("key_host_name", "");
        String key_compte = sharedPreferences.getString("key_compte_name", "");
        String key_name = sharedPreferences.getString("key_user_name", "");
        String key_password = PreferenceHelper.getInstance(context).getLoggedUser().getPassword();
        String key_device = sharedPreferences.getString("key_deviceId", "");
        // A new AppConfig is built on each call, so any preference changed since the last call
        // takes effect on the next request.
        conf = new AppConfig(key_host, key_compte, key_name, key_password, key_device);
    }

    /**
     * initialisation de client serveur
     */
    public void initLongin(Context context) {
        // The configuration is refreshed here because SessionLogout below needs the current host
        // name.
        getParams(context);
        if (sessionlogin != null) {
            // The logout post runs on its own thread that is not joined; checkSession then makes a
            // blocking session_check request. When the server answers false, the stored session is
            // cleared so that init logs in again.
            this.sessionlogin.SessionLogout(this.session, conf.getHostName());
            if (!this.sessionlogin.checkSession(context)) {
                session = new SessionManager(context);
                sessionlogin = new SessionLogin();
                this.session.logoutUser();
            }
        } else {
            session = new SessionManager(context);
            sessionlogin = new SessionLogin();
            this.session.logoutUser();
        }
        // When the existing session is still valid and the stored login flag is set, init skips
        // the login.
        init(context);
    }

    /**
     * Vérifie la connexion internet
     */
    private void checkConnection() {
        isConnected = ConnectivityReceiver.isConnected();
    }

    /**
     * Expects four parameters in this order: url, page_cmd, cmd, imei.
     */
    public class DataLoadAsync extends AsyncTask<String, String, String> {
        String resultServer = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url = params[0];
                String page_cmd = params[1];
                String cmd = params[2];
                String imei = params[3];
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("page_cmd", page_cmd));
                nameValuePairs.add(new BasicNameValuePair("cmd", cmd));
                nameValuePairs.add(new BasicNameValuePair("imei", imei));

                resultServer = CustomHttpClient.executeHttpPost(url, nameValuePairs);
                // A timeout marker or an HTML page becomes "ConnectionError"; a null reply or an
                // exception gives null.
                if (resultServer == null) return null;
                if (resultServer.equalsIgnoreCase("SocketTimeout") || resultServer.startsWith("<!DOCTYPE html>")) {
                    return "ConnectionError";
                }
                return resultServer;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result != "ConnectionError")
                try {
                    JSONObject data;
                    // The first character chooses how to store the reply. A JSON array is saved as
                    // "userData" and an object as "aspData"; any other text, including text with
                    // leading whitespace, is dropped.
                    if (result.startsWith("[")) {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            data = (JSONObject) array.get(i);
                            // getString throws a JSONException when an element lacks "info", which
                            // ends the loop.
                            String info = data.getString("info");
                            ds.saveSettings("userData", array, null, db);
                        }
                    } else if (result.startsWith("{")) {
                        data = new JSONObject(result);
                        ds.saveSettings("aspData", null, data, db);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * Loads an image from a path relative to the current host and shows it in the given ImageView;
     * conf must be set before the task runs.
     */
    private class DownloadImageFromInternet extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageFromInternet(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            String imageURL = conf.getHostName() + "/" + urls[0];
            Bitmap bimage = null;
            try {
                InputStream in = new URL(imageURL).openStream();
                bimage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error Message", e.getMessage());
                e.printStackTrace();
            }
            return bimage;
        }

        /**
         * After a failed download the result is null and the view gets a null bitmap.
         */
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }

    // Methode d'initialisation de client serveur
    public void init(Context context) {
        // isConnected must already be set, as it is in execRequestMultipart, loadData and
        // updateData.
        if (!isConnected) {
            Toast.makeText(context, "Aucun accès à internet.", Toast.LENGTH_SHORT).show();
        } else {
            if (!session.isLoggedIn()) {
                loginError = sessionlogin.SessionLogin(context, conf, session);
                // Only "refused" shows a toast here; any other error text is only kept in
                // loginError.
                if (loginError.equalsIgnoreCase("refused")) {
                    Log.e(TAG, "Retour login session: " + loginError);
                    Toast.makeText(context, "Problème d'accès au serveur " + conf.getHostName(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
