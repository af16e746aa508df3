/*
 * Hosts every screen in the single container R.id.frame. The bottom navigation swaps its four tabs
 * in without a back stack, while the toolbar menu pushes the health, location-based and guide
 * screens onto the back stack. Fragments call back into the activity for shared services:
 * getLastLocation for the position, loadEvents and updateAlertServer for the server,
 * checkSmsPermission and sendSms for SMS, and updateBadge for the unread count. smsNumbers and
 * smsMessage carry the last SMS from checkSmsPermission to sendSms, so sendSms only has numbers
 * once checkSmsPermission has run. A failed login check in onCreate ends the activity before any
 * view is set.
 */
package com.dranevel.assplus.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dranevel.assplus.R;
import com.dranevel.assplus.activity.fragment.AlertsFragment;
import com.dranevel.assplus.activity.fragment.ProfileFragment;
import com.dranevel.assplus.activity.fragment.SosFragment;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SmsSender;
import com.dranevel.assplus.activity.utils.Badge;
import com.dranevel.assplus.fragment.AdminGuideFragment;
import com.dranevel.assplus.fragment.ComGuideFragment;
import com.dranevel.assplus.fragment.ConsultationFragment;
import com.dranevel.assplus.fragment.CotisationsGuideFragment;
import com.dranevel.assplus.fragment.DepanneurFragment;
import com.dranevel.assplus.fragment.DirGuideFragment;
import com.dranevel.assplus.fragment.EventFragment;
import com.dranevel.assplus.fragment.HealthFragment;
import com.dranevel.assplus.fragment.MedicalFragment;
import com.dranevel.assplus.fragment.PlateauGuideFragment;
import com.dranevel.assplus.fragment.SanteGuideFragment;
import com.dranevel.assplus.fragment.TechGuideFragment;
import com.dranevel.assplus.fragment.TeleRdvFragment;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.SessionManager;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.VolleyListener;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.settings.PreferenceHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ecran de départ: vérifie la connexion de l'utilisateur, affiche l'écran SOS et donne accès aux
 * autres écrans par la barre de navigation et le menu de la barre d'outils.
 */
