/*
 * Logs the user in by posting the account, user, password, app type, device id and app version to
 * the host. The post runs on a worker thread that the caller joins while a ProgressDialog is
 * shown. The reply becomes an outcome string that is kept in strError and returned, and the
 * SessionManager is either cleared or given a new login session. SessionLogout sends a logout post
 * without waiting for it, and checkSession asks the server through SendData whether the session is
 * still valid. LoginAsync is an AsyncTask version of the login that shows failures in an alert
 * dialog. It uses _context and _session, which only the synchronous SessionLogin sets.
 */
package com.dranevel.assplus.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.dranevel.assplus.activity.other.AlertDialogManager;
import com.dranevel.assplus.activity.other.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionLogin {

    AlertDialogManager alert = new AlertDialogManager();
    Handler handler;
    /**
     * _context and _session are set by SessionLogin(...); LoginAsync.onPostExecute needs them, so
     * it needs one synchronous call first.
     */
    Context _context;
    /**
     * Holds the last login outcome, which SessionLogin, GetErrorLogin and LoginAsync share. It
     * starts as "inconue" and keeps the previous value when the post throws.
     */
    private String strError = "inconue";
    ProgressDialog progressDialog;
    SessionManager _session;

    private static final String TAG = "CustomHttpClient";

    public SessionLogin() {
    }

    /**
     * Session login user
     */
    public String SessionLogin(Context context, final AppConfig conf, final SessionManager session) {
        _context = context;
        _session = session;

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] value = new String[1];
        // new Handler() needs a Looper on the calling thread, and the dialog needs a Context that
        // can show windows, so this method is called from such a thread.
        handler = new Handler();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("loading...");
        progressDialog.show();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The host name is used as the URL as it is, without SendData's app-path
                    // check.
                    String url = conf.getHostName();
                    String account = conf.getAccount();
                    String username = conf.getUserName();
                    String password = conf.getPasswd();
                    progressDialog.setMessage("Connection à votre compte...");

                    // Connection parameters
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("account", conf.getAccount()));//Votre compte aspserveur
                    nameValuePairs.add(new BasicNameValuePair("user", conf.getUserName())); //Votre compte utilisateur
                    nameValuePairs.add(new BasicNameValuePair("password", conf.getPasswd()));//Votre mot de passe
                    nameValuePairs.add(new BasicNameValuePair("appType", conf.getAppType()));//Votre type d'appli
                    nameValuePairs.add(new BasicNameValuePair("device", conf.getDeviceId()));//Votre deviceId
                    // The device id is sent twice, once under "device" and once under "imei".
                    nameValuePairs.add(new BasicNameValuePair("imei", conf.getDeviceId()));//Votre IMEI
                    nameValuePairs.add(new BasicNameValuePair("appVersion", conf.getAppVersion()));
                    String result = CustomHttpClient.executeHttpPost(url, nameValuePairs);

                    // A null result (no answer) is reported as "network", as an HTML page is.
                    if (result == null || result.contains("Timeout") || result.contains("DOCTYPE html") || result.contains("404")) {
                        // For example, the reply "SocketTimeout" contains "Timeout", so strError
                        // becomes "SocketTimeout". "404" counts wherever it appears in the reply.
                        if (result != null && !result.contains("DOCTYPE html"))
                            strError = result;
                        else
                            strError = "network";
                        session.logoutUser();
                    } else {
                        // Leading and trailing whitespace is removed before parsing.
                        String str = result.trim();
                        // "0" is the result for an empty or non-JSON reply, but in that case no
                        // login session is created.
                        strError = "0";
                        if (str.length() > 0)
                            try {
                                if (str.indexOf("{") == 0) {
                                    JSONObject json = new JSONObject(str);
                                    String statusId = json.getString("StatusID");
                                    // A missing "AccountID" throws before strError is set, so the
                                    // result stays "0" and no session is created.
                                    String accountId = json.getString("AccountID");
                                    strError = statusId;
                                    // StatusID "1" returns the server's Error text. Any other
                                    // status is returned as it is, for example "0", and creates a
                                    // session under the user name, or "admin" when the name is
                                    // empty, with the account taken from conf.
                                    if (statusId.equals("1")) {
                                        String error = json.getString("Error");
                                        strError = error;
                                        session.logoutUser();
                                    } else {
                                        username = conf.getUserName();
                                        if (conf.getUserName().equals(""))
                                            username = "admin";
                                        session.createLoginSession(username, conf.getAccount(), true);
                                    }
                                } else if (str.indexOf("refused") > 0) {
                                    strError = "refused";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                    latch.countDown();
                } catch (ConnectTimeoutException e) {
                    session.logoutUser();
                } catch (Exception e) {
                    session.logoutUser();
                    e.printStackTrace();
                } finally {
                    // After an exception too, the dialog closes and the caller gets the error.
                    progressDialog.dismiss();
                    value[0] = SessionLogin.this.strError;
                }
            }
        });
        t.start();
        try {
            // Joining makes the login synchronous, so the value read below is final.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return value[0];
    }

    private void updateUI() {
        progressDialog.setMessage("Connection à votre compte...");
    }

    /**
     * Returns the last outcome from either login path.
     */
    public String GetErrorLogin() {
        return strError;
    }

    /**
     * Posts page=login to the given address and returns at once. The reply is ignored and errors
     * are only printed.
     */
    public void SessionLogout(SessionManager session, final String urlAdress) {
        Thread t_out = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("page", "login"));
                    CustomHttpClient.executeHttpPost(urlAdress, nameValuePairs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t_out.start();
    }

    /**
     * Request pour vérifier si le client est enregistré
     */
    public boolean checkSession(Context context) {
        // A new SendData has no conf and no session. executeRequest on it uses the preference
        // host, or AppConfig when the Context is null.
        SendData sendData = new SendData();
        boolean valide = false;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cmd", "session_check");
        // executeRequest returns null when the request fails: no valid session.
        String reply = sendData.executeRequest(context, "fn_connect", params);
        // Any reply that contains "true" anywhere counts as a valid session.
        if (reply != null && reply.indexOf("true") > -1) valide = true;
        return valide;
    }

    //Async Task to login in the web server

    public class LoginAsync extends AsyncTask<String, String, String> {
        /**
         * Expects four parameters in this order: url, account, user name, password.
         */
        String resultServer;
        String user;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url = params[0];
                String account = params[1];
                String username = params[2];
                String password = params[3];
                // Connection parameters
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("?account", params[1]));//Votre compte aspserveur
                nameValuePairs.add(new BasicNameValuePair("user", params[2])); //Votre compte utilisateur
                nameValuePairs.add(new BasicNameValuePair("password", params[3]));//Votre mot de passe
                // The app type is fixed here, while SessionLogin takes it from conf.
                nameValuePairs.add(new BasicNameValuePair("appType", "Android"));//Votre type d'appli
                user = params[2];
                resultServer = CustomHttpClient.executeHttpPost(params[0], nameValuePairs);
                if (resultServer == null) return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null when the request returned null or threw.
            return resultServer;
        }

        @Override
        protected void onPostExecute(String result) {
            // No answer from the server: nothing to record.
            if (result == null) return;
            try {
                // "Error" is read before the status is checked, so a reply without it ends both
                // branches with a JSONException.
                JSONObject json = new JSONObject(result);
                String statusId = json.getString("StatusID");
                String accountId = json.getString("AccountID");
                String error = json.getString("Error");
                strError = error;
                if (statusId.equals("1")) {
                    alert.showAlertDialog(_context,
                            "Problème de connection..", strError, false);
                } else {
                    String username = user;
                    if (user.equals("")) username = "admin";
                    // Unlike the synchronous login, the account comes from the reply's AccountID
                    // rather than from conf.
                    _session.createLoginSession(username, accountId, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
