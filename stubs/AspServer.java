/*
 * STAND-IN for the app's own server ("aspserveur"), which cannot be had here.
 *
 * It is not that server: it is a small replacement written from what the app sends and reads
 * back, so that the app and its tests can run on this machine. Plain Java on the JDK alone
 * (com.sun.net.httpserver), bound to loopback (127.0.0.1) only. State is kept in memory, seeded
 * from a small data file (stubs/aspserver.properties: one account, its user, the ASP contact
 * data, no events); every answer is computed from that state and the request.
 *
 * Start: java stubs/AspServer.java [port] [data file]   (defaults 8088, stubs/aspserver.properties)
 *
 * Requests are application/x-www-form-urlencoded POSTs; the stand-in dispatches on the form
 * fields, not on the path:
 * - no page_cmd, with account ("?account"), user, password: sign-in, JSON {StatusID, AccountID,
 *   Error}; on success Set-Cookie ASPSESSID=<random>;
 * - page=login: ends the session of the cookie sent (sign-out);
 * - page_cmd + cmd: a command of the signed-in session; without a valid ASPSESSID cookie the
 *   reply is the HTML page, which the app takes as an expired session.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AspServer {

    static final String HTML_PAGE = "<!DOCTYPE html>\n<html lang=\"fr\"><head><meta charset=\"utf-8\">"
            + "<title>aspserveur - connexion</title></head><body><h1>Connexion</h1>"
            + "<p>Votre session n'est pas ouverte ou a expir&eacute;. Veuillez vous connecter.</p></body></html>\n";
    static final String JSON = "application/json; charset=utf-8";
    static final String TEXT = "text/html; charset=utf-8";
    /** Info fields of a user record (its "info" JSON string). */
    static final List<String> INFO_KEYS = Arrays.asList("name", "surname", "email", "phone1", "address",
            "city", "post_code", "phone2", "birthday", "sanguin", "imc", "poids", "taille", "allergie", "subscriber");
    /** Form field names the app uses for some info fields. */
    static final Map<String, String> FIELD_ALIASES = new HashMap<>();
    static {
        FIELD_ALIASES.put("phone", "phone1");
        FIELD_ALIASES.put("birthdate", "birthday");
        FIELD_ALIASES.put("allerg", "allergie");
        FIELD_ALIASES.put("firstname", "surname");
    }
    /** Alarm types in the order of the event "type" number (1..4, 0 for any other). */
    static final List<String> ALARM_TYPES = Arrays.asList("AGRESSION", "MALADIE", "ACCIDENT", "CHUTE");

    static class User {
        String account, login, password, device;
        Map<String, String> record = new LinkedHashMap<>();
        Map<String, String> info = new LinkedHashMap<>();
    }

    static class Event {
        int id;
        String account, user, imei, alarmType, name, address, dtServer, dtTracker;
        double lat, lng;
        long dtGps, created, updated; // seconds, as the app keeps its event times
        boolean seen;
    }

    static class WorkOrder {
        int refid;
        String account, type;
        int status;
    }

    private final int requestedPort;
    private final Path dataFile;
    private HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> accountIds = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> aspData = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<Integer, WorkOrder> workOrders = new LinkedHashMap<>();
    private int nextEventId = 1;

    public AspServer(int port, Path dataFile) {
        this.requestedPort = port;
        this.dataFile = dataFile;
    }

    public void start() {
        try {
            loadSeed();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("AspServer: " + e.getMessage(), e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/aspserver.properties");
        AspServer s = new AspServer(port, file);
        s.start();
        System.out.println("AspServer (stand-in) listening on http://127.0.0.1:" + s.getPort() + "/");
    }

    // ---- seed ----------------------------------------------------------------------------

    private void loadSeed() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        User u = new User();
        u.account = p.getProperty("account");
        u.login = p.getProperty("user");
        u.password = p.getProperty("password");
        u.device = p.getProperty("device");
        accountIds.put(u.account, p.getProperty("account.id", u.account));
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("user.")) u.record.put(key.substring(5), p.getProperty(key));
            else if (key.startsWith("asp.")) aspData.put(key.substring(4), p.getProperty(key));
        }
        for (String k : INFO_KEYS) u.info.put(k, p.getProperty("info." + k, ""));
        users.add(u);
    }

    // ---- HTTP ----------------------------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = parseForm(ex);
            String token = cookie(ex, "ASPSESSID");
            User session = token == null ? null : sessions.get(token);
            if (form.containsKey("page_cmd")) {
                if (session == null) send(ex, HTML_PAGE, TEXT, null);
                else command(ex, session, form);
            } else if ("login".equals(form.get("page"))) {
                if (token != null) sessions.remove(token);
                send(ex, HTML_PAGE, TEXT, null);
            } else if (form.containsKey("user") || form.containsKey("password")
                    || form.containsKey("account") || form.containsKey("?account")) {
                signIn(ex, form);
            } else {
                send(ex, HTML_PAGE, TEXT, null);
            }
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex, Map<String, String> f) throws IOException {
        String account = f.containsKey("account") ? f.get("account") : f.get("?account");
        String error = null;
        User found = null;
        if (account == null || !accountIds.containsKey(account)) {
            error = "Compte inconnu : vérifiez le nom du compte.";
        } else {
            for (User u : users)
                if (u.account.equals(account) && u.login.equals(f.get("user")) && u.password.equals(f.get("password")))
                    found = u;
            if (found == null) error = "Identifiant ou mot de passe incorrect.";
        }
        if (found == null) {
            send(ex, obj("StatusID", q("1"), "AccountID", q(""), "Error", q(error)), JSON, null);
            return;
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x & 0xff));
        sessions.put(t.toString(), found);
        found.record.put("lastLoginTime", now());
        send(ex, obj("StatusID", q("0"), "AccountID", q(accountIds.get(account)), "Error", q("")), JSON,
                "ASPSESSID=" + t + "; Path=/; HttpOnly");
    }

    private void command(HttpExchange ex, User u, Map<String, String> f) throws IOException {
        String cmd = f.containsKey("cmd") ? f.get("cmd") : "";
        switch (cmd) {
            case "session_check":
                send(ex, obj("session", "true", "account", q(u.account), "user", q(u.login)), JSON, null);
                break;
            case "load_object_asp_data": {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, String> e : aspData.entrySet())
                    sb.append(sb.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
                send(ex, sb.append('}').toString(), JSON, null);
                break;
            }
            case "load_object_user_data": {
                StringBuilder sb = new StringBuilder("[");
                for (User x : users)
                    if (x.account.equals(u.account) && x.device.equals(f.get("imei")))
                        sb.append(sb.length() > 1 ? "," : "").append(userJson(x));
                send(ex, sb.append(']').toString(), JSON, null);
                break;
            }
            case "load_object_list":
                send(ex, objectList(u, f), JSON, null);
                break;
            case "update_user_infos":
            case "update_user_infos_sante":
            case "update_user_allergie":
                for (Map.Entry<String, String> e : f.entrySet()) {
                    String k = FIELD_ALIASES.containsKey(e.getKey()) ? FIELD_ALIASES.get(e.getKey()) : e.getKey();
                    // the allergies have their own command: the health block sends them empty
                    if (cmd.equals("update_user_infos_sante") && k.equals("allergie") && e.getValue().isEmpty()) continue;
                    if (INFO_KEYS.contains(k)) u.info.put(k, e.getValue());
                }
                u.record.put("lastUpdT", now());
                send(ex, "OK", TEXT, null);
                break;
            case "create_event_data":
                send(ex, obj("Error", q(""), "key", "" + createEvent(u, f)), JSON, null);
                break;
            case "load_all_last_event": {
                String type = f.containsKey("type") ? f.get("type") : "";
                StringBuilder sb = new StringBuilder("[");
                for (Event e : events)
                    if (e.account.equals(u.account) && (type.isEmpty() || type.equalsIgnoreCase(e.alarmType)))
                        sb.append(sb.length() > 1 ? "," : "").append(eventJson(e));
                send(ex, sb.append(']').toString(), JSON, null);
                break;
            }
            case "delete_events":
                if (removeEvent(u, f.get("event_id"))) send(ex, "OK", TEXT, null);
                else send(ex, obj("Error", q("Événement introuvable.")), JSON, null);
                break;
            case "update_event": {
                Event e = findEvent(u, f.get("event_id"));
                String action = f.containsKey("action") ? f.get("action") : "";
                if (e == null) {
                    send(ex, obj("Error", q("Événement introuvable.")), JSON, null);
                } else if (action.equals("vu") || action.equals("delete")) {
                    if (action.equals("vu")) { e.seen = true; e.updated = seconds(); }
                    else removeEvent(u, f.get("event_id"));
                    send(ex, "OK", TEXT, null);
                } else {
                    send(ex, obj("Error", q("Action inconnue : " + action)), JSON, null);
                }
                break;
            }
            case "check_ifworkorder": {
                WorkOrder open = null;
                for (WorkOrder w : workOrders.values())
                    if (w.account.equals(u.account) && w.status >= 0 && w.status <= 3) open = w;
                if (open == null) send(ex, obj("exist", "false"), JSON, null);
                else send(ex, obj("exist", "true", "refid", "" + open.refid, "type", q(open.type),
                        "status", "" + open.status), JSON, null);
                break;
            }
            case "check_workorder": {
                WorkOrder w = workOrders.get(toInt(f.get("eventid")));
                if (w == null || !w.account.equals(u.account))
                    send(ex, obj("Error", q("Ordre de travail introuvable.")), JSON, null);
                else send(ex, obj("status", "" + w.status, "type", q(w.type)), JSON, null);
                break;
            }
            default:
                send(ex, obj("Error", q("commande inconnue")), JSON, null);
        }
    }

    /**
     * For tests in-process: the assistance centre's side moves a work order on (0 recorded,
     * 1 in progress, 2 and 3 further steps; any other value closes it). False when there is none.
     */
    public synchronized boolean setWorkOrderStatus(int eventId, int status) {
        WorkOrder w = workOrders.get(eventId);
        if (w == null) return false;
        w.status = status;
        for (Event e : events) if (e.id == eventId) e.updated = seconds();
        return true;
    }

    // ---- state ---------------------------------------------------------------------------

    private int createEvent(User u, Map<String, String> f) {
        Event e = new Event();
        e.id = nextEventId++;
        e.account = u.account;
        e.user = u.login;
        e.imei = f.containsKey("device_id") ? f.get("device_id") : u.device;
        e.alarmType = f.containsKey("alarm_type") ? f.get("alarm_type").toUpperCase() : "";
        e.name = (nz(f.get("firstname")) + " " + nz(f.get("name"))).trim();
        e.address = nz(f.get("address"));
        e.lat = toDouble(f.get("lat"));
        e.lng = toDouble(f.get("lon"));
        e.dtServer = now();
        e.created = e.updated = seconds();
        Date tracker = new Date();
        try {
            if (f.get("timestamp") != null) tracker = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(f.get("timestamp"));
        } catch (ParseException ignored) {
            // the server's own time stands for a timestamp it cannot read
        }
        e.dtTracker = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tracker);
        e.dtGps = tracker.getTime() / 1000; // seconds, as the app keeps its event times
        events.add(e);
        WorkOrder w = new WorkOrder();
        w.refid = e.id;
        w.account = u.account;
        w.type = e.alarmType;
        w.status = 0;
        workOrders.put(e.id, w);
        return e.id;
    }

    private Event findEvent(User u, String id) {
        int n = toInt(id);
        for (Event e : events)
            if (e.id == n && e.account.equals(u.account)) return e;
        return null;
    }

    private boolean removeEvent(User u, String id) {
        Event e = findEvent(u, id);
        if (e == null) return false;
        events.remove(e);
        workOrders.remove(e.id);
        return true;
    }

    private String objectList(User u, Map<String, String> f) {
        final String sidx = f.containsKey("sidx") ? f.get("sidx") : "name";
        final boolean desc = "desc".equalsIgnoreCase(f.get("sord"));
        List<User> list = new ArrayList<>();
        for (User x : users) if (x.account.equals(u.account)) list.add(x);
        list.sort((a, b) -> (desc ? -1 : 1) * objectField(a, sidx).compareTo(objectField(b, sidx)));
        int rows = Math.max(1, toInt(f.containsKey("rows") ? f.get("rows") : "500"));
        int page = Math.max(1, toInt(f.containsKey("page") ? f.get("page") : "1"));
        int total = (list.size() + rows - 1) / rows;
        StringBuilder sb = new StringBuilder("[");
        for (int i = (page - 1) * rows; i < Math.min(list.size(), page * rows); i++)
            sb.append(sb.length() > 1 ? "," : "").append(obj("imei", q(list.get(i).device),
                    "name", q(objectField(list.get(i), "name")), "user", q(list.get(i).login)));
        return obj("page", "" + page, "total", "" + total, "records", "" + list.size(), "rows", sb + "]");
    }

    private static String objectField(User u, String field) {
        if (field.equals("imei")) return u.device;
        if (field.equals("user")) return u.login;
        return (u.info.get("surname") + " " + u.info.get("name")).trim();
    }

    // ---- JSON ----------------------------------------------------------------------------

    private String userJson(User u) {
        StringBuilder info = new StringBuilder("{");
        for (Map.Entry<String, String> e : u.info.entrySet())
            info.append(info.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
        info.append('}');
        StringBuilder sb = new StringBuilder("{").append(q("account")).append(':').append(q(u.account))
                .append(',').append(q("user")).append(':').append(q(u.login))
                .append(',').append(q("imei")).append(':').append(q(u.device))
                .append(',').append(q("info")).append(':').append(q(info.toString()));
        for (Map.Entry<String, String> e : u.record.entrySet())
            sb.append(',').append(q(e.getKey())).append(':').append(q(e.getValue()));
        return sb.append('}').toString();
    }

    private String eventJson(Event e) {
        WorkOrder w = workOrders.get(e.id);
        return obj("event_id", "" + e.id, "user_id", q(e.user), "type", "" + (ALARM_TYPES.indexOf(e.alarmType) + 1),
                "event_desc", q("SOS " + e.alarmType), "notify_system", q(""), "imei", q(e.imei),
                "dt_server", q(e.dtServer), "dt_tracker", q(e.dtTracker), "lat", "" + e.lat, "lng", "" + e.lng,
                "altitude", "0", "angle", "0", "speed", "0", "params", q(""), "name", q(e.name),
                "group", "" + e.id, "photo", q(""), "address", q(e.address), "valid", "false",
                "workStatus", "" + (w == null ? -1 : w.status), "dt_gps", "" + e.dtGps, "gpstime", "" + e.dtGps,
                "timevalide", e.seen ? "0" : "1", "creationTime", "" + e.created, "lastUpdtTime", "" + e.updated);
    }

    /** Builds a JSON object from key, raw JSON value pairs. */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2)
            sb.append(i > 0 ? "," : "").append(q(kv[i])).append(':').append(kv[i + 1]);
        return sb.append('}').toString();
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : nz(s).toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // ---- helpers -------------------------------------------------------------------------

    private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String charset = "UTF-8";
        if (type != null && type.toLowerCase().contains("charset="))
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + buf.toString("ISO-8859-1")).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            form.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
        return form;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers)
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        return null;
    }

    private static void send(HttpExchange ex, String body, String type, String setCookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(nz(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
