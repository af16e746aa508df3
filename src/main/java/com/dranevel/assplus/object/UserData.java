/*
 * Holds the user's profile as plain strings, with no parsing or checks. The constructor sets the
 * identity and main contact fields. Every other field keeps its empty default until its setter is
 * called, so an object built from a partial reply still reads "" for the fields it lacks. Getters
 * return the stored string as is.
 */
package com.dranevel.assplus.object;

/**
 * The user of this device as the server describes it: identity and contact details, health data
 * (the hlf fields), the subscriptions, the platform fields and the SOS types of the contract.
 * Every text starts out empty, so a field the server did not send reads as "".
 */
public class UserData {

    /**
     * Each field starts as "", so a getter returns null only if null was passed to the constructor
     * or to a setter; nothing here turns null into "".
     */
    private String account = "", user = "", name = "", firstname = "", email = "", phoneNum = "", imei = "";
    private String address = "", city = "", postCode = "", phoneNum2 = "", birthday = "";
    /**
     * The five hlf values are kept as text, so a number the server sends is not converted or
     * range-checked here.
     */
    private String hlfGroupe = "", hlfIMC = "", hlfPoids = "", hlfTaille = "", hlfAllergie = "";
    private String subscriber = "", groupInfos = "";
    /**
     * Times are kept as the server's strings, not as numbers, so comparing or formatting them is
     * left to the caller.
     */
    private String creationTime = "", lastUpdT = "", status = "", icon = "", expirationTime = "";
    private String timeZone = "", lastGpsTime = "", lastLoginTime = "", gender = "";
    /**
     * Comma-separated list of the SOS types the contract allows, e.g. "agression,maladie".
     */
    private String sosType = "";

    /**
     * name and surname are the "name" and "surname" of the server's info; surname is read back
     * with getFirstname.
     */
    public UserData(String account, String user, String name, String surname, String email, String phone1, String imei) {
        // account, user and imei are set only here; with no setters they stay as given for the
        // object's whole life.
        this.account = account;
        this.user = user;
        this.name = name;
        this.firstname = surname;
        this.email = email;
        // phone1 becomes the main phone number; the second number is set only later, through
        // setPhoneNum2.
        this.phoneNum = phone1;
        this.imei = imei;
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters overwrite with no check, so setName(null) makes getName return null.
     */
    public void setName(String str) {
        this.name = str;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String str) {
        this.firstname = str;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String str) {
        this.phoneNum = str;
    }

    /**
     * The device id given to the constructor; it has no setter, so a different device needs a new
     * UserData.
     */
    public String getImei() {
        return imei;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String str) {
        this.address = str;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String str) {
        this.city = str;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String str) {
        this.postCode = str;
    }

    public String getPhoneNum2() {
        return phoneNum2;
    }

    public void setPhoneNum2(String str) {
        this.phoneNum2 = str;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String str) {
        this.birthday = str;
    }

    public String gethlfGroupe() {
        return hlfGroupe;
    }

    public void sethlfGroupe(String str) {
        this.hlfGroupe = str;
    }

    public String gethlfIMC() {
        return hlfIMC;
    }

    public void sethlfIMC(String str) {
        this.hlfIMC = str;
    }

    public String gethlfPoids() {
        return hlfPoids;
    }

    public void sethlfPoids(String str) {
        this.hlfPoids = str;
    }

    public String gethlfTaille() {
        return hlfTaille;
    }

    public void sethlfTaille(String str) {
        this.hlfTaille = str;
    }

    public String gethlfAllergie() {
        return hlfAllergie;
    }

    public void sethlfAllergie(String str) {
        this.hlfAllergie = str;
    }

    /**
     * Comma-separated subscriptions, from the "subscriber" field of the server's info.
     */
    public String getSubscriber() {
        // Returned as one string; splitting on commas is up to the caller.
        return subscriber;
    }

    public void setSubscriber(String str) {
        this.subscriber = str;
    }

    public String getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(String str) {
        this.groupInfos = str;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String str) {
        this.creationTime = str;
    }

    public String getLastUpdT() {
        return lastUpdT;
    }

    public void setLastUpdT(String str) {
        this.lastUpdT = str;
    }

    /**
     * The status text is stored and returned unchanged; nothing here interprets its values.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String str) {
        this.status = str;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String str) {
        this.icon = str;
    }

    public String getexpirationTime() {
        return expirationTime;
    }

    public void setexpirationTime(String str) {
        this.expirationTime = str;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String str) {
        this.timeZone = str;
    }

    public String getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(String str) {
        this.lastGpsTime = str;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String str) {
        this.lastLoginTime = str;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String str) {
        this.gender = str;
    }

    /**
     * The SOS types of the contract as a comma-separated list (SosFragment.checkContrat), from the
     * server's "maxlevel" field.
     */
    public String getSosType() {
        // Empty when never set, which is a list with no SOS types in it.
        return sosType;
    }

    public void setSosType(String str) {
        // Stored as given, with no trimming or splitting, so "agression, maladie" keeps its space
        // after the comma.
        this.sosType = str;
    }
}
