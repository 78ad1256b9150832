/*
 * Stand-in for the app's PHP server, which can't be had: the HTTP side. It serves
 * /<php>.php?action=<action>&k=v... on 127.0.0.1 (GET, or POST with a JSON body whose keys are
 * parameters too), keys the user on the PHPSESSID cookie set at login, wraps answers in the
 * {"success":...} envelope, reads its configuration from the data file beside it, answers the
 * version check, keeps all state in memory and lets tests look at it and play the doctor's side.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {
    static final Logger LOG = Logger.getLogger("server");

    /** The data file's content. Tests may change it while the server runs, e.g. the "version" object. */
    public final JSONObject config;

    private final HttpServer http;
    private final Map<String, Action> routes = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();           // by login phone number
    private final Map<String, Account> sessions = new HashMap<>();   // by PHPSESSID
    private final Map<String, String[]> codes = new HashMap<>();     // phone -> {code, time sent}
    final Map<Integer, Session> helpSessions = new HashMap<>();
    final Map<Integer, Call> calls = new HashMap<>();
    final Random random = new SecureRandom();
    private int lastId = 1000;

    // ---- the state, public so that tests can read it and change the balance themselves ----

    public static class Account {
        public String phone, password;
        public int type;
        public boolean agreed;
        /** Changed by the server only through charges the app asks for. */
        public double balance;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public Device bpDevice, ekgDevice;
        /** The app confirmed that the push service delivers to its tag (push_tag_set). */
        public boolean pushTagSet;
        public final List<Transaction> transactions = new ArrayList<>();   // oldest first
        public final List<JSONObject> orders = new ArrayList<>();          // WeChat Pay orders, never paid here
    }

    public static class Member {
        public int id;
        /** The fields member_add/member_modify took: name, phone, number, age, height, ... */
        public JSONObject info;
        public int level, doctorId;
        public final List<Record> records = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final Map<Integer, Integer> freeUsesTaken = new HashMap<>();   // help level -> count
    }

    public static class Device {
        public int id;
        public String serial;
        public JSONObject model;
    }

    public static class Record {
        public int id, memberId, type, score, level;
        public String dataType, time;
        /** The values as uploaded. */
        public JSONObject data;
        /** What the server computed from them (summary, heart_rate, alcohol_index, ...). */
        public JSONObject result;
        public boolean solutionUnlocked;
    }

    public static class Session {
        public int id, memberId, type, doctorId;
        public boolean open = true;
    }

    public static class Message {
        public int id, sessionId, seconds;
        public boolean isOut;
        public String time, text = "", audio = "", photo = "";
    }

    public static class Call {
        public int id, memberId;
        public boolean fromDoctor;
        public String channel, token;
        /** calling (app to doctor), ringing (doctor to app), answered, rejected, ended */
        public String state;
    }

    public static class Transaction {
        public double amount;
        public String name, date;
    }

    // ---- starting and stopping ----

    private ReplacementServer(int port, File dataFile) throws IOException {
        try {
            config = new JSONObject(Files.readString(dataFile.toPath()));
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        route("version/", true, q -> version(q.i("version", 0)));
        new AccountActions(this);
        new HealthData(this);
        new ServiceActions(this);
    }

    public static ReplacementServer start(int port, File dataFile) throws IOException {
        ReplacementServer s = new ReplacementServer(port, dataFile);
        s.http.start();
        LOG.info("replacement server listening on 127.0.0.1:" + s.port() + ", data " + dataFile);
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Arguments (optional): port, data file. Defaults: the port of server_url in strings.xml, stubs/server/server-data.json. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort();
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/server-data.json"));
    }

    private static int defaultPort() throws IOException {
        File strings = new File("src/main/res/values/strings.xml");
        Matcher m = Pattern.compile("name=\"server_url\"[^>]*>\\s*https?://[^:/<]+:(\\d+)")
                .matcher(strings.exists() ? Files.readString(strings.toPath()) : "");
        if (m.find()) return Integer.parseInt(m.group(1));
        LOG.warning("no server_url with a port in strings.xml, using 18080");
        return 18080;
    }

    // ---- what tests use ----

    /** The last confirmation code sent to a phone number (the SMS gateway writes it to the log). */
    public synchronized String lastCode(String phone) {
        String[] c = codes.get(phone);
        return c == null ? null : c[0];
    }

    public synchronized Account account(String phone) {
        return accounts.get(phone);
    }

    public synchronized Member member(int memberId) {
        for (Account a : accounts.values())
            if (a.members.containsKey(memberId)) return a.members.get(memberId);
        return null;
    }

    /** The doctor writes into the member's open service session; returns the message id. */
    public synchronized int doctorReply(int memberId, String text) {
        Session se = openSession(memberId);
        if (se == null) throw new IllegalStateException("member " + memberId + " has no open session");
        Message m = new Message();
        m.id = nextId();
        m.sessionId = se.id;
        m.time = now();
        m.text = text;
        member(memberId).messages.add(m);
        return m.id;
    }

    /** The doctor closes the member's open service session. */
    public synchronized void endSession(int memberId) {
        Session se = openSession(memberId);
        if (se != null) se.open = false;
    }

    /** The doctor calls the member: the call the app answers or rejects by its id (a push carries it). */
    public synchronized Call doctorCalls(int memberId) {
        return newCall(memberId, true);
    }

    /** The doctor hangs up or cancels a call. */
    public synchronized void doctorHangsUp(int callId) {
        Call c = calls.get(callId);
        if (c != null) c.state = "ended";
    }

    public synchronized Call call(int callId) {
        return calls.get(callId);
    }

    // ---- shared by the action classes (always called with the lock held) ----

    interface Action {
        JSONObject run(Req q) throws Exception;
    }

    /** A failure answer with its reason code, and a message only when there is a text to show. */
    static class Fail extends RuntimeException {
        final int reason;

        Fail(int reason) {
            this(reason, null);
        }

        Fail(int reason, String message) {
            super(message, null, false, false);
            this.reason = reason;
        }
    }

    /** One request: its parameters (query and JSON body) and the logged-in account, if any. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        Account account;
        String newSession;

        String s(String key) {
            String v = p.get(key);
            if (v == null) throw new Fail(4);
            return v;
        }

        String s(String key, String def) {
            return p.containsKey(key) ? p.get(key) : def;
        }

        double d(String key) {
            try {
                return Double.parseDouble(s(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail(4);
            }
        }

        int i(String key) {
            return (int) d(key);
        }

        int i(String key, int def) {
            return p.containsKey(key) ? i(key) : def;
        }

        double d(String key, double def) {
            return p.containsKey(key) ? d(key) : def;
        }
    }

    /** Registers the handler of "php/action"; open handlers need no session. */
    void route(String phpAction, boolean open, Action a) {
        routes.put(phpAction, open ? a : q -> {
            if (q.account == null) return obj("success", false, "reason", -1, "message", "");
            return a.run(q);
        });
    }

    void route(String phpAction, Action a) {
        route(phpAction, false, a);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int k = 0; k < kv.length; k += 2) o.put((String) kv[k], kv[k + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject ok(Object... kv) {
        JSONObject o = obj(kv);
        try {
            o.put("success", true);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    int nextId() {
        return ++lastId;
    }

    String newSession(Account a) {
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(id, a);
        return id;
    }

    /** Makes a 6-digit code for a phone number and "sends" it; reason 20 when asked again within 60 s. */
    void sendCode(String phone) {
        String[] last = codes.get(phone);
        if (last != null && System.currentTimeMillis() - Long.parseLong(last[1]) < 60_000) throw new Fail(20);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis())});
        LOG.info("SMS to " + phone + ": 您的验证码是 " + code);
    }

    /** Reason 22 unless the code is the one last sent to the phone; a code serves once. */
    void useCode(String phone, String code) {
        String[] last = codes.get(phone);
        if (last == null || !last[0].equals(code.trim())) throw new Fail(22);
        codes.remove(phone);
    }

    Member member(Account a, int memberId) {
        Member m = a.members.get(memberId);
        if (m == null) throw new Fail(19);
        return m;
    }

    Session openSession(int memberId) {
        for (Session se : helpSessions.values())
            if (se.memberId == memberId && se.open) return se;
        return null;
    }

    Call newCall(int memberId, boolean fromDoctor) {
        Call c = new Call();
        c.id = nextId();
        c.memberId = memberId;
        c.fromDoctor = fromDoctor;
        c.channel = "ifamily" + c.id;
        c.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        c.state = fromDoctor ? "ringing" : "calling";
        calls.put(c.id, c);
        return c;
    }

    /** Takes money off the balance with a transaction row; false when the balance is too low. */
    boolean charge(Account a, double amount, String name) {
        if (a.balance + 1e-9 < amount) return false;
        a.balance = money(a.balance - amount);
        Transaction t = new Transaction();
        t.amount = -amount;
        t.name = name;
        t.date = now();
        a.transactions.add(t);
        return true;
    }

    /** No envelope: upgrade 0 (current), 1 (optional) or 2 (forced), with the latest version and its URL. */
    private JSONObject version(int appVersion) throws JSONException {
        JSONObject v = config.getJSONObject("version");
        int upgrade = appVersion < v.getInt("minimum") ? 2 : appVersion < v.getInt("latest") ? 1 : 0;
        return obj("upgrade", upgrade, "version", v.getInt("latest"), "url", v.getString("url"));
    }

    // ---- HTTP ----

    private void serve(HttpExchange x) throws IOException {
        String setCookie = null;
        JSONObject reply;
        Req q = new Req();
        String path = x.getRequestURI().getPath();
        String key = (path.endsWith(".php") ? path.substring(1, path.length() - 4) : path) + "/";
        try {
            params(x.getRequestURI().getRawQuery(), q.p);
            if ("POST".equals(x.getRequestMethod())) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!body.isEmpty()) {
                    JSONObject o = new JSONObject(body);
                    for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                        String name = k.next();
                        q.p.put(name, o.get(name).toString());
                    }
                }
            }
            key += q.s("action", "");
            Action a = routes.get(key);
            synchronized (this) {
                q.account = sessions.get(cookie(x));
                reply = a == null ? obj("success", false, "reason", 11) : a.run(q);
                if (q.newSession != null) setCookie = "PHPSESSID=" + q.newSession + "; Path=/";
            }
        } catch (Fail f) {
            reply = obj("success", false, "reason", f.reason, "message", f.getMessage());
        } catch (Exception e) {
            LOG.log(Level.WARNING, key, e);
            reply = obj("success", false, "reason", 1);
        }
        LOG.info(x.getRequestMethod() + " " + key + " -> " + (reply.has("success") ? (reply.optBoolean("success") ? "ok" : "reason " + reply.opt("reason")) : reply));
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (setCookie != null) x.getResponseHeaders().add("Set-Cookie", setCookie);
        x.sendResponseHeaders(200, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private static void params(String rawQuery, Map<String, String> into) {
        if (rawQuery == null) return;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String cookie(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String t = c.trim();
                if (t.startsWith("PHPSESSID=")) return t.substring(10);
            }
        return null;
    }
}
