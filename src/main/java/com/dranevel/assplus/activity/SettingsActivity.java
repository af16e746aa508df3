/*
 * Takes the sign-in details from a form prefilled with the saved preferences, rejects it while any
 * field is blank, saves the fields, then asks LoginViewModel to sign in. The outcome comes back
 * through two LiveData observers registered in onCreate, before the button listener, so a result
 * always has a screen to land on. The success observer starts both data loads and opens
 * MainActivity right after those calls return, without waiting for their results.
 */
package com.dranevel.assplus.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.ui.login.LoginViewModel;
import com.dranevel.assplus.ui.login.LoginViewModelFactory;

/**
 * Sign-in screen: the server host, account, user and device id are saved in the default
 * preferences (key_host_name, key_compte_name, key_user_name, key_deviceId), the password only in
 * memory (PreferenceHelper), then the sign-in runs through LoginViewModel. On success the ASP data and the user of this device are
 * loaded into the local database and MainActivity opens; on a refusal the server's Error is shown.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate; signIn reads and validates all five fields.
     */
    private EditText hostEdit, accountEdit, userEdit, passwordEdit, deviceIdEdit;
    private TextView errorText;
    private LoginViewModel loginViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        hostEdit = findViewById(R.id.settings_host);
        accountEdit = findViewById(R.id.settings_account);
        userEdit = findViewById(R.id.settings_user);
        passwordEdit = findViewById(R.id.settings_password);
        deviceIdEdit = findViewById(R.id.settings_device_id);
        errorText = findViewById(R.id.settings_error);
        Button signInButton = findViewById(R.id.settings_sign_in);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The host falls back to AppConfig.URL_SERVER when none is saved. The other fields fall
        // back to empty text, which signIn rejects.
        hostEdit.setText(preferences.getString("key_host_name", AppConfig.URL_SERVER));
        accountEdit.setText(preferences.getString("key_compte_name", ""));
        userEdit.setText(preferences.getString("key_user_name", ""));
        passwordEdit.setText(preferences.getString("key_password", ""));
        deviceIdEdit.setText(preferences.getString("key_deviceId", ""));

        // ViewModelProvider keeps the same LoginViewModel across recreation of the activity, and
        // LoginViewModelFactory builds it the first time.
        loginViewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);

        loginViewModel.getLoginSuccess().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String displayName) {
                // displayName is the value the view model posts on success and fills the welcome
                // text.
                Toast.makeText(getApplicationContext(), getString(R.string.login_welcome, displayName),
                        Toast.LENGTH_LONG).show();
                // Loads the ASP data and the user of this device into the local database
                String deviceId = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                        .getString("key_deviceId", "");
                LoadObject loadObject = new LoadObject(getApplicationContext());
                loadObject.loadData("aspData", "");
                loadObject.loadData("userData", deviceId);

                // finish() removes the form, so Back from MainActivity does not return to it.
                startActivity(new Intent(SettingsActivity.this, MainActivity.class));
                finish();
            }
        });

        loginViewModel.getLoginError().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String error) {
                errorText.setText(error);
                errorText.setVisibility(View.VISIBLE);
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * An empty field is marked and no request is made; otherwise the fields are saved and the
     * sign-in starts.
     */
    private void signIn() {
        // The error of an earlier attempt is hidden before the new check.
        errorText.setVisibility(View.GONE);
        boolean missing = false;
        // Every field is checked, so each blank one gets its own error, and focus goes to the
        // first blank one only. Example: when account and device id are both blank, both are
        // marked and the account field takes focus.
        for (EditText field : new EditText[]{hostEdit, accountEdit, userEdit, passwordEdit, deviceIdEdit}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.login_error_empty_field));
                if (!missing) field.requestFocus();
                missing = true;
            }
        }
        if (missing) return;

        String host = hostEdit.getText().toString().trim();
        String account = accountEdit.getText().toString().trim();
        String user = userEdit.getText().toString().trim();
        // The password is not trimmed, so spaces are sent as typed; a password of spaces only was
        // still rejected above.
        String password = passwordEdit.getText().toString();
        String deviceId = deviceIdEdit.getText().toString().trim();

        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the success observer reads this device id.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("key_host_name", host)
                .putString("key_compte_name", account)
                .putString("key_user_name", user)
                .remove("key_password")
                .putString("key_deviceId", deviceId)
                .apply();

        // The host is not passed here; it is only saved in the preferences above.
        loginViewModel.login(this, account, user, password, deviceId);
    }
}
