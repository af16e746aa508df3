package com.dranevel.assplus.activity.other;

/**
 * Server settings of the app: the fixed values (server, path of the application page, type of
 * the app, delay of the status polling) and the settings the user saved (host, account, user,
 * password, device id), as SessionLogin and SendData read them.
 */
public class AppConfig {

    // Server used when no host is saved; by default the stand-in server on this machine.
    // Not final, so the server can be pointed elsewhere (LoadObject builds its URL from it).
    public static String URL_SERVER = "http://localhost:8088";
    // Page of the server application that answers the page_cmd / cmd requests
    public static final String APP_PATH = "/aspserveur/app.php";
    public static final String APP_TYPE = "Android";
    private static final String APP_VERSION = "1.0";
    // Delay between two checks of the work order status (ms)
    public static final long ALERT_DELAY_CHECK = 30000;

    private String hostName;
    private String account;
    private String userName;
    private String passwd;
    private String deviceId;

    /**
     * Values are held as given, with no check for null or empty text.
     */
    public AppConfig(String hostName, String account, String userName, String passwd, String deviceId) {
        this.hostName = hostName;
        this.account = account;
        this.userName = userName;
        this.passwd = passwd;
        this.deviceId = deviceId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getAccount() {
        return account;
    }

    public String getUserName() {
        return userName;
    }

    public String getPasswd() {
        return passwd;
    }

    /**
     * getAppType and getAppVersion return the class constants, which are the same for every
     * instance.
     */
    public String getAppType() {
        return APP_TYPE;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return APP_VERSION;
    }
}
