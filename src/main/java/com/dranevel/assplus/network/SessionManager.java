package com.dranevel.assplus.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dranevel.assplus.activity.SettingsActivity;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.util.HashMap;

/**
 * Holds the login state in the private "AndroidArakaPref" preferences file.
 */
public class SessionManager {

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "AndroidArakaPref";
    private static final String KEY_IS_LOGGED_IN = "IsLoggedIn";
    public static final String KEY_NAME = "name";
    public static final String KEY_ACCOUNT = "account";

    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Create login session
     */
    public void createLoginSession(String name, String account, boolean IsLogin) {
        editor.putBoolean(KEY_IS_LOGGED_IN, IsLogin);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_ACCOUNT, account);
        // commit() writes synchronously, so the state is on disk before the method returns.
        editor.commit();
    }

    /**
     * Check login method will check user login status
     * If false it will redirect user to login page
     * Else won't do anything
     */
    public Boolean checkLogin() {
        // The password is held only while the app runs (PreferenceHelper): after a restart the
        // user signs in again
        if (!this.isLoggedIn() || PreferenceHelper.getInstance(_context).getLoggedUser().getPassword() == null) {
            Intent i = new Intent(_context, SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
            return false;
        }
        return true;
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_ACCOUNT, pref.getString(KEY_ACCOUNT, null));
        return user;
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Clears every key in this preferences file, not only the login keys.
        editor.clear();
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
