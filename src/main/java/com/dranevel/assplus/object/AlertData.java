/*
 * Holds one event record as a mutable set of fields: a device identifier, text timestamps, a
 * position with altitude, heading and speed, engine readings, notification settings, and a
 * separate group of job fields. Instances are filled either by one of the two positional
 * constructors or field by field through the setters. The fields are package-private, so other
 * classes in this package can also read and write them directly. Natural ordering compares the
 * tracker time strings through the nested comparator, while compareToEnvtID gives a second
 * ordering by numeric event ID.
 */
package com.dranevel.assplus.object;

import java.util.Comparator;

public class AlertData  implements Comparable<AlertData> {

     /**
      * Any field a constructor leaves unset keeps its Java default: 0 for numbers, false for
      * _valid and null for strings.
      */
     int _event_id;
     String _user_id;
     int _type;
     String _event_desc;
     String _notify_system;
     String _notify_arrow;
     String _notify_arrow_color;
     String _notify_ohc;
     String _notify_ohc_color;
     String _imei;
     /**
      * These two timestamps are kept as text, while _dt_gps below is a long; only _dt_tracker
      * takes part in ordering.
      */
     String _dt_server;
     String _dt_tracker;
     double _lat;
     double _lng;
     double _altitude;
     int _angle;
     int _speed;
     String _params;
     String _name;
     int _group;
     double _fuel_level;
     double _rpm;
     double _enginetemp;
     String _photo;
     String _address;
     /**
      * Neither constructor sets _valid, workStatus or _dt_gps, so they stay false or 0 until their
      * setters run.
      */
     boolean _valid;
     int workStatus;
     long _dt_gps;

    /**
     * The job fields and timevalide are outside both constructors and are filled only through
     * their setters or by direct access from this package.
     */
    String jobID;
    String jobName;
    String jobLocation;
    String notes;
    long lastUpdtTime;
    long creationTime;
    long jobStartTime;
    long jobEndTime;
    int timevalide;

     /**
      * Holds the comparator that the natural ordering delegates to.
      */
     public static class Comparators {
         /**
          * Orders records by String.compareTo on the tracker time, which compares character by
          * character. It therefore matches time order only when every value uses the same
          * fixed-width, most-significant-first layout: "09:05" sorts before "10:00", but "9:05"
          * sorts after it because '9' is greater than '1'. Both values must be non-null, since a
          * null on either side makes compareTo throw NullPointerException.
          */
         public static Comparator<AlertData> DTTRAKER = new Comparator<AlertData>() {
             public int compare(AlertData o1, AlertData o2) {
                 return (o1.getDtTracker()).compareTo(o2.getDtTracker());
             }
         };
    }

     /**
      * Delegates to DTTRAKER, so natural-order sorting and sorting with that comparator give the
      * same result. equals is not overridden, so two records with the same tracker time compare as
      * 0 while staying unequal, and a TreeSet would keep only one of them.
      */
     @Override
     public int compareTo(AlertData other) {
         return Comparators.DTTRAKER.compare(this,other);
     }

    /**
     * Returns the difference of the event IDs, which is negative, zero or positive as this ID is
     * lower, equal or higher; for example, 5 against 8 gives -3. It is a plain method, not a
     * Comparator, so a caller must wrap it, for example as (a, b) -> a.compareToEnvtID(b), to sort
     * with it.
     */
    public int compareToEnvtID(AlertData other) {
        return this.getEventID()- other.getEventID();
    }

    /**
     * Leaves every field at its default so the record can be filled through setters.
     */
    public AlertData()
    {

    }

    /**
     * Short form: sets the ID, user, description, device, tracker time, position, speed, name,
     * group, engine readings and photo. It leaves _type at 0 and the notification, server time,
     * params and address fields null.
     */
    public AlertData(
            int _event_id, String _user_id, String _event_desc, String _imei,
            String _dt_tracker, double _lat, double _lng, double _altitude, int  _angle,
            int _speed, String _name, int _group, double _fuel_level, double _rpm,
            double _enginetemp, String _photo) {
        this._event_id = _event_id;
        this._user_id = _user_id;
        this._event_desc=_event_desc;
        this._imei=_imei;
        this._dt_tracker = _dt_tracker;
        this._lat = _lat;
        this._lng = _lng;
        this._altitude = _altitude;
        this._angle = _angle;
        this._speed=_speed;
        this._name=_name;
        this._group=_group;
        this._fuel_level=_fuel_level;
        this._rpm=_rpm;
        this._enginetemp=_enginetemp;
        this._photo=_photo;
    }

    /**
     * Full form: also sets the type, the five notification fields, the server time, params and
     * address. Many neighbouring parameters share a type, such as runs of Strings and doubles, so
     * swapped arguments compile without error and silently land in the wrong fields.
     */
    public AlertData(int _event_id, String _user_id, int  _type, String _event_desc, String _notify_system,
                     String _notify_arrow, String _notify_arrow_color, String _notify_ohc, String _notify_ohc_color,
                     String _imei, String _dt_server, String _dt_tracker, double _lat, double _lng, double _altitude,
                     int  _angle, int _speed, String _params, String _name, int  _group, double _fuel_level,
                     double _rpm, double _enginetemp, String _photo, String _address) {

        this._event_id = _event_id;
        this._user_id = _user_id;
        this._type = _type;
        this._event_desc = _event_desc;
        this._notify_system = _notify_system;
        this._notify_arrow = _notify_arrow;
        this._notify_arrow_color = _notify_arrow_color;
        this._notify_ohc = _notify_ohc;
        this._notify_ohc_color = _notify_ohc_color;
        this._imei = _imei;
        this._dt_server = _dt_server;
        this._dt_tracker = _dt_tracker;
        this._lat = _lat;
        this._lng = _lng;
        this._altitude = _altitude;
        this._angle = _angle;
        this._speed = _speed;
        this._params = _params;
        this._name = _name;
        this._group = _group;
        this._fuel_level = _fuel_level;
        this._rpm = _rpm;
        this._enginetemp = _enginetemp;
        this._photo = _photo;
        this._address = _address;
    }

