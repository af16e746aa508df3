/*
 * Maps the app's objects to four SQLite tables and back. Each object type has one values builder
 * for writes and one cursor reader for reads, both keyed by the same column constants, so a column
 * added to one must also be added to the other and to onCreate. User and ASP reads take the newest
 * row by id. Alerts are keyed by the server's event id and replaced on conflict, while events get
 * local autoincrement ids. The schema is tied to DATABASE_VERSION, and raising it drops all four
 * tables with their data.
 */
package com.dranevel.assplus.activity.other;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database: the user of this device (one row at most), the ASP contact data, the
 * alerts loaded from the server and the events recorded on the phone. Every method opens the
 * database it needs, so a handler may still be used after close(): it opens again.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Tag for the log line of addListAlert.
     */
    private static final String TAG = DatabaseHandler.class.getSimpleName();

    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates every
     * table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "assplusManager";

    /**
     * Table names; several column constants below are shared by more than one of them.
     */
    private static final String TABLE_USER = "user";
    private static final String TABLE_ASP = "asp_data";
    private static final String TABLE_ALERT = "alerts";
    private static final String TABLE_EVENT = "events";

    // User table columns
    private static final String KEY_ID = "id";
    /**
     * The same constant can name a column in several tables: KEY_NAME, KEY_IMEI and KEY_ADDRESS
     * appear in the user, alert and event tables, and KEY_STATUS in the user and event tables.
     */
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_USER = "user";
    private static final String KEY_NAME = "name";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE1 = "phone1";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";
    private static final String KEY_POST_CODE = "post_code";
    private static final String KEY_PHONE2 = "phone2";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_SANGUIN = "sanguin";
    private static final String KEY_IMC = "imc";
    private static final String KEY_POIDS = "poids";
    private static final String KEY_TAILLE = "taille";
    private static final String KEY_ALLERGIE = "allergie";
    private static final String KEY_SUBSCRIBER = "subscriber";
    private static final String KEY_GROUPINFOS = "groupinfos";
    /**
     * Declared TEXT in the user table but INTEGER in the alert table, where it holds the alert's
     * creation time as a number.
     */
    private static final String KEY_CREATION_TIME = "creation_time";
    private static final String KEY_LAST_UPDT = "last_updt";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ICON = "icon";
    private static final String KEY_EXPIRATION_TIME = "expiration_time";
    private static final String KEY_TIME_ZONE = "time_zone";
    private static final String KEY_LAST_GPS_TIME = "last_gps_time";
    private static final String KEY_LAST_LOGIN_TIME = "last_login_time";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_SOS_TYPE = "sos_type";

    // ASP table columns, named after the AspData fields
    private static final String[] ASP_COLUMNS = {
            "urgence1", "urgence2", "srvbackup", "smstemplate", "rdvsmstemplate", "urgencemail",
            "commemail1", "commemail2", "commphone1", "commphone2", "cotiemail1", "cotiphone1",
            "santemail1", "santephone1", "adminmail1", "adminphone1", "adminphone2",
            "admin2mail1", "admin2phone1", "admin2phone2", "dirmail1", "dirphone1", "dirphone2",
            "infomail1", "infophone1", "infophone2", "techmail1", "techphone1", "techphone2",
            "assphone1", "assphone2", "urlconsult", "namegest", "namecom1", "namecom2", "namecot",
            "nameadmin1", "nameadmin2", "namedir", "nameinfo", "nametech"};

    // Alert table columns, named after the AlertData fields
    private static final String KEY_EVENT_ID = "event_id";
    /**
     * In the alert table user_id is TEXT, while type, group, valid, work_status and the times are
     * INTEGER.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_EVENT_DESC = "event_desc";
    private static final String KEY_NOTIFY_SYSTEM = "notify_system";
    private static final String KEY_NOTIFY_ARROW = "notify_arrow";
    private static final String KEY_NOTIFY_ARROW_COLOR = "notify_arrow_color";
    private static final String KEY_NOTIFY_OHC = "notify_ohc";
    private static final String KEY_NOTIFY_OHC_COLOR = "notify_ohc_color";
    private static final String KEY_DT_SERVER = "dt_server";
    private static final String KEY_DT_TRACKER = "dt_tracker";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_ANGLE = "angle";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_PARAMS = "params";
    private static final String KEY_GROUP = "event_group";
    private static final String KEY_FUEL_LEVEL = "fuel_level";
    private static final String KEY_RPM = "rpm";
    private static final String KEY_ENGINETEMP = "enginetemp";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_VALID = "valid";
    private static final String KEY_WORK_STATUS = "work_status";
    private static final String KEY_DT_GPS = "dt_gps";
    private static final String KEY_JOB_ID = "job_id";
    private static final String KEY_JOB_NAME = "job_name";
    private static final String KEY_JOB_LOCATION = "job_location";
    private static final String KEY_NOTES = "notes";
    private static final String KEY_LAST_UPDT_TIME = "last_updt_time";
    private static final String KEY_JOB_START_TIME = "job_start_time";
    private static final String KEY_JOB_END_TIME = "job_end_time";
    private static final String KEY_TIMEVALIDE = "timevalide";

    // Event table columns
    private static final String KEY_DESC = "description";
    private static final String KEY_CREATE_TIME = "create_time";
    private static final String KEY_SEND_TIME = "send_time";
    private static final String KEY_RECEIVED_TIME = "received_time";
    private static final String KEY_LASTUPDATE_TIME = "lastupdate_time";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_EVENT_KEY = "event_key";
    /**
     * An event counts as unread while isnew is above 0. MainActivity.updateBadge counts on it and
     * setEventToView sets it to 0.
     */
    private static final String KEY_ISNEW = "isnew";

    /**
     * Nothing is opened here. SQLiteOpenHelper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Every user column other than the id
        // is TEXT, so the user's numbers are kept as text.
        db.execSQL("CREATE TABLE " + TABLE_USER + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_ACCOUNT + " TEXT," + KEY_USER + " TEXT," + KEY_NAME + " TEXT,"
                + KEY_FIRSTNAME + " TEXT," + KEY_EMAIL + " TEXT," + KEY_PHONE1 + " TEXT,"
                + KEY_IMEI + " TEXT," + KEY_ADDRESS + " TEXT," + KEY_CITY + " TEXT,"
                + KEY_POST_CODE + " TEXT," + KEY_PHONE2 + " TEXT," + KEY_BIRTHDAY + " TEXT,"
                + KEY_SANGUIN + " TEXT," + KEY_IMC + " TEXT," + KEY_POIDS + " TEXT,"
                + KEY_TAILLE + " TEXT," + KEY_ALLERGIE + " TEXT," + KEY_SUBSCRIBER + " TEXT,"
                + KEY_GROUPINFOS + " TEXT," + KEY_CREATION_TIME + " TEXT," + KEY_LAST_UPDT + " TEXT,"
                + KEY_STATUS + " TEXT," + KEY_ICON + " TEXT," + KEY_EXPIRATION_TIME + " TEXT,"
                + KEY_TIME_ZONE + " TEXT," + KEY_LAST_GPS_TIME + " TEXT,"
                + KEY_LAST_LOGIN_TIME + " TEXT," + KEY_GENDER + " TEXT," + KEY_SOS_TYPE + " TEXT)");

        // The ASP table is built from ASP_COLUMNS, so its columns follow that array: id, then
        // urgence1, urgence2, srvbackup and the rest, 41 TEXT columns in all.
        StringBuilder asp = new StringBuilder("CREATE TABLE " + TABLE_ASP + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : ASP_COLUMNS) {
            asp.append(",").append(column).append(" TEXT");
        }
        asp.append(")");
        db.execSQL(asp.toString());

        // event_id has no AUTOINCREMENT. Rows are keyed by the server's id, which lets addAlert
        // replace an alert stored before. valid holds 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE_ALERT + "("
                + KEY_EVENT_ID + " INTEGER PRIMARY KEY," + KEY_USER_ID + " TEXT,"
                + KEY_TYPE + " INTEGER," + KEY_EVENT_DESC + " TEXT," + KEY_NOTIFY_SYSTEM + " TEXT,"
                + KEY_NOTIFY_ARROW + " TEXT," + KEY_NOTIFY_ARROW_COLOR + " TEXT,"
                + KEY_NOTIFY_OHC + " TEXT," + KEY_NOTIFY_OHC_COLOR + " TEXT," + KEY_IMEI + " TEXT,"
                + KEY_DT_SERVER + " TEXT," + KEY_DT_TRACKER + " TEXT," + KEY_LAT + " REAL,"
                + KEY_LNG + " REAL," + KEY_ALTITUDE + " REAL," + KEY_ANGLE + " INTEGER,"
                + KEY_SPEED + " INTEGER," + KEY_PARAMS + " TEXT," + KEY_NAME + " TEXT,"
                + KEY_GROUP + " INTEGER," + KEY_FUEL_LEVEL + " REAL," + KEY_RPM + " REAL,"
                + KEY_ENGINETEMP + " REAL," + KEY_PHOTO + " TEXT," + KEY_ADDRESS + " TEXT,"
                + KEY_VALID + " INTEGER," + KEY_WORK_STATUS + " INTEGER," + KEY_DT_GPS + " INTEGER,"
                + KEY_JOB_ID + " TEXT," + KEY_JOB_NAME + " TEXT," + KEY_JOB_LOCATION + " TEXT,"
                + KEY_NOTES + " TEXT," + KEY_LAST_UPDT_TIME + " INTEGER,"
                + KEY_CREATION_TIME + " INTEGER," + KEY_JOB_START_TIME + " INTEGER,"
                + KEY_JOB_END_TIME + " INTEGER," + KEY_TIMEVALIDE + " INTEGER)");

        // Events get a local autoincrement id, separate from the event_key column.
        db.execSQL("CREATE TABLE " + TABLE_EVENT + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_IMEI + " TEXT,"
                + KEY_USER + " TEXT," + KEY_NAME + " TEXT," + KEY_TYPE + " TEXT,"
                + KEY_DESC + " TEXT," + KEY_STATUS + " TEXT," + KEY_CREATE_TIME + " INTEGER,"
                + KEY_SEND_TIME + " INTEGER," + KEY_RECEIVED_TIME + " INTEGER,"
                + KEY_LASTUPDATE_TIME + " INTEGER," + KEY_LAT + " REAL," + KEY_LNG + " REAL,"
                + KEY_ADDRESS + " TEXT," + KEY_IMAGE + " TEXT," + KEY_EVENT_KEY + " INTEGER,"
                + KEY_ISNEW + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and rebuilt whatever oldVersion is, so every stored user, ASP
        // row, alert and event is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
        onCreate(db);
    }

    /* ------------------------------- User ------------------------------- */

    /**
     * Stores the user as the only one kept: any user stored before is replaced. A null user
     * (an empty array from the server) stores nothing.
     */
    public void addUser(UserData user) {
        if (user == null) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete and insert share one transaction. If either throws before
        // setTransactionSuccessful, endTransaction rolls back and the previous user stays.
        db.beginTransaction();
        try {
            db.delete(TABLE_USER, null, null);
            db.insert(TABLE_USER, null, userValues(user));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored user, or null when none is stored.
     */
    public UserData getUser() {
        SQLiteDatabase db = this.getReadableDatabase();
        UserData user = null;
        // The newest row by id, at most one. Because addUser keeps a single row, this is that row.
        Cursor cursor = db.query(TABLE_USER, null, null, null, null, null, KEY_ID + " DESC", "1");
        try {
            // moveToFirst is false on an empty table, which leaves user null.
            if (cursor.moveToFirst()) {
                // The constructor takes the first seven columns and the rest go through setters,
                // so a column added to userValues must also be read here.
                user = new UserData(str(cursor, KEY_ACCOUNT), str(cursor, KEY_USER),
                        str(cursor, KEY_NAME), str(cursor, KEY_FIRSTNAME), str(cursor, KEY_EMAIL),
                        str(cursor, KEY_PHONE1), str(cursor, KEY_IMEI));
                user.setAddress(str(cursor, KEY_ADDRESS));
                user.setCity(str(cursor, KEY_CITY));
                user.setPostCode(str(cursor, KEY_POST_CODE));
                user.setPhoneNum2(str(cursor, KEY_PHONE2));
                user.setBirthday(str(cursor, KEY_BIRTHDAY));
                user.sethlfGroupe(str(cursor, KEY_SANGUIN));
                user.sethlfIMC(str(cursor, KEY_IMC));
                user.sethlfPoids(str(cursor, KEY_POIDS));
                user.sethlfTaille(str(cursor, KEY_TAILLE));
                user.sethlfAllergie(str(cursor, KEY_ALLERGIE));
                user.setSubscriber(str(cursor, KEY_SUBSCRIBER));
                user.setGroupInfos(str(cursor, KEY_GROUPINFOS));
                user.setCreationTime(str(cursor, KEY_CREATION_TIME));
                user.setLastUpdT(str(cursor, KEY_LAST_UPDT));
                user.setStatus(str(cursor, KEY_STATUS));
                user.setIcon(str(cursor, KEY_ICON));
                user.setexpirationTime(str(cursor, KEY_EXPIRATION_TIME));
                user.setTimeZone(str(cursor, KEY_TIME_ZONE));
                user.setLastGpsTime(str(cursor, KEY_LAST_GPS_TIME));
                user.setLastLoginTime(str(cursor, KEY_LAST_LOGIN_TIME));
                user.setGender(str(cursor, KEY_GENDER));
                user.setSosType(str(cursor, KEY_SOS_TYPE));
            }
        } finally {
            // Closed in finally, also when getColumnIndexOrThrow throws on a missing column.
            cursor.close();
        }
        return user;
    }

    /**
     * Writes the user over the stored one. Returns the number of rows changed: 0 when no user is
     * stored.
     */
    public int updateUser(UserData user) {
        SQLiteDatabase db = this.getWritableDatabase();
        // There is no where clause, so every row takes the values; with at most one row that is
        // the stored user. A null user throws NullPointerException in userValues.
        return db.update(TABLE_USER, userValues(user), null, null);
    }

    public void deleteAllUser() {
        SQLiteDatabase db = this.getWritableDatabase();
        // After this call getUser returns null and updateUser changes 0 rows.
        db.delete(TABLE_USER, null, null);
    }

    private ContentValues userValues(UserData user) {
        // Shared by addUser and updateUser, so both write the same 29 columns. The id is left out,
        // so the database assigns it.
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT, user.getAccount());
        values.put(KEY_USER, user.getUser());
        values.put(KEY_NAME, user.getName());
        values.put(KEY_FIRSTNAME, user.getFirstname());
        values.put(KEY_EMAIL, user.getEmail());
        values.put(KEY_PHONE1, user.getPhoneNum());
        values.put(KEY_IMEI, user.getImei());
        values.put(KEY_ADDRESS, user.getAddress());
        values.put(KEY_CITY, user.getCity());
        values.put(KEY_POST_CODE, user.getPostCode());
        values.put(KEY_PHONE2, user.getPhoneNum2());
        values.put(KEY_BIRTHDAY, user.getBirthday());
        values.put(KEY_SANGUIN, user.gethlfGroupe());
        values.put(KEY_IMC, user.gethlfIMC());
        values.put(KEY_POIDS, user.gethlfPoids());
        values.put(KEY_TAILLE, user.gethlfTaille());
        values.put(KEY_ALLERGIE, user.gethlfAllergie());
        values.put(KEY_SUBSCRIBER, user.getSubscriber());
        values.put(KEY_GROUPINFOS, user.getGroupInfos());
        values.put(KEY_CREATION_TIME, user.getCreationTime());
        values.put(KEY_LAST_UPDT, user.getLastUpdT());
        values.put(KEY_STATUS, user.getStatus());
        values.put(KEY_ICON, user.getIcon());
        values.put(KEY_EXPIRATION_TIME, user.getexpirationTime());
        values.put(KEY_TIME_ZONE, user.getTimeZone());
        values.put(KEY_LAST_GPS_TIME, user.getLastGpsTime());
        values.put(KEY_LAST_LOGIN_TIME, user.getLastLoginTime());
        values.put(KEY_GENDER, user.getGender());
        values.put(KEY_SOS_TYPE, user.getSosType());
        return values;
    }

    /* ------------------------------- ASP data ------------------------------- */

    public void addAspData(AspData asp) {
        // Unlike addUser, earlier rows are kept: each call adds a row, and getAspData reads only
        // the newest.
        SQLiteDatabase db = this.getWritableDatabase();
        // The order must follow ASP_COLUMNS, because the loop below pairs them by index. Both hold
        // 41 entries; data[3], the SMS template, goes into ASP_COLUMNS[3], smstemplate.
        String[] data = {
                asp.getUrgence1(), asp.getUrgence2(), asp.getSrvbackup(), asp.getSMSTemplate(),
                asp.getRDVSMSTemplate(), asp.getUrgenceEmail(), asp.getCommemail1(),
                asp.getCommemail2(), asp.getCommphone1(), asp.getCommphone2(), asp.getCotiemail1(),
                asp.getCotiphone1(), asp.getSantemail1(), asp.getSantephone1(), asp.getAdminmail1(),
                asp.getAdminphone1(), asp.getAdminphone2(), asp.getAdmin2mail1(),
                asp.getAdmin2phone1(), asp.getAdmin2phone2(), asp.getDirmail1(), asp.getDirphone1(),
                asp.getDirphone2(), asp.getInfomail1(), asp.getInfophone1(), asp.getInfophone2(),
                asp.getTechmail1(), asp.getTechphone1(), asp.getTechphone2(), asp.getAssphone1(),
                asp.getAssphone2(), asp.getURLConsultation(), asp.getNamegest(), asp.getNamecom1(),
                asp.getNamecom2(), asp.getNamecot(), asp.getNameadmin1(), asp.getNameadmin2(),
                asp.getNamedir(), asp.getNameinfo(), asp.getNametech()};
        ContentValues values = new ContentValues();
        // The loop runs over ASP_COLUMNS.length, so a data array shorter than the column list
        // would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ASP_COLUMNS.length; i++) {
            values.put(ASP_COLUMNS[i], data[i]);
        }
        db.insert(TABLE_ASP, null, values);
    }

    /**
     * The last ASP data stored, or null when none is stored.
     */
    public AspData getAspData() {
        SQLiteDatabase db = this.getReadableDatabase();
        AspData asp = null;
        // The newest ASP row by id; older rows stay in the table but are never read.
        Cursor c = db.query(TABLE_ASP, null, null, null, null, null, KEY_ID + " DESC", "1");
        try {
            if (c.moveToFirst()) {
                // The constructor takes the first four columns and the remaining 37 are set one by
                // one. A column added to ASP_COLUMNS needs a getter in addAspData and a setter
                // here.
                asp = new AspData(str(c, "urgence1"), str(c, "urgence2"), str(c, "srvbackup"), str(c, "smstemplate"));
                asp.setRDVSMSTemplate(str(c, "rdvsmstemplate"));
                asp.setUrgenceEmail(str(c, "urgencemail"));
                asp.setCommemail1(str(c, "commemail1"));
                asp.setCommemail2(str(c, "commemail2"));
                asp.setCommphone1(str(c, "commphone1"));
                asp.setCommphone2(str(c, "commphone2"));
                asp.setCotiemail1(str(c, "cotiemail1"));
                asp.setCotiphone1(str(c, "cotiphone1"));
                asp.setSantemail1(str(c, "santemail1"));
                asp.setSantephone1(str(c, "santephone1"));
                asp.setAdminmail1(str(c, "adminmail1"));
                asp.setAdminphone1(str(c, "adminphone1"));
                asp.setAdminphone2(str(c, "adminphone2"));
                asp.setAdmin2mail1(str(c, "admin2mail1"));
                asp.setAdmin2phone1(str(c, "admin2phone1"));
                asp.setAdmin2phone2(str(c, "admin2phone2"));
                asp.setDirmail1(str(c, "dirmail1"));
                asp.setDirphone1(str(c, "dirphone1"));
                asp.setDirphone2(str(c, "dirphone2"));
                asp.setInfomail1(str(c, "infomail1"));
                asp.setInfophone1(str(c, "infophone1"));
                asp.setInfophone2(str(c, "infophone2"));
                asp.setTechmail1(str(c, "techmail1"));
                asp.setTechphone1(str(c, "techphone1"));
                asp.setTechphone2(str(c, "techphone2"));
                asp.setAssphone1(str(c, "assphone1"));
                asp.setAssphone2(str(c, "assphone2"));
                asp.setURLConsultation(str(c, "urlconsult"));
                asp.setNamegest(str(c, "namegest"));
                asp.setNamecom1(str(c, "namecom1"));
                asp.setNamecom2(str(c, "namecom2"));
                asp.setNamecot(str(c, "namecot"));
                asp.setNameadmin1(str(c, "nameadmin1"));
                asp.setNameadmin2(str(c, "nameadmin2"));
                asp.setNamedir(str(c, "namedir"));
                asp.setNameinfo(str(c, "nameinfo"));
                asp.setNametech(str(c, "nametech"));
            }
        } finally {
            c.close();
        }
        return asp;
    }

    public void deleteAllAsp() {
        // After this call getAspData returns null until addAspData runs again.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ASP, null, null);
    }

    /* ------------------------------- Alerts ------------------------------- */

    /**
     * Stores the alert under its event id; an alert stored before with the same id is replaced.
     */
    public void addAlert(AlertData alert) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, alert.getEventID());
        values.put(KEY_USER_ID, alert.getUserId());
        values.put(KEY_TYPE, alert.getType());
        values.put(KEY_EVENT_DESC, alert.getEventDesc());
        values.put(KEY_NOTIFY_SYSTEM, alert.getNotifySystem());
        values.put(KEY_NOTIFY_ARROW, alert.getNotifyArrow());
        values.put(KEY_NOTIFY_ARROW_COLOR, alert.getNotifyArrowColor());
        values.put(KEY_NOTIFY_OHC, alert.getNotifyOhc());
        values.put(KEY_NOTIFY_OHC_COLOR, alert.getNotifyOhcColor());
        values.put(KEY_IMEI, alert.getImei());
        values.put(KEY_DT_SERVER, alert.getDtServer());
        values.put(KEY_DT_TRACKER, alert.getDtTracker());
        values.put(KEY_LAT, alert.getLat());
        values.put(KEY_LNG, alert.getLng());
        values.put(KEY_ALTITUDE, alert.getAltitude());
        values.put(KEY_ANGLE, alert.getAngle());
        values.put(KEY_SPEED, alert.getSpeed());
        values.put(KEY_PARAMS, alert.getParams());
        values.put(KEY_NAME, alert.getName());
        values.put(KEY_GROUP, alert.getGroup());
        values.put(KEY_FUEL_LEVEL, alert.getFuelLevel());
        values.put(KEY_RPM, alert.getRpm());
        values.put(KEY_ENGINETEMP, alert.getEngineTemp());
        values.put(KEY_PHOTO, alert.getPhoto());
        values.put(KEY_ADDRESS, alert.getAddress());
        // The boolean is stored as 1 or 0; queryAlerts reads any non-zero value back as true.
        values.put(KEY_VALID, alert.getValidity() ? 1 : 0);
        values.put(KEY_WORK_STATUS, alert.getWorkStatus());
        values.put(KEY_DT_GPS, alert.get_dt_gps());
        values.put(KEY_JOB_ID, alert.getJobID());
        values.put(KEY_JOB_NAME, alert.getJobName());
        values.put(KEY_JOB_LOCATION, alert.getJobLocation());
        values.put(KEY_NOTES, alert.getNotes());
        values.put(KEY_LAST_UPDT_TIME, alert.getLastUpdtTime());
        values.put(KEY_CREATION_TIME, alert.getCreationTime());
        values.put(KEY_JOB_START_TIME, alert.getJobStartTime());
        values.put(KEY_JOB_END_TIME, alert.getJobEndTime());
        values.put(KEY_TIMEVALIDE, alert.getTimevalide());
        // REPLACE removes the row with the same event_id and inserts the new one whole. For
        // example, storing event 42 twice leaves one row holding the second call's values.
        db.insertWithOnConflict(TABLE_ALERT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores every element of the JSON array of load_all_last_event as one alert. The keys are
     * the AlertData field names without the leading underscore, each optional; "gpstime" is read
     * when "dt_gps" is absent. Text that is not a JSON array stores nothing.
     */
    public void addListAlert(String data) {
        JSONArray array;
        try {
            // Text that does not parse as an array is logged and ignored, before any database is
            // opened.
            array = new JSONArray(data);
        } catch (JSONException e) {
            Log.e(TAG, "addListAlert: " + e.getMessage());
            return;
        }
        // getWritableDatabase returns the same open database to addAlert below, so its inserts
        // join this transaction and are committed together.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not objects, such as a number or null, give null here and are
                // skipped.
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                // Missing keys take defaults: optInt gives 0, optString gives empty text, and
                // optDouble gives the 0 passed here. Elements with no event_id are all stored
                // under id 0, each replacing the one before.
                AlertData alert = new AlertData(json.optInt("event_id"), json.optString("user_id"),
                        json.optInt("type"), json.optString("event_desc"),
                        json.optString("notify_system"), json.optString("notify_arrow"),
                        json.optString("notify_arrow_color"), json.optString("notify_ohc"),
                        json.optString("notify_ohc_color"), json.optString("imei"),
                        json.optString("dt_server"), json.optString("dt_tracker"),
                        json.optDouble("lat", 0), json.optDouble("lng", 0),
                        json.optDouble("altitude", 0), json.optInt("angle"), json.optInt("speed"),
                        json.optString("params"), json.optString("name"), json.optInt("group"),
                        json.optDouble("fuel_level", 0), json.optDouble("rpm", 0),
                        json.optDouble("enginetemp", 0), json.optString("photo"),
                        json.optString("address"));
                // From here on the keys are camelCase (workStatus, jobID, lastUpdtTime), unlike
                // the snake_case keys above.
                alert.setValidity(json.optBoolean("valid"));
                alert.setWorkStatus(json.optInt("workStatus"));
                // dt_gps is used when present, otherwise gpstime, and 0 when neither is there.
                // Example: an element with gpstime 1700 and no dt_gps stores 1700.
                alert.set_dt_gps(json.optLong("dt_gps", json.optLong("gpstime")));
                alert.setJobID(json.optString("jobID"));
                alert.setJobName(json.optString("jobName"));
                alert.setJobLocation(json.optString("jobLocation"));
                alert.setNotes(json.optString("notes"));
                alert.setLastUpdtTime(json.optLong("lastUpdtTime"));
                alert.setCreationTime(json.optLong("creationTime"));
                alert.setJobStartTime(json.optLong("jobStartTime"));
                alert.setJobEndTime(json.optLong("jobEndTime"));
                alert.setTimevalide(json.optInt("timevalide"));
                addAlert(alert);
            }
            // Marked successful only after the loop, so an exception on any element rolls back
            // every alert of this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<AlertData> getAllAlert() {
        // Every stored alert, in ascending event_id order.
        return queryAlerts(null, null);
    }

    /**
     * The alerts whose group is the given one.
     */
    public List<AlertData> getAllAlertInGroup(int group) {
        // The group is bound as text, as query arguments always are.
        return queryAlerts(KEY_GROUP + " = ?", new String[]{String.valueOf(group)});
    }

    private List<AlertData> queryAlerts(String selection, String[] args) {
        List<AlertData> alertList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Ascending by event_id, so the lists keep the same order from one read to the next.
        Cursor c = db.query(TABLE_ALERT, null, selection, args, null, null, KEY_EVENT_ID);
        try {
            while (c.moveToNext()) {
                // The same constructor order as in addListAlert; a missing column throws
                // IllegalArgumentException from getColumnIndexOrThrow.
                AlertData alert = new AlertData(c.getInt(c.getColumnIndexOrThrow(KEY_EVENT_ID)),
                        str(c, KEY_USER_ID), c.getInt(c.getColumnIndexOrThrow(KEY_TYPE)),
                        str(c, KEY_EVENT_DESC), str(c, KEY_NOTIFY_SYSTEM), str(c, KEY_NOTIFY_ARROW),
                        str(c, KEY_NOTIFY_ARROW_COLOR), str(c, KEY_NOTIFY_OHC),
                        str(c, KEY_NOTIFY_OHC_COLOR), str(c, KEY_IMEI), str(c, KEY_DT_SERVER),
                        str(c, KEY_DT_TRACKER), dbl(c, KEY_LAT), dbl(c, KEY_LNG),
                        dbl(c, KEY_ALTITUDE), c.getInt(c.getColumnIndexOrThrow(KEY_ANGLE)),
                        c.getInt(c.getColumnIndexOrThrow(KEY_SPEED)), str(c, KEY_PARAMS),
                        str(c, KEY_NAME), c.getInt(c.getColumnIndexOrThrow(KEY_GROUP)),
                        dbl(c, KEY_FUEL_LEVEL), dbl(c, KEY_RPM), dbl(c, KEY_ENGINETEMP),
                        str(c, KEY_PHOTO), str(c, KEY_ADDRESS));
                // Any non-zero value reads as true.
                alert.setValidity(c.getInt(c.getColumnIndexOrThrow(KEY_VALID)) != 0);
                alert.setWorkStatus(c.getInt(c.getColumnIndexOrThrow(KEY_WORK_STATUS)));
                alert.set_dt_gps(lng(c, KEY_DT_GPS));
                alert.setJobID(str(c, KEY_JOB_ID));
                alert.setJobName(str(c, KEY_JOB_NAME));
                alert.setJobLocation(str(c, KEY_JOB_LOCATION));
                alert.setNotes(str(c, KEY_NOTES));
                alert.setLastUpdtTime(lng(c, KEY_LAST_UPDT_TIME));
                alert.setCreationTime(lng(c, KEY_CREATION_TIME));
                alert.setJobStartTime(lng(c, KEY_JOB_START_TIME));
                alert.setJobEndTime(lng(c, KEY_JOB_END_TIME));
                alert.setTimevalide(c.getInt(c.getColumnIndexOrThrow(KEY_TIMEVALIDE)));
                alertList.add(alert);
            }
        } finally {
            c.close();
        }
        return alertList;
    }

    public void deleteAlert(AlertData alert) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the event id of the given alert is used. When no row has that id, nothing is
        // deleted and no error is raised.
        db.delete(TABLE_ALERT, KEY_EVENT_ID + " = ?", new String[]{String.valueOf(alert.getEventID())});
    }

    public void deleteAllAlert() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The table empties; getAllAlert then returns an empty list.
        db.delete(TABLE_ALERT, null, null);
    }

    /**
     * Marks the alert read: its timevalide, the new-flag of the events list, drops to 0.
     */
    public void setAlertToView(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TIMEVALIDE, 0);
        // Only timevalide changes. An unknown id updates nothing, silently.
        db.update(TABLE_ALERT, values, KEY_EVENT_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Sets the alert's validity to true, so that it leaves the events list.
     */
    public void invalidateAlert(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only valid changes; the other columns of the alert stay as they were.
        values.put(KEY_VALID, 1);
        db.update(TABLE_ALERT, values, KEY_EVENT_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /* ------------------------------- Events ------------------------------- */

    /**
     * Returns the row id of the new event, or -1 on failure.
     */
    public long addEvent(EventData event) {
        SQLiteDatabase db = this.getWritableDatabase();
        // eventValues leaves the id out, so the id inside the given EventData is ignored and the
        // database assigns a new one.
        return db.insert(TABLE_EVENT, null, eventValues(event));
    }

    /**
     * The event stored under that id, or an empty EventData (id 0) when there is none.
     */
    public EventData getEventById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Callers get a non-null object either way and must test its id to tell a miss.
        EventData event = new EventData();
        Cursor c = db.query(TABLE_EVENT, null, KEY_ID + " = ?", new String[]{String.valueOf(id)},
                null, null, null);
        try {
            if (c.moveToFirst()) {
                event = readEvent(c);
            }
        } finally {
            c.close();
        }
        return event;
    }

    public List<EventData> getAllEvent() {
        List<EventData> eventList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Ascending by id, which is the order the events were inserted.
        Cursor c = db.query(TABLE_EVENT, null, null, null, null, null, KEY_ID);
        try {
            while (c.moveToNext()) {
                eventList.add(readEvent(c));
            }
        } finally {
            c.close();
        }
        return eventList;
    }

    /**
     * Writes every field of the event into the row with that id. Returns the number of rows
     * changed.
     */
    public int updateEventwIdx(long id, EventData event) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The row keeps its id because eventValues has none, while every other column is
        // overwritten, isnew included.
        return db.update(TABLE_EVENT, eventValues(event), KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Sets the status of the event and its last update time (seconds). Returns the number of rows
     * changed.
     */
    public int updateNewEvent(long id, long time, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        // Only status and last update time change; isnew stays as it was.
        values.put(KEY_LASTUPDATE_TIME, time);
        return db.update(TABLE_EVENT, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Marks the event read as the events list shows it: new-flag 0, status "lu", updated now.
     */
    public void setEventToView(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ISNEW, 0);
        values.put(KEY_STATUS, "lu");
        // Converted to seconds, matching updateNewEvent: 1,700,000,000,000 ms is stored as
        // 1,700,000,000.
        values.put(KEY_LASTUPDATE_TIME, System.currentTimeMillis() / 1000);
        db.update(TABLE_EVENT, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns true when a row was deleted.
     */
    public boolean deleteEvent(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // An unknown id deletes nothing and gives false.
        return db.delete(TABLE_EVENT, KEY_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * The id of the stored event with the same device, type, description and creation time as
     * the one given, or -1 when none is stored.
     */
    public long getEventId(EventData event) {
        SQLiteDatabase db = this.getReadableDatabase();
        long id = -1;
        // Matches on four columns, newest first, with the creation time bound as text. When
        // identical rows exist, the highest id wins. Every bound value must be non-null: a null
        // device id, type or description makes the query throw IllegalArgumentException.
        Cursor c = db.query(TABLE_EVENT, new String[]{KEY_ID},
                KEY_IMEI + " = ? AND " + KEY_TYPE + " = ? AND " + KEY_DESC + " = ? AND " + KEY_CREATE_TIME + " = ?",
                new String[]{event.getDeviceId(), event.getEventType(), event.getEventDesc(),
                        String.valueOf(event.getCreationTime())},
                null, null, KEY_ID + " DESC", "1");
        try {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            c.close();
        }
        return id;
    }

    private ContentValues eventValues(EventData event) {
        // Shared by addEvent and updateEventwIdx. The id column is left out, so insert assigns it
        // and update keeps it.
        ContentValues values = new ContentValues();
        values.put(KEY_IMEI, event.getDeviceId());
        values.put(KEY_USER, event.getUser());
        values.put(KEY_NAME, event.getName());
        values.put(KEY_TYPE, event.getEventType());
        values.put(KEY_DESC, event.getEventDesc());
        values.put(KEY_STATUS, event.getEventStatus());
        values.put(KEY_CREATE_TIME, event.getCreationTime());
        values.put(KEY_SEND_TIME, event.getSendTime());
        values.put(KEY_RECEIVED_TIME, event.getReceivedTime());
        values.put(KEY_LASTUPDATE_TIME, event.getLastupdateTime());
        values.put(KEY_LAT, event.getLat());
        values.put(KEY_LNG, event.getLng());
        values.put(KEY_ADDRESS, event.getAddress());
        values.put(KEY_IMAGE, event.getImage());
        values.put(KEY_EVENT_KEY, event.getEventKey());
        values.put(KEY_ISNEW, event.getIsnew());
        return values;
    }

    private EventData readEvent(Cursor c) {
        // Reads the row at the cursor's current position; the caller moves the cursor and closes
        // it. The constructor takes ten columns, and the name, received and update times, address,
        // event key and new-flag are set afterwards.
        EventData event = new EventData(str(c, KEY_IMEI), str(c, KEY_USER), str(c, KEY_TYPE),
                str(c, KEY_DESC), str(c, KEY_STATUS), lng(c, KEY_CREATE_TIME),
                lng(c, KEY_SEND_TIME), dbl(c, KEY_LAT), dbl(c, KEY_LNG), str(c, KEY_IMAGE));
        // The local row id becomes the event id, the value getEventById, updateEventwIdx and
        // deleteEvent expect.
        event.setEventId(c.getInt(c.getColumnIndexOrThrow(KEY_ID)));
        event.setName(str(c, KEY_NAME));
        event.setReceivedTime(lng(c, KEY_RECEIVED_TIME));
        event.setLastupdateTime(lng(c, KEY_LASTUPDATE_TIME));
        event.setAddress(str(c, KEY_ADDRESS));
        event.setEventKey(lng(c, KEY_EVENT_KEY));
        event.setIsnew(c.getInt(c.getColumnIndexOrThrow(KEY_ISNEW)));
        return event;
    }

    /* ------------------------------- Cursor helpers ------------------------------- */

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks,
        // rather than returning -1; a NULL text value reads as null.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static double dbl(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    private static long lng(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
