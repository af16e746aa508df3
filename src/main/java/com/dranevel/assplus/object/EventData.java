package com.dranevel.assplus.object;

import java.util.Comparator;

/**
 * Value object for one event of the phone: an SOS, appointment or tow-truck request stored in
 * the local events table, or an alert shown in the notifications list. Times are in seconds
 * since the epoch. A new-flag above zero marks the event as unread.
 */
public class EventData {

    int _id;
    /**
     * Texts start as "", but the constructor and setters store what they get, so a null passed in
     * reads back as null.
     */
    String _imei = "";
    String _user = "";
    String _name = "";
    String _type = "";
    String _desc = "";
    String _status = "";
    long _create_time;
    long _send_time;
    long _received_time;
    long _lastupdate_time;
    double _lat;
    double _lng;
    String _address = "";
    String _image = "";
    long _event_key;
    int _isnew;

    /**
     * Holds the shared comparators so callers can pass them to sort routines without building an
     * EventData.
     */
    public static class Comparators {
        /**
         * Orders by creation time, newest first.
         */
        public static Comparator<EventData> DTCREATE = new Comparator<EventData>() {
            public int compare(EventData o1, EventData o2) {
                // The arguments are swapped (o2 first) to sort newest first: with times 100 and
                // 200, the event at 200 comes first. Long.compare avoids the overflow that
                // subtracting two longs could cause.
                return Long.compare(o2.getCreationTime(), o1.getCreationTime());
            }
        };
    }

    /**
     * Leaves the id, times and flags at zero and the texts empty. Callers fill the fields through
     * the setters.
     */
    public EventData() {

    }

    /**
     * The event as it is first stored: the id comes from the database, the received and update
     * times, address and key stay unset.
     */
    public EventData(String imei, String user, String type, String desc, String status,
                     long createTime, long sendTime, double lat, double lon, String image) {
        // Name, received and update times, address and key keep their defaults: "" for the texts
        // and 0 for the numbers.
        this._imei = imei;
        this._user = user;
        this._type = type;
        this._desc = desc;
        this._status = status;
        this._create_time = createTime;
        this._send_time = sendTime;
        this._lat = lat;
        this._lng = lon;
        this._image = image;
    }

    /**
     * Stays 0 until setEventId is called, for example before the row gets its id.
     */
    public int getEventId() {
        return this._id;
    }

    public void setEventId(int id) {
        this._id = id;
    }

    public String getDeviceId() {
        return this._imei;
    }

    public void setDeviceId(String imei) {
        this._imei = imei;
    }

    public String getUser() {
        return this._user;
    }

    public void setUser(String user) {
        this._user = user;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getEventType() {
        return this._type;
    }

    public void setEventType(String type) {
        this._type = type;
    }

    public String getEventDesc() {
        return this._desc;
    }

    public void setEventDesc(String desc) {
        this._desc = desc;
    }

    public String getEventStatus() {
        return this._status;
    }

    public void setEventStatus(String status) {
        this._status = status;
    }

    public long getCreationTime() {
        return this._create_time;
    }

    public void setCreationTime(long time) {
        this._create_time = time;
    }

    public long getSendTime() {
        return this._send_time;
    }

    public void setSendTime(long time) {
        this._send_time = time;
    }

    public long getReceivedTime() {
        return this._received_time;
    }

    public void setReceivedTime(long time) {
        this._received_time = time;
    }

    public long getLastupdateTime() {
        return this._lastupdate_time;
    }

    public void setLastupdateTime(long time) {
        this._lastupdate_time = time;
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

    public String getAddress() {
        return this._address;
    }

    public void setAddress(String address) {
        this._address = address;
    }

    public String getImage() {
        return this._image;
    }

    public void setImage(String image) {
        this._image = image;
    }

    public long getEventKey() {
        return this._event_key;
    }

    /**
     * 0 means no key has been set.
     */
    public void setEventKey(long key) {
        this._event_key = key;
    }

    public int getIsnew() {
        return this._isnew;
    }

    public void setIsnew(int isnew) {
        // Any value above zero counts as unread.
        this._isnew = isnew;
    }
}
