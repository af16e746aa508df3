package com.dranevel.assplus.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Blocking HTTP POST of form fields, to be run off the main thread (SendData and SessionLogin run
 * it on their own threads). The session cookie of CookieHandler is sent, and a Set-Cookie of the
 * reply is kept there.
 */
public class CustomHttpClient {

    /** The time it takes for our client to timeout */
    public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds

    /**
     * Performs an HTTP Post request to the specified url with the specified parameters.
     * Returns the body of the reply (an error page for an HTTP error), "SocketTimeout" when the
     * reply does not come in time, and the message of the failure ("... refused") when the server
     * refuses the connection. Throws ConnectTimeoutException when the connection cannot be made in
     * time, and the other I/O exceptions as they come.
     */
    public static String executeHttpPost(String url, List<NameValuePair> postParameters) throws Exception {
        // Pairs are joined with '&', and each name and value is URL-encoded as UTF-8. A null value
        // is sent empty: ("q","a b") and ("x",null) give "q=a+b&x=".
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : postParameters) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            form.append('=');
            form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        byte[] data = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(HTTP_TIMEOUT);
            connection.setReadTimeout(HTTP_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String cookie = CookieHandler.getCookie();
            // Before any sign-in getCookie returns "", and then no Cookie header is sent.
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            try {
                // A connect timeout shows up as SocketTimeoutException. It is rethrown as
                // ConnectTimeoutException so callers can tell it from a read timeout, which the
                // outer catch turns into "SocketTimeout".
                connection.connect();
            } catch (SocketTimeoutException e) {
                throw new ConnectTimeoutException(e.getMessage());
            } catch (ConnectException e) {
                // A refused connection is not thrown: its message comes back as if it were a reply
                // body.
                return e.getMessage();
            }

            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            int code = connection.getResponseCode();
            // The status line has a null key, which equalsIgnoreCase does not match. With several
            // Set-Cookie headers, each is stored in turn and the last one is kept.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) CookieHandler.setCookie(value);
                }
            }

            // For codes of 400 and up the body is in the error stream, and getInputStream would
            // throw instead.
            InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
            // An HTTP error without a body is reported by its code (e.g. "404").
            if (in == null) return String.valueOf(code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8, whatever charset the reply declares.
            return body.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            return "SocketTimeout";
        } finally {
            // Runs on every path, including the early returns and the timeouts.
            connection.disconnect();
        }
    }
}
