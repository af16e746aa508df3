package com.dranevel.assplus.activity.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells whether a server reply is a JSON object or a JSON array.
 */
public class JsonUtil {

    /**
     * True when the text parses as a JSON object. Null gives false instead of an exception.
     */
    public static boolean isJSONObject(String str) {
        if (str == null) return false;
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Same test for an array. Text starting with "{" fails here, so an object reply never counts
     * as an array.
     */
    public static boolean isJSONArray(String str) {
        if (str == null) return false;
        try {
            new JSONArray(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
