package com.dranevel.assplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.SettingsActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app here: runs MainActivity in Robolectric, its host, against the server of
 * AppConfig.URL_SERVER (the stand-in of stubs/, started first), and prints what each screen shows.
 * With -Daccount, -Duser, -Dpassword and -Ddevice it fills the sign-in screen and signs in.
 * Not part of the test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only when MainActivity started SettingsActivity first is the sign-in screen driven;
        // otherwise MainActivity is printed as built.
        if (next != null && next.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
            screen = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            print(screen);
            // Without -Dpassword it stops after printing the sign-in screen.
            if (System.getProperty("password") == null) return;
            fill(screen, R.id.settings_account, "account");
            fill(screen, R.id.settings_user, "user");
            fill(screen, R.id.settings_password, "password");
            fill(screen, R.id.settings_device_id, "device");
            screen.findViewById(R.id.settings_sign_in).performClick();
            final Activity settings = screen;
            // Sign-in ends either with the screen finishing or with an error text; waitFor fails
            // after 15 s otherwise.
            TestSupport.waitFor(() -> settings.isFinishing() || ((TextView) settings.findViewById(R.id.settings_error)).length() > 0);
            if (!settings.isFinishing()) {
                print(settings);
                return;
            }
            // The user and the ASP data sent by the server reach the local database
            DatabaseHandler db = new DatabaseHandler(settings);
            // The database is filled on other threads after the screen finishes, so MainActivity
            // is rebuilt only once both rows exist.
            TestSupport.waitFor(() -> db.getUser() != null && db.getAspData() != null);
            screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // One pass of the main looper lets posted work run before printing.
        TestSupport.waitFor(() -> true);
        print(screen);
    }

    private static void fill(Activity activity, int id, String property) {
        ((EditText) activity.findViewById(id)).setText(System.getProperty(property, ""));
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            // The hint is printed in brackets so that empty fields still show.
            System.out.println(indent + "[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
