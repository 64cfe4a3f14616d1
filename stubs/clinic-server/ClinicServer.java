/*
 * Stand-in for the clinic's server that the app's ClinicAPI talks to (the real one can't be had).
 * Plain JDK 17, no dependencies. It serves exactly the endpoints the app calls:
 *   POST /v1/patient/register, GET|PUT /v1/patient/consent, GET /v1/patient/messages,
 *   POST /v1/patient/messages/{id}/read, GET /v1/patient/med-plans, POST /v1/patient/snapshot.
 * Patients, consent, read flags and snapshots live in memory; a snapshot keeps only the parts the
 * patient's consent allows. The messages and medication plans a clinic left for a patient are read
 * on each request from the data file, keyed by the patient's share code:
 *   {"patients": {"<shareCode>": {"messages": [{"id", "clinicName", "body"}],
 *                                 "medPlans": [{"id", "title", "createdAt", "medications": [{"name", "dose", "times": []}]}]}}}
 * Start: java stubs/clinic-server/ClinicServer.java <port> [clinic-data.json]
 * Tests: ClinicServer.start(0, dataFile) ... server.port() ... server.stop()
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClinicServer {
    /** Snapshot key held only when the consent flag beside it is on. */
    private static final String[][] CONSENTED_PARTS = {
        {"shareScore", "score"}, {"shareMeds", "meds"}, {"shareCheckin", "checkin"}, {"shareExercises", "exercises"},
        {"shareNotes", "notes"}, {"shareWater", "waterMl"}, {"shareStreak", "streak"}, {"shareQuestions", "questions"},
    };
    private static final Pattern READ_PATH = Pattern.compile("/v1/patient/messages/([^/]+)/read");

    public static final class Patient {
        public final String id, secret, shareCode, displayName;
        public Map<String, Object> consent;
        public final Set<String> readMessageIds = new LinkedHashSet<>();
        public final Map<String, Map<String, Object>> snapshots = new LinkedHashMap<>();
        Patient(String id, String secret, String shareCode, String displayName) {
            this.id = id; this.secret = secret; this.shareCode = shareCode; this.displayName = displayName;
        }
    }

    private final HttpServer server;
    private final Path dataFile;
    private final Map<String, Patient> patients = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ClinicServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 picks a free one; dataFile may be null (no messages or plans). */
    public static ClinicServer start(int port, Path dataFile) throws IOException {
        return new ClinicServer(port, dataFile);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized Patient patient(String id) { return patients.get(id); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        ClinicServer s = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Clinic stand-in on http://localhost:" + s.port() + " (data: " + s.dataFile + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            synchronized (this) { out = route(ex); }
        } catch (HttpError e) {
            code = e.code;
            out = Map.of("error", e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = Map.of("error", "Serverfehler: " + e);
        }
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/v1/patient/register")) {
            expect(method, "POST");
            Object name = object(body).get("displayName");
            if (!(name instanceof String) || ((String) name).isBlank()) throw new HttpError(400, "displayName fehlt");
            Patient p = new Patient(UUID.randomUUID().toString(), UUID.randomUUID().toString(), newShareCode(), (String) name);
            patients.put(p.id, p);
            return Map.of("patientId", p.id, "deviceSecret", p.secret, "shareCode", p.shareCode, "displayName", p.displayName);
        }
        Patient p = patients.get(ex.getRequestHeaders().getFirst("X-Patient-Id"));
        if (p == null || !p.secret.equals(ex.getRequestHeaders().getFirst("X-Device-Secret"))) {
            throw new HttpError(401, "Unbekanntes Gerät – bitte neu verbinden");
        }
        Matcher read = READ_PATH.matcher(path);
        if (path.equals("/v1/patient/consent")) {
            if (method.equals("PUT")) p.consent = object(body);
            else expect(method, "GET");
            return single("consent", p.consent);
        } else if (path.equals("/v1/patient/messages")) {
            expect(method, "GET");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> m : clinicData(p, "messages")) {
                Map<String, Object> copy = new LinkedHashMap<>(m);
                copy.put("isUnread", !p.readMessageIds.contains(String.valueOf(m.get("id"))));
                list.add(copy);
            }
            return Map.of("messages", list);
        } else if (read.matches()) {
            expect(method, "POST");
            String id = read.group(1);
            if (clinicData(p, "messages").stream().noneMatch(m -> id.equals(String.valueOf(m.get("id"))))) {
                throw new HttpError(404, "Nachricht nicht gefunden");
            }
            p.readMessageIds.add(id);
            return Map.of("ok", true);
        } else if (path.equals("/v1/patient/med-plans")) {
            expect(method, "GET");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> plan : clinicData(p, "medPlans")) {
                Map<String, Object> out = new LinkedHashMap<>(plan);
                out.remove("medications");
                out.put("planJson", Json.write(single("medications", plan.getOrDefault("medications", List.of()))));
                list.add(out);
            }
            return Map.of("plans", list);
        } else if (path.equals("/v1/patient/snapshot")) {
            expect(method, "POST");
            Map<String, Object> snap = object(body);
            if (!(snap.get("dateKey") instanceof String)) throw new HttpError(400, "dateKey fehlt");
            Map<String, Object> kept = new LinkedHashMap<>();
            kept.put("dateKey", snap.get("dateKey"));
            for (String[] part : CONSENTED_PARTS) {
                if (p.consent != null && Boolean.TRUE.equals(p.consent.get(part[0])) && snap.containsKey(part[1])) {
                    kept.put(part[1], snap.get(part[1]));
                }
            }
            p.snapshots.put((String) snap.get("dateKey"), kept);
            return Map.of("ok", true, "kept", new ArrayList<>(kept.keySet()));
        }
        throw new HttpError(404, "Unbekannter Pfad: " + path);
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) throw new HttpError(405, "Methode nicht erlaubt: " + method);
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String body) {
        Object v;
        try { v = Json.parse(body); } catch (RuntimeException e) { throw new HttpError(400, "Ungültiges JSON: " + e.getMessage()); }
        if (!(v instanceof Map)) throw new HttpError(400, "JSON-Objekt erwartet");
        return (Map<String, Object>) v;
    }

    /** The list under key that the data file holds for this patient's share code. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> clinicData(Patient p, String key) throws IOException {
        if (dataFile == null || !Files.exists(dataFile)) return List.of();
        Object root = Json.parse(Files.readString(dataFile));
        Object patientsNode = root instanceof Map ? ((Map<String, Object>) root).get("patients") : null;
        Object entry = patientsNode instanceof Map ? ((Map<String, Object>) patientsNode).get(p.shareCode) : null;
        Object list = entry instanceof Map ? ((Map<String, Object>) entry).get(key) : null;
        List<Map<String, Object>> out = new ArrayList<>();
        if (list instanceof List) for (Object o : (List<Object>) list) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    private String newShareCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.fail("Text nach dem Wert");
            return v;
        }

        private RuntimeException fail(String what) { return new IllegalArgumentException(what + " an Stelle " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail("Ende");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.startsWith("}", i)) { i++; return m; }
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw fail("Schlüssel erwartet");
                    String k = string();
                    ws();
                    if (i >= s.length() || s.charAt(i++) != ':') throw fail("':' erwartet");
                    m.put(k, value());
                    ws();
                } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                if (i >= s.length() || s.charAt(i++) != '}') throw fail("'}' erwartet");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.startsWith("]", i)) { i++; return l; }
                do { l.add(value()); ws(); } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                if (i >= s.length() || s.charAt(i++) != ']') throw fail("']' erwartet");
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw fail("Wert erwartet");
            try {
                return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
            } catch (NumberFormatException e) { throw fail("Zahl erwartet"); }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail("\\u unvollständig");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            if (i >= s.length()) throw fail("'\"' erwartet");
            i++;
            return sb.toString();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(((List<?>) v).get(k), sb);
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(v); // numbers, booleans, null
            }
        }
    }
}
