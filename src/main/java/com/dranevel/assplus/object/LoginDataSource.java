package com.dranevel.assplus.object;

import android.app.Activity;

import com.dranevel.assplus.R;
import com.dranevel.assplus.network.Connected;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {

    /**
     * Signs in on the server (Connected.userLogin). StatusID "1" is a refusal: the callback gets the
     * server's Error. Any other StatusID is a success: the callback gets the LoggedInUser.
     */
    public void login(final Activity activity, final String account, final String username,
                      final String password, final String deviceId, final VolleyCallBack callback) {
        Connected.userLogin(activity, account, username, password, deviceId, new VolleyListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // getString throws when StatusID is missing, so such a reply takes the error
                    // path below and is not a success.
                    String statusId = json.getString("StatusID");
                    // Only the exact text "1" refuses; optString gives "" when Error is absent.
                    if (statusId.equals("1")) {
                        callback.onError(json.optString("Error"));
                    } else {
                        // The user is built from the credentials given here, not from the reply.
                        callback.onSuccess(new LoggedInUser(account, username, password, deviceId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON, or has no StatusID, gets the app's own message.
                    callback.onError(activity.getString(R.string.login_error_reply));
                }
            }
        });
    }
}
