/*
 * Stores the signed-in user's account, user id, device id and a login flag in a private
 * preferences file, and keeps the password only in a static field. userLogin writes these values
 * and sets the flag, getLoggedUser rebuilds a LoggedInUser from them, and logout clears the field
 * and every stored key. All instances share the static password.
 */
package com.dranevel.assplus.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranevel.assplus.object.LoggedInUser;

public class PreferenceHelper {

    // Shared preferences file name
    private static final String SHARED_PREF_NAME = "registerlogin";
    private static final String KEY_DEVICE = "deviceid";
    private static final String KEY_USERNAME = "user";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORDSAVE = "passwordsave";
    private static final String KEY_ISLOGIN = "islogin";
    // The password is held only while the app runs, for the sign-in again of an expired session;
    // it is never written to the preferences file
    private static String password;
    private static PreferenceHelper mInstance;
    private Context context;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one;
     * synchronized stops two threads from each creating one.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceHelper(context);
        }
        return mInstance;
    }

    public boolean isLoggedIn() {
        SharedPreferences settings = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A missing flag, as on first run or after logout clears the file, reads as false.
        boolean isLoggedIn = settings.getBoolean(KEY_ISLOGIN, false);
        if (isLoggedIn == false) {
            return false;
        }
        return true;
    }

    public void setLoggedOut() {
        SharedPreferences settings = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_ISLOGIN, false);
        editor.apply();
    }

    public void userLogin(LoggedInUser user) {
        SharedPreferences preferences = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USERNAME, user.getUserId());
        editor.putString(KEY_ACCOUNT, user.getAccount());
        password = user.getPassword();
        // Deletes any value already stored under the password key, in the same edit as the new
        // fields.
        editor.remove(KEY_PASSWORD);
        editor.putString(KEY_DEVICE, user.getDeviceId());
        editor.putBoolean(KEY_ISLOGIN, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an isLoggedIn call right after this sees true.
        editor.apply();
    }

    public LoggedInUser getLoggedUser() {
        SharedPreferences pref = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Keys absent from the file come back as null, and the password is null after logout or
        // whenever userLogin has not run in this process.
        return new LoggedInUser(
                pref.getString(KEY_ACCOUNT, null),
                pref.getString(KEY_USERNAME, null),
                password,
                pref.getString(KEY_DEVICE, null)
        );
    }

    public void logout() {
        Log.i("PreferenceHelper", "logout ");
        password = null;
        this.setLoggedOut();
        SharedPreferences preferences = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear removes every key, including the flag setLoggedOut just set to false, so
        // getLoggedUser afterwards returns null for all four fields.
        editor.clear();
        editor.apply();
    }

}
