/*
 * A stand-in for the app's REST server, for tests and the local start (not part of the app).
 * It answers the calls the app's synchronizer clients make, on http://localhost:8765/api, and
 * serves the placeholder images under /static/cdn/. Its state lives in memory, loaded from
 * stubs/server/data.json; every answer is computed from that state and POST/PUT/DELETE change it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {
    public static final int PORT = 8765;
    private static final int PAGE_SIZE = 12;
    private static final String[] ACTIVITY_KEYS = {"id", "type", "image", "description", "instruction",
            "color", "settings", "points", "timer", "order", "_triggers"};
    private static final String[] TRIGGER_KEYS = {"id", "start_time", "end_time", "start_date", "end_date",
            "anchor_date", "repeat", "repeat_interval", "action", "location", "notify_interval", "notify_prewarn"};
    private static final String[] TRIGGER_FLAGS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun",
            "only_at_location", "notify", "inverse"};
    private static final DateTimeFormatter EVENT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TRIGGER_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private static ApiServer instance;

    private final File dir;
    private HttpServer http;
    private JSONObject state;
    private long next_id;
    /* Last-Modified of each person: moves on when the person's data (hashed) has changed. */
    private final Map<Long, String> person_hash = new HashMap<>();
    private final Map<Long, Long> person_modified = new HashMap<>();

    private ApiServer(File dir) {
        this.dir = dir;
    }

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized ApiServer start() {
        if (instance == null) {
            instance = new ApiServer(find_dir());
            instance.reset();
        }
        instance.listen();
        return instance;
    }

    /** Reloads the state from the data file (and forgets issued tokens). */
    public synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
                    StandardCharsets.UTF_8));
            state.put("tokens", new JSONObject());
            person_hash.clear();
            person_modified.clear();
            next_id = 0;
            long now = now();
            for (Iterator<String> it = state.keys(); it.hasNext(); ) {
                Object list = state.get(it.next());
                if (list instanceof JSONArray)
                    for (int i = 0; i < ((JSONArray) list).length(); i++) {
                        JSONObject o = ((JSONArray) list).optJSONObject(i);
                        if (o != null) next_id = Math.max(next_id, o.optLong("id"));
                    }
            }
            for (JSONObject a : each("activities")) {
                JSONArray triggers = a.getJSONArray("_triggers");
                for (int i = 0; i < triggers.length(); i++) {
                    JSONObject t = triggers.getJSONObject(i);
                    next_id = Math.max(next_id, t.getLong("id"));
                    for (String k : TRIGGER_KEYS) if (!t.has(k)) t.put(k, JSONObject.NULL);
                    for (String k : TRIGGER_FLAGS) t.put(k, t.optBoolean(k, false));
                }
            }
            for (JSONObject e : each("events")) {
                if (!e.has("date"))
                    e.put("date", LocalDate.now().atTime(LocalTime.parse(e.getString("time"),
                            DateTimeFormatter.ofPattern("H:mm"))).atZone(ZoneId.systemDefault()).toEpochSecond());
                if (!e.has("created")) e.put("created", now);
                if (!e.has("updated")) e.put("updated", e.getLong("created"));
            }
            next_id++;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load " + new File(dir, "data.json"), e);
        }
    }

    /** The live state, for tests to inspect and to set up. */
    public synchronized JSONObject state() {
        return state;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on http://localhost:" + PORT + "/api");
        Thread.currentThread().join();
    }

    private static File find_dir() {
        String given = System.getProperty("stubserver.dir");
        if (given != null) return new File(given);
        File d = new File("stubs/server").getAbsoluteFile();
        try {
            // From target/test-classes back up to the project, when run from another folder.
            for (File f = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                 f != null && !new File(d, "data.json").exists(); f = f.getParentFile())
                d = new File(f, "stubs/server");
        } catch (Exception e) {
        }
        return d;
    }

    /*
     * Binds the port unless this instance already holds it. Each Robolectric sandbox loads its own
     * copy of this class, so the copy that holds the port is registered as a JVM-wide MBean: a new
     * copy stops it before binding.
     */
    private void listen() {
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("stubserver:type=ApiServer");
            if (http != null && beans.isRegistered(name) && beans.getAttribute(name, "Server") == http) return;
            if (beans.isRegistered(name)) {
                beans.invoke(name, "run", null, null);
                beans.unregisterMBean(name);
            }
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", this);
            // Started from a daemon thread, so its dispatcher thread is a daemon too and never
            // keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            http = server;
            beans.registerMBean(new StandardMBean(new Owner(server), OwnerMBean.class), name);
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on port " + PORT, e);
        }
    }

    /** The port holder as the MBean shows it: its server, and run() stops it. */
    public interface OwnerMBean extends Runnable {
        Object getServer();
    }

    private static class Owner implements OwnerMBean {
        private final HttpServer server;

        Owner(HttpServer server) {
            this.server = server;
        }

        public Object getServer() {
            return server;
        }

        public void run() {
            server.stop(0);
        }
    }

    /* ---------------------------------------------------------------- HTTP */

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/static/cdn/")) {
                image_file(ex, path.substring("/static/cdn/".length()));
            } else if (path.startsWith("/api/")) {
                api(ex, ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod(), path.substring(4));
            } else {
                send(ex, 404, "{\"error\":\"not_found\"}");
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, "{\"error\":\"bad_request\"}");
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String route) throws IOException, JSONException {
        String[] parts = route.split("/");
        Map<String, String> query = parse_query(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);

        /* Calls that need no token. */
        if (method.equals("POST") && route.equals("/auth-method")) {
            JSONObject account = account_by_email(form(ex).get("email"));
            send(ex, 200, new JSONObject().put("auth_method",
                    account != null ? account.getString("auth_method") : "password").toString());
            return;
        }
        if (method.equals("POST") && route.equals("/auth")) {
            Map<String, String> form = form(ex);
            JSONObject account = account_by_email(form.get("username"));
            if (account == null || !account.getString("password").equals(form.get("password"))) {
                send(ex, 401, "{\"error\":\"invalid_credentials\"}");
                return;
            }
            send(ex, 200, new JSONObject().put("token", token(account, null)).toString());
            return;
        }
        if (method.equals("POST") && route.equals("/register")) {
            register(ex, form(ex));
            return;
        }

        /* Everything else: the token header names the account (and maybe the person). */
        JSONObject account = account_by_token(ex.getRequestHeaders().getFirst("token"));
        if (account == null) {
            send(ex, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        // An expired subscription refuses the person's data; the person list stays readable so
        // that a person can be chosen and the sync then reports the expiry.
        if (method.equals("GET") && !route.equals("/person")
                && LocalDate.now().isAfter(LocalDate.parse(account.getString("subscription_until")))) {
            send(ex, 403, "{\"error\":\"account_expired\"}");
            return;
        }

        if (method.equals("GET") && route.equals("/person")) {
            JSONArray out = new JSONArray();
            for (JSONObject p : each("persons"))
                if (owns(account, p.getLong("id")))
                    out.put(pick(p, "id", "name", "avatar", "points", "remote_schedule"));
            send(ex, 200, out.toString());
        } else if (method.equals("POST") && route.equals("/exchange-token")) {
            JSONObject person = person(account, form(ex).get("person"));
            if (person == null) send(ex, 404, "{\"error\":\"not_found\"}");
            else send(ex, 200, new JSONObject().put("token", token(account, person.getLong("id"))).toString());
        } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("person")) {
            JSONObject person = person(account, parts[2]);
            if (person == null) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            ex.getResponseHeaders().set("Last-Modified", last_modified(person));
            send(ex, 200, pick(person, "points", "remote_schedule", "avatar", "name").toString());
        } else if (method.equals("GET") && route.equals("/activity")) {
            JSONObject person = person(account, query.get("person"));
            if (person == null) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            JSONArray out = new JSONArray();
            for (JSONObject a : each("activities"))
                if (a.getLong("person") == person.getLong("id")) out.put(pick(a, ACTIVITY_KEYS));
            send(ex, 200, out.toString());
        } else if (method.equals("POST") && route.equals("/activity")) {
            JSONObject body = new JSONObject(body(ex));
            JSONObject person = person(account, body.opt("person"));
            if (person == null) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            int order = 0;
            for (JSONObject a : each("activities"))
                if (a.getLong("person") == person.getLong("id")) order = Math.max(order, a.optInt("order"));
            JSONObject activity = new JSONObject().put("id", next_id++).put("person", person.getLong("id"))
                    .put("points", JSONObject.NULL).put("timer", JSONObject.NULL).put("order", order + 1)
                    .put("_triggers", new JSONArray());
            state.getJSONArray("activities").put(write_activity(activity, body));
            send(ex, 200, new JSONObject().put("id", activity.getLong("id")).toString());
        } else if (method.equals("PUT") && parts.length == 3 && parts[1].equals("activity")) {
            JSONObject body = new JSONObject(body(ex));
            JSONObject activity = find("activities", parts[2]);
            if (activity == null) send(ex, 200, "not_found");
            else if (!owns(account, activity.getLong("person"))
                    || (body.has("person") && person(account, body.get("person")) == null))
                send(ex, 200, "cannot_modify");
            else {
                if (body.has("person")) activity.put("person", body.getLong("person"));
                write_activity(activity, body);
                send(ex, 200, new JSONObject().put("id", activity.getLong("id")).toString());
            }
        } else if (method.equals("DELETE") && parts.length == 3 && parts[1].equals("activity")) {
            JSONObject activity = find("activities", parts[2]);
            if (activity == null || !owns(account, activity.getLong("person"))) send(ex, 404, "{\"error\":\"not_found\"}");
            else {
                remove("activities", activity);
                send(ex, 200, "{}");
            }
        } else if (method.equals("POST") && route.equals("/trigger")) {
            JSONObject body = new JSONObject(body(ex));
            JSONObject activity = find("activities", body.opt("activity"));
            if (activity == null || !owns(account, activity.getLong("person"))) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            JSONObject trigger = write_trigger(new JSONObject().put("id", next_id++), body);
            trigger.put("anchor_date", trigger.isNull("start_date")
                    ? LocalDate.now().format(TRIGGER_DATE) : trigger.get("start_date"));
            activity.getJSONArray("_triggers").put(trigger);
            send(ex, 200, new JSONObject().put("id", trigger.getLong("id")).toString());
        } else if (method.equals("PUT") && parts.length == 3 && parts[1].equals("trigger")) {
            JSONObject body = new JSONObject(body(ex));
            JSONObject owner = null, trigger = null;
            for (JSONObject a : each("activities"))
                for (int i = 0; i < a.getJSONArray("_triggers").length(); i++)
                    if (a.getJSONArray("_triggers").getJSONObject(i).optString("id").equals(parts[2])) {
                        owner = a;
                        trigger = a.getJSONArray("_triggers").getJSONObject(i);
                    }
            JSONObject activity = body.has("activity") ? find("activities", body.get("activity")) : owner;
            if (trigger == null || activity == null) send(ex, 200, "not_found");
            else if (!owns(account, owner.getLong("person")) || !owns(account, activity.getLong("person")))
                send(ex, 200, "cannot_modify");
            else {
                write_trigger(trigger, body);
                if (activity != owner) {
                    remove_from(owner.getJSONArray("_triggers"), trigger);
                    activity.getJSONArray("_triggers").put(trigger);
                }
                send(ex, 200, new JSONObject().put("id", trigger.getLong("id")).toString());
            }
        } else if (method.equals("POST") && route.equals("/event")) {
            post_event(ex, account, new JSONObject(body(ex)));
        } else if (method.equals("GET") && route.equals("/event")) {
            JSONObject person = person(account, query.get("person"));
            if (person == null) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            long since = query.containsKey("updated_since")
                    ? LocalDateTime.parse(query.get("updated_since"), EVENT_DATE).toEpochSecond(ZoneOffset.UTC) : 0;
            JSONArray out = new JSONArray();
            for (JSONObject e : each("events")) {
                if (e.getLong("person") != person.getLong("id") || e.getLong("updated") < since) continue;
                JSONObject o = pick(e, "id", "type", "created", "updated", "date", "trigger", "activity",
                        "status", "message", "evaluation");
                JSONObject evaluation = find("evaluations", e.opt("evaluation"));
                if (evaluation != null) o.put("_evaluation", pick(evaluation, "id", "name", "color", "image"));
                out.put(o);
            }
            send(ex, 200, out.toString());
        } else if (method.equals("DELETE") && parts.length == 3 && parts[1].equals("event")) {
            JSONObject event = find("events", parts[2]);
            if (event == null || !owns(account, event.getLong("person"))) send(ex, 404, "{\"error\":\"not_found\"}");
            else {
                remove("events", event);
                send(ex, 200, "{}");
            }
        } else if (method.equals("GET") && (route.equals("/action") || route.equals("/location")
                || route.equals("/reward"))) {
            JSONObject person = person(account, query.get("person"));
            if (person == null) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            String list = route.equals("/action") ? "actions" : route.equals("/location") ? "locations" : "rewards";
            String[] keys = route.equals("/action") ? new String[]{"id", "description", "code", "image", "order"}
                    : route.equals("/location") ? new String[]{"id", "description", "lat", "lon", "radius"}
                    : new String[]{"id", "name", "description", "image", "points", "redeem_count"};
            JSONArray out = new JSONArray();
            for (JSONObject o : each(list))
                if (o.getLong("person") == person.getLong("id")) out.put(pick(o, keys));
            send(ex, 200, out.toString());
        } else if (method.equals("GET") && route.equals("/image")) {
            String keyword = query.containsKey("keyword") ? query.get("keyword").trim().toLowerCase() : "";
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
            JSONArray out = new JSONArray();
            int matched = 0;
            for (JSONObject image : each("images")) {
                if (!image.getString("image").toLowerCase().contains(keyword)
                        && !image.getJSONArray("keywords").toString().toLowerCase().contains(keyword)) continue;
                if (matched / PAGE_SIZE == page) out.put(pick(image, "image"));
                matched++;
            }
            send(ex, 200, out.toString());
        } else if (method.equals("POST") && parts.length == 4 && parts[1].equals("reward") && parts[3].equals("claim")) {
            JSONObject reward = find("rewards", parts[2]);
            JSONObject person = reward == null ? null : person(account, reward.get("person"));
            if (person == null) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            boolean success = person.getInt("points") >= reward.getInt("points");
            if (success) {
                person.put("points", person.getInt("points") - reward.getInt("points"));
                reward.put("redeem_count", reward.getInt("redeem_count") + 1);
            }
            send(ex, 200, new JSONObject().put("success", success).put("points_left", person.getInt("points")).toString());
        } else {
            send(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void register(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        String email = form.getOrDefault("email", "").trim();
        JSONObject errors = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", new JSONArray().put("Enter a valid email address."));
        else if (account_by_email(email) != null) errors.put("email", new JSONArray().put("This email is already registered."));
        if (form.getOrDefault("name", "").trim().isEmpty()) errors.put("name", new JSONArray().put("Enter a name."));
        if (form.getOrDefault("password", "").isEmpty()) errors.put("password", new JSONArray().put("Enter a password."));
        if (errors.length() > 0) {
            send(ex, 200, new JSONObject().put("errors", errors).toString());
            return;
        }
        JSONObject person = new JSONObject().put("id", next_id++).put("name", form.get("name").trim())
                .put("avatar", state.getString("default_avatar")).put("points", 0).put("remote_schedule", false);
        JSONObject account = new JSONObject().put("id", next_id++).put("email", email)
                .put("password", form.get("password")).put("auth_method", "password")
                .put("qr_token", "QR-" + UUID.randomUUID()).put("label", form.get("label"))
                .put("country", form.get("country")).put("lang", form.get("lang"))
                .put("subscription_until", LocalDate.now().plusDays(30).toString())
                .put("persons", new JSONArray().put(person.getLong("id")));
        state.getJSONArray("persons").put(person);
        state.getJSONArray("accounts").put(account);
        send(ex, 200, new JSONObject().put("token", token(account, person.getLong("id")))
                .put("person", person.getLong("id")).toString());
    }

    private void post_event(HttpExchange ex, JSONObject account, JSONObject body) throws IOException, JSONException {
        JSONObject person = person(account, body.opt("person"));
        JSONObject activity = null;
        if (body.has("trigger"))
            for (JSONObject a : each("activities"))
                for (int i = 0; i < a.getJSONArray("_triggers").length(); i++)
                    if (a.getJSONArray("_triggers").getJSONObject(i).getLong("id") == body.getLong("trigger"))
                        activity = a;
        if (person == null || (body.has("trigger") && activity == null)) {
            send(ex, 404, "{\"error\":\"not_found\"}");
            return;
        }
        long now = now();
        JSONObject event = new JSONObject().put("id", next_id++).put("person", person.getLong("id"))
                .put("type", body.getString("type"))
                .put("trigger", body.has("trigger") ? body.get("trigger") : JSONObject.NULL)
                .put("activity", activity != null ? activity.get("id") : JSONObject.NULL)
                .put("part", body.optLong("part"))
                .put("date", body.has("date") ? utc(body.getString("date")) : now)
                .put("created", body.has("created") ? utc(body.getString("created")) : now)
                .put("updated", now)
                .put("source", body.has("source") ? body.get("source") : JSONObject.NULL)
                .put("message", body.has("message") ? body.get("message") : JSONObject.NULL)
                .put("status", body.has("status") ? body.get("status") : JSONObject.NULL)
                .put("points", body.optInt("points"))
                .put("evaluation", JSONObject.NULL);
        state.getJSONArray("events").put(event);
        if (event.getString("type").equals("completed") && "success".equals(body.optString("status")))
            person.put("points", person.getInt("points") + event.getInt("points"));
        send(ex, 200, new JSONObject().put("id", event.getLong("id")).toString());
    }

    /* Description, instruction, image, colour, type and settings (an object, or a string of one). */
    private static JSONObject write_activity(JSONObject activity, JSONObject body) throws JSONException {
        for (String k : new String[]{"description", "instruction", "image", "color", "type"})
            activity.put(k, body.has(k) ? body.get(k) : JSONObject.NULL);
        Object settings = body.opt("settings");
        activity.put("settings", settings instanceof JSONObject ? settings
                : settings instanceof String ? new JSONObject((String) settings) : new JSONObject());
        return activity;
    }

    /* Every trigger field but id and anchor_date, from the body; what it leaves out is null / false. */
    private static JSONObject write_trigger(JSONObject trigger, JSONObject body) throws JSONException {
        for (String k : TRIGGER_KEYS)
            if (!k.equals("id") && !k.equals("anchor_date"))
                trigger.put(k, body.has(k) ? body.get(k) : JSONObject.NULL);
        for (String k : TRIGGER_FLAGS) trigger.put(k, body.optBoolean(k, false));
        if (!trigger.has("anchor_date")) trigger.put("anchor_date", JSONObject.NULL);
        return trigger;
    }

    /* HTTP date of the person's last change: the person, its activities, actions and locations. */
    private String last_modified(JSONObject person) throws JSONException {
        long id = person.getLong("id");
        StringBuilder data = new StringBuilder(pick(person, "points", "remote_schedule", "avatar", "name").toString());
        for (String list : new String[]{"activities", "actions", "locations"})
            for (JSONObject o : each(list))
                if (o.getLong("person") == id) data.append(o);
        String hash = Integer.toHexString(data.toString().hashCode()) + ":" + data.length();
        if (!hash.equals(person_hash.get(id))) {
            person_hash.put(id, hash);
            person_modified.put(id, Math.max(now(), person_modified.getOrDefault(id, 0L) + 1));
        }
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochSecond(person_modified.get(id)).atZone(ZoneOffset.UTC));
    }

    /* ---------------------------------------------------------------- state helpers */

    private Iterable<JSONObject> each(String list) throws JSONException {
        JSONArray array = state.getJSONArray(list);
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private JSONObject find(String list, Object id) throws JSONException {
        if (id == null || id == JSONObject.NULL) return null;
        for (JSONObject o : each(list))
            if (o.optString("id").equals(String.valueOf(id))) return o;
        return null;
    }

    private void remove(String list, JSONObject o) throws JSONException {
        remove_from(state.getJSONArray(list), o);
    }

    private static void remove_from(JSONArray array, JSONObject o) {
        for (int i = 0; i < array.length(); i++)
            if (array.opt(i) == o) {
                array.remove(i);
                return;
            }
    }

    /* A copy with just these keys, absent ones as null. */
    private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, o.has(k) ? o.get(k) : JSONObject.NULL);
        return out;
    }

    private JSONObject account_by_email(String email) throws JSONException {
        if (email == null) return null;
        for (JSONObject a : each("accounts"))
            if (a.getString("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private JSONObject account_by_token(String token) throws JSONException {
        if (token == null) return null;
        JSONObject issued = state.getJSONObject("tokens").optJSONObject(token);
        for (JSONObject a : each("accounts"))
            if (issued != null ? a.getLong("id") == issued.getLong("account") : token.equals(a.optString("qr_token", null)))
                return a;
        return null;
    }

    private String token(JSONObject account, Long person) throws JSONException {
        String token = (person == null ? "acc-" : "per-") + UUID.randomUUID();
        state.getJSONObject("tokens").put(token, new JSONObject().put("account", account.getLong("id"))
                .put("person", person != null ? person : JSONObject.NULL));
        return token;
    }

    private static boolean owns(JSONObject account, long person) throws JSONException {
        JSONArray persons = account.getJSONArray("persons");
        for (int i = 0; i < persons.length(); i++)
            if (persons.getLong(i) == person) return true;
        return false;
    }

    /* The person with this id (any form), if the account holds it. */
    private JSONObject person(JSONObject account, Object id) throws JSONException {
        JSONObject person = find("persons", id);
        return person != null && owns(account, person.getLong("id")) ? person : null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long utc(String date) {
        return LocalDateTime.parse(date, EVENT_DATE).toEpochSecond(ZoneOffset.UTC);
    }

    /* ---------------------------------------------------------------- I/O helpers */

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /* UrlEncodedFormEntity encodes in ISO-8859-1 unless told otherwise. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse_query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> parse_query(String raw, java.nio.charset.Charset charset) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            out.put(URLDecoder.decode(key, charset), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return out;
    }

    private void image_file(HttpExchange ex, String path) throws IOException {
        while (path.startsWith("/")) path = path.substring(1);
        File file = new File(new File(dir, "images"), path);
        if (path.contains("..") || !file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type"))
            ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
                    ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
