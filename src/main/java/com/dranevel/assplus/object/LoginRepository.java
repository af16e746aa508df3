package com.dranevel.assplus.object;

import android.app.Activity;

import com.dranevel.assplus.network.SessionManager;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.settings.PreferenceHelper;

/**
 * Class that requests authentication and user information from the remote data source and
 * records the signed-in user (PreferenceHelper and SessionManager).
 */
public class LoginRepository {

    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;

    // private constructor : singleton access
    private LoginRepository(LoginDataSource dataSource) {
        // The repository owns no state of its own besides this source.
        this.dataSource = dataSource;
    }

    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            // The source of the first call is kept; later arguments are ignored.
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }

    private void setLoggedInUser(Activity activity, LoggedInUser user) {
        PreferenceHelper.getInstance(activity).userLogin(user);
        // The session is keyed by the user id and account of the signed-in user.
        new SessionManager(activity).createLoginSession(user.getUserId(), user.getAccount(), true);
    }

    /**
     * On success the user is recorded before the callback gets it; on a refusal the callback gets
     * the server's Error.
     */
    public void login(final Activity activity, String account, String username, String password,
                      String deviceId, final VolleyCallBack callback) {
        dataSource.login(activity, account, username, password, deviceId, new VolleyCallBack() {
            @Override
            public void onSuccess(Object result) {
                // Recorded before the caller's callback, so the caller can read preferences and
                // session at once.
                setLoggedInUser(activity, (LoggedInUser) result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                // A refusal is passed on as is; nothing is recorded.
                callback.onError(error);
            }
        });
    }
}