    public int getEventID() {
        return this._event_id;
    }

    public void setEventID(int id) {
        this._event_id = id;
    }

    public String getUserId() {
        return this._user_id;
    }

    public void setUserId(String id) {
        this._user_id = id;
    }

    public int getType() {
        return this._type;
    }

    public void setType(int type) {
        this._type = type;
    }

    public String getEventDesc() {
        return this._event_desc;
    }

    public void setEventDesc(String desc) {
        this._event_desc = desc;
    }

    public String getNotifySystem() {
        return this._notify_system;
    }

    public void setNotifySystem(String notifySystem) {
        this._notify_system = notifySystem;
    }

    public String getNotifyArrow() {
        return this._notify_arrow;
    }

    public void setNotifyArrow(String notifyArrow) {
        this._notify_arrow = notifyArrow;
    }

    public String getNotifyArrowColor() {
        return this._notify_arrow_color;
    }

    public void setNotifyArrowColor(String notifyArrowColor) {
        this._notify_arrow_color = notifyArrowColor;
    }

    public String getNotifyOhc() {
        return this._notify_ohc;
    }

    public void setNotifyOhc(String notifyOhc) {
        this._notify_ohc = notifyOhc;
    }

    public String getNotifyOhcColor() {
        return this._notify_ohc_color;
    }

    public void setNotifyOhcColor(String notifyOhcColor) {
        this._notify_ohc_color = notifyOhcColor;
    }

    public String getImei() {
        return this._imei;
    }

    public void setImei(String imei) {
        this._imei = imei;
    }

    public String getDtServer() {
        return this._dt_server;
    }

    public void setDtServer(String dtServer) {
        this._dt_server = dtServer;
    }

    /**
     * This is the value that DTTRAKER compares, so changing it on a record already held in a
     * sorted structure leaves that structure out of order.
     */
    public String getDtTracker() {
        return this._dt_tracker;
    }

    public void setDtTracker(String dtTracker) {
        this._dt_tracker = dtTracker;
    }

    public double getLat() {
        return this._lat;
    }

    public void setLat(double lat) {
        this._lat = lat;
    }

    public double getLng() {
        return this._lng;
    }

    public void setLng(double lng) {
        this._lng = lng;
    }

    public double getAltitude() {
        return this._altitude;
    }

    public void setAltitude(double altitude) {
        this._altitude = altitude;
    }

    public int getAngle() {
        return this._angle;
    }

    public void setAngle(int angle) {
        this._angle = angle;
    }
    public int getSpeed() {
        return this._speed;
    }

    public void setSpeed(int speed) {
        this._speed = speed;
    }

    public String getParams() {
        return this._params;
    }

    public void setParams(String params) {
        this._params = params;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public int getGroup() {
        return this._group;
    }

    public void setGroup(int group) {
        this._group = group;
    }

    public double getFuelLevel() {
        return this._fuel_level;
    }

    public void setFuelLevel(double fuelLevel) {
        this._fuel_level = fuelLevel;
    }

    public double getRpm() {
        return this._rpm;
    }

    public void setRpm(double rpm) {
        this._rpm = rpm;
    }

    public double getEngineTemp() {
        return this._enginetemp;
    }

    public void setEngineTemp(double engineTemp) {
        this._enginetemp = engineTemp;
    }

    public String getPhoto() {
        return this._photo;
    }

    public void setPhoto(String photo) {
        this._photo = photo;
    }

    public String getAddress() {
        return this._address;
    }

    public void setAddress(String address) {
        this._address = address;
    }

    /**
     * Returns false until setValidity(true) is called, since neither constructor sets it.
     */
    public boolean getValidity() {
        return this._valid;
    }

    public void setValidity(boolean valid) {
        this._valid = valid;
    }

    public int getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(int workStatus) {
        this.workStatus = workStatus;
    }

    /**
     * Unlike the two text timestamps, this time is a long, and it stays 0 until set.
     */
    public long get_dt_gps() {
        return _dt_gps;
    }

    public void set_dt_gps(long _dt_gps) {
        this._dt_gps = _dt_gps;
    }

    public long getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(long jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobLocation() {
        return jobLocation;
    }

    public void setJobLocation(String jobLocation) {
        this.jobLocation = jobLocation;
    }

    public long getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(long jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getLastUpdtTime() {
        return lastUpdtTime;
    }

    public void setLastUpdtTime(long lastUpdtTime) {
        this.lastUpdtTime = lastUpdtTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * A plain int with no range check, 0 until set.
     */
    public int getTimevalide() {
        return timevalide;
    }

    public void setTimevalide(int timevalide) {
        this.timevalide = timevalide;
    }
}
