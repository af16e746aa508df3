/*
 * Copies settings received as JSON into the local database through DatabaseHandler. saveSettings
 * picks one of three handlers by a type string. The ASP and user handlers each clear their table
 * first, then build one AspData or UserData object from JSON keys and insert it. The alert handler
 * passes the raw JSON text to the database unchanged. JSON errors are caught and printed, so a bad
 * payload leaves the cleared table without a new row instead of reaching the caller.
 */
package com.dranevel.assplus.activity.other;

import android.util.Log;

import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveData {

    private JSONObject objectUserData = new JSONObject();

    /**
     * Dispatches on settingType; only one of jsonArraySetting or jsonObjectClient is read per
     * type, so the other may be null. An unknown type does nothing.
     */
    public void saveSettings(String settingType, JSONArray jsonArraySetting, JSONObject jsonObjectClient, DatabaseHandler mdb) {
        // Switching on a String throws NullPointerException when settingType is null, so callers
        // must always pass a type.
        switch (settingType){
            case "aspData":
                savAspData( mdb, jsonObjectClient);
                break;
            case "userData":
                saveUserData( mdb, jsonArraySetting);
                break;
            case  "lastEvent":
                // The array goes on as one JSON string; addListAlert stores each alert as a row.
                saveListAlert( mdb,  jsonArraySetting.toString());
                break;
        }
    }

    public static void saveListAlert(DatabaseHandler mdb, String data){
        mdb.addListAlert(data);
    }

    /**
     * Replaces the stored ASP record. Every row is deleted before any parsing, and getString
     * throws JSONException for a missing key, so a payload lacking even one key leaves the table
     * empty.
     */
    public static void savAspData(DatabaseHandler mdb, JSONObject data){
        Log.i("Insert Asp: ", "Inserting .." + data);
        mdb.deleteAllAsp();
        try {
            // Only urgence1, urgence2, srvbackup and smstemplate go through the constructor; every
            // other key is applied by a setter afterwards.
            AspData aspData = new AspData(data.getString("urgence1"), data.getString("urgence2"),data.getString("srvbackup"),data.getString("smstemplate"));
            aspData.setCommemail1(data.getString("commemail1"));
            aspData.setCommemail2(data.getString("commemail2"));
            aspData.setCommphone1(data.getString("commphone1"));
            aspData.setCommphone2(data.getString("commphone2"));
            aspData.setCotiemail1(data.getString("cotiemail1"));
            aspData.setCotiphone1(data.getString("cotiphone1"));
            aspData.setSantemail1(data.getString("santemail1"));
            aspData.setSantephone1(data.getString("santephone1"));
            aspData.setAdminmail1(data.getString("adminmail1"));
            aspData.setAdminphone1(data.getString("adminphone1"));
            aspData.setAdminphone2(data.getString("adminphone2"));
            aspData.setAdmin2mail1(data.getString("admin2mail1"));
            aspData.setAdmin2phone1(data.getString("admin2phone1"));
            aspData.setAdmin2phone2(data.getString("admin2phone2"));
            aspData.setDirmail1(data.getString("dirmail1"));
            aspData.setDirphone1(data.getString("dirphone1"));
            aspData.setDirphone2(data.getString("dirphone2"));
            aspData.setInfomail1(data.getString("infomail1"));
            aspData.setInfophone1(data.getString("infophone1"));
            aspData.setInfophone2(data.getString("infophone2"));
            aspData.setTechmail1(data.getString("techmail1"));
            aspData.setTechphone1(data.getString("techphone1"));
            aspData.setTechphone2(data.getString("techphone2"));
            aspData.setAssphone1(data.getString("assphone1"));
            aspData.setAssphone2(data.getString("assphone2"));
            aspData.setUrgenceEmail(data.getString("urgenceEmail"));
            aspData.setRDVSMSTemplate(data.getString("rdvsmstemplate"));
            aspData.setURLConsultation(data.getString("urlconsult"));
            // Key names do not always match setter names: namecom feeds setNamecom1, namecoti
            // feeds setNamecot, namedirect feeds setNamedir and urlconsult feeds
            // setURLConsultation, so renaming either side must keep this mapping.
            aspData.setNamecom1(data.getString("namecom"));
            aspData.setNamecom2(data.getString("namecom2"));
            aspData.setNameadmin1(data.getString("nameadmin"));
            aspData.setNameadmin2(data.getString("nameadmin2"));
            aspData.setNamecot(data.getString("namecoti"));
            aspData.setNamegest(data.getString("namegest"));
            aspData.setNamedir(data.getString("namedirect"));
            aspData.setNameinfo(data.getString("nameinfo"));
            aspData.setNametech(data.getString("nametech"));

            mdb.addAspData(aspData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element holds account-level fields directly, plus a second JSON object encoded as
     * a string under info. Personal and health fields come from that inner object, and account,
     * status and time fields come from the outer one.
     */
    public static void saveUserData(DatabaseHandler mdb, JSONArray jsonArray){

        //save the User data in the DB (all platform info)
        mdb.deleteAllUser();
        UserData userData = null;
        try {
            for (int i= 0; i <jsonArray.length(); i++) {
                // Elements must be JSONObjects; anything else raises ClassCastException, which the
                // JSONException handler does not catch.
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String info = jsonObject.getString("info");
                // info holds JSON text, not a nested object, so it is parsed a second time here.
                JSONObject object = new JSONObject(info);
                String name = object.getString("name");
                String surname = object.getString("surname");//cognome
                String email = object.getString("email");
                userData = new UserData(jsonObject.getString("account"), jsonObject.getString("user"),name, surname, email, object.getString("phone1"), jsonObject.getString("imei"));
                userData.setAddress(object.getString("address"));
                userData.setCity(object.getString("city"));
                userData.setPostCode(object.getString("post_code"));
                userData.setPhoneNum2(object.getString("phone2"));
                userData.setCreationTime(jsonObject.getString("creationTime"));
                userData.setLastUpdT(jsonObject.getString("lastUpdT"));
                userData.setStatus(jsonObject.getString("status"));
                userData.setIcon(jsonObject.getString("icon"));
                userData.setexpirationTime(jsonObject.getString("expirationTime"));
                userData.setTimeZone(jsonObject.getString("timeZone"));
                userData.setLastGpsTime(jsonObject.getString("lastGpsTime"));
                userData.setLastLoginTime(jsonObject.getString("lastLoginTime"));
                userData.setBirthday(object.getString("birthday"));
                userData.sethlfGroupe(object.getString("sanguin"));
                userData.sethlfIMC(object.getString("imc"));
                userData.sethlfPoids(object.getString("poids"));
                userData.sethlfTaille(object.getString("taille"));
                userData.sethlfAllergie(object.getString("allergie"));
                userData.setGender(jsonObject.getString("gender"));
                userData.setSosType(jsonObject.getString("maxlevel"));
                // groupinfos on the outer object and subscriber on the inner one are the only
                // optional keys; every other getString in the loop aborts the whole save when its
                // key is missing.
                if(jsonObject.has("groupinfos"))
                    userData.setGroupInfos(jsonObject.getString("groupinfos"));

                if(object.has("subscriber")){
                    userData.setSubscriber(object.getString("subscriber"));
                }
            }
            // userData is reassigned on each pass, so addUser runs once with the object built from
            // the final element. For a two-element array, only the second element's data reaches
            // the database.
            mdb.addUser(userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
