package com.dranevel.assplus.network;

/**
 * Keeps the session cookie the server sets on sign-in (Set-Cookie), to send it back in the
 * "Cookie" header of the next requests (Volley and CustomHttpClient).
 */
public class CookieHandler {

    /**
     * Volatile, so a cookie stored by one request thread is seen by the threads sending the next
     * requests.
     */
    private static volatile String cookie = "";

    /**
     * Returns the cookie as "name=value", or "" before any sign-in.
     */
    public static String getCookie() {
        return cookie;
    }

    /**
     * Keeps the "name=value" part of a Set-Cookie header value, without its attributes
     * (path, expires, ...).
     */
    public static void setCookie(String setCookie) {
        int end = setCookie.indexOf(';');
        // Without a ';' the whole value is kept; "sid=ab12; path=/" keeps "sid=ab12".
        cookie = (end < 0 ? setCookie : setCookie.substring(0, end)).trim();
    }
}