public class MainActivity extends AppCompatActivity implements AlertsFragment.OnFragmentInteractionListener,
        EventFragment.OnFragmentInteractionListener {

    /**
     * Request codes of the two permission requests this activity makes: location and phone state
     * at startup, and SEND_SMS from checkSmsPermission.
     */
    private static final int REQUEST_PERMISSIONS = 10;
    private static final int REQUEST_SMS = 11;

    /**
     * Stays null when onCreate stops at the login check; updateBadge returns early in that case.
     */
    BottomNavigationView navigation;
    /**
     * Created first in onCreate, before the layout, and used again by the logout menu item.
     */
    SessionManager session;
    // Dernier SMS demandé, repris par sendSms quand l'envoi direct n'est pas autorisé
    private ArrayList<String> smsNumbers = new ArrayList<>();
    private String smsMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        // When checkLogin reports no signed-in user, the activity ends before setContentView, so
        // navigation stays null and no fragment is shown.
        if (!session.checkLogin()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigation = findViewById(R.id.bottomNavigationView);
        // Each tab builds a fresh fragment and replaces the frame without the back stack. The SOS
        // tab reads the location at the moment of the tap, so it gets null while location
        // permission is missing. Returning true for every id keeps the tapped item selected.
        navigation.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.navigation_sos) {
                showFragment(SosFragment.newInstance(getLastLocation(), ""));
            } else if (id == R.id.navigation_notify) {
                showFragment(new EventFragment());
            } else if (id == R.id.navigation_alerts) {
                showFragment(AlertsFragment.newInstance(null));
            } else if (id == R.id.navigation_profile) {
                showFragment(ProfileFragment.newInstance(null));
            }
            return true;
        });

        // Only fine location is tested, but coarse location and phone state are asked for with it.
        // The answer comes back asynchronously, so the SOS screen shown just below may still get a
        // null location on first launch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSIONS);
        }
        // On recreation, for example a rotation, the fragment manager restores the fragment that
        // was shown, so the SOS screen is only added on a fresh start.
        if (savedInstanceState == null) {
            showFragment(SosFragment.newInstance(getLastLocation(), ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stays null for ids not handled below; those fall through to the superclass.
        Fragment fragment = null;
        if (id == R.id.menu_health) {
            fragment = HealthFragment.newInstance();
        } else if (id == R.id.menu_medical) {
            // These four screens get the current latitude and longitude in their arguments; the
            // guides and the health screen get none.
            fragment = withLocation(new MedicalFragment());
        } else if (id == R.id.menu_consultation) {
            fragment = withLocation(new ConsultationFragment());
        } else if (id == R.id.menu_tele_rdv) {
            fragment = withLocation(new TeleRdvFragment());
        } else if (id == R.id.menu_depanneur) {
            fragment = withLocation(new DepanneurFragment());
        } else if (id == R.id.menu_guide_plateau) {
            fragment = new PlateauGuideFragment();
        } else if (id == R.id.menu_guide_admin) {
            fragment = new AdminGuideFragment();
        } else if (id == R.id.menu_guide_com) {
            fragment = new ComGuideFragment();
        } else if (id == R.id.menu_guide_cot) {
            fragment = new CotisationsGuideFragment();
        } else if (id == R.id.menu_guide_dir) {
            fragment = new DirGuideFragment();
        } else if (id == R.id.menu_guide_sante) {
            fragment = new SanteGuideFragment();
        } else if (id == R.id.menu_guide_tech) {
            fragment = new TechGuideFragment();
        } else if (id == R.id.menu_logout) {
            // Both stores are cleared, then checkLogin runs again. Its result is not used here,
            // and the activity finishes whatever it returns.
            PreferenceHelper.getInstance(this).logout();
            session.logoutUser();
            session.checkLogin();
            finish();
            return true;
        }
        if (fragment != null) {
            // Sur la pile : leur flèche retour et leur fin de demande reviennent à l'écran d'avant
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No addToBackStack here, so Back does not return to the tab shown before.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    // Les écrans qui lisent "latitude" et "longitude" dans leurs arguments
    private Fragment withLocation(Fragment fragment) {
        // Without a location the fragment still gets a bundle, an empty one, so its arguments are
        // never null and the two keys are simply absent.
        Location location = getLastLocation();
        Bundle args = new Bundle();
        if (location != null) {
            args.putDouble("latitude", location.getLatitude());
            args.putDouble("longitude", location.getLongitude());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dernière position connue du GPS, sinon du réseau; null sans autorisation ni position.
     */
    public Location getLastLocation() {
        // Either permission is enough. Example: only coarse is granted and GPS has no fix, so the
        // network provider's last fix is returned, which may be null as well.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the cached last fix is read; no new fix is requested, so the result may be old or
        // null.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Nombre d'évènements non lus sur l'onglet des notifications.
     */
    public void updateBadge() {
        if (navigation == null) return;
        DatabaseHandler db = new DatabaseHandler(this);
        int count = 0;
        // Même liste que l'écran des notifications: un évènement est non lu tant que isnew > 0
        for (EventData event : new EventFragment().loadEventList(db.getAllEvent(), db.getAllAlert())) {
            // This counts events rather than adding up the flag: isnew values 2, 1 and 0 give a
            // count of 2.
            if (event.getIsnew() > 0) count++;
        }
        // A new handler is opened on every call and closed once the lists are read.
        db.close();
        Badge.update(navigation, R.id.navigation_notify, count);
    }

    /**
     * Recharge les alertes du compte depuis le serveur puis rappelle callback.
     */
    public void loadEvents(VolleyListener callback) {
        LoadObject loadObject = new LoadObject(this);
        // parseEventsLists receives the reply text before the callback runs.
        loadObject.loadEventData("load_all_last_event", new VolleyCallBack() {
            @Override
            public void onSuccess(Object result) {
                loadObject.parseEventsLists(result.toString());
                callback.onSuccess(result.toString());
            }

            @Override
            public void onError(String message) {
                callback.onSuccess(message);
            }
        });
    }

    /**
     * Envoie au serveur l'action "vu" ou "delete" sur une alerte.
     */
    public void updateAlertServer(String action, int id) {
        // The parameters name the command to the server, and the alert id travels as text. No
        // reply is read here.
        HashMap<String, String> params = new HashMap<>();
        params.put("page_cmd", "fn_events");
        params.put("cmd", "update_event");
        params.put("action", action);
        params.put("event_id", String.valueOf(id));
        new LoadObject(this).updateData("events", params);
    }

    /**
     * Envoie le SMS à chaque numéro quand SEND_SMS est accordé; sinon demande l'autorisation et
     * retourne false.
     */
    public boolean checkSmsPermission(ArrayList<String> numbers, String message, String type, String desc) {
        // These are saved before the permission check, so a later sendSms reuses the same numbers
        // and message.
        smsNumbers = numbers;
        smsMessage = message;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is sent on this path. The caller gets false and must send later, for example
            // through sendSms.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SMS);
            return false;
        }
        SmsSender sender = new SmsSender(this);
        // The location is read again for each number. An empty list sends nothing and still
        // returns true.
        for (String number : numbers) {
            sender.sendSms(number, message, getLastLocation(), type, desc);
        }
        return true;
    }

    /**
     * Confie le dernier SMS demandé à l'application SMS, sans autorisation d'envoi.
     */
    public void sendSms(String type, String desc, boolean permission) {
        // A refusal only adds a toast; the hand-off to the SMS app happens either way. It uses the
        // numbers and text saved by the last checkSmsPermission call, or an empty list and empty
        // text if none came first.
        if (!permission) {
            Toast.makeText(this, R.string.sms_permission_refused, Toast.LENGTH_SHORT).show();
        }
        new SmsSender(this).sendSmsNoPermition(smsNumbers, smsMessage, getLastLocation(), type, desc);
    }

    public void hideUpButton() {
        // There is no action bar when onCreate stopped before setSupportActionBar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onFragmentInteraction(int count, String context) {
        // The count and context passed by the fragment are not used; the badge is recounted from
        // the database.
        updateBadge();
    }
}
