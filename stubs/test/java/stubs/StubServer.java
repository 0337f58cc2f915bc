/*
 * Stand-in for the app's servers (notes/hosts.md, 3): one small HTTPS server on this machine, on port 443 of the
 * address that the hosts file gives uk.service.example (every host name of the app maps there), with the key store
 * from -Dstubs.keyStore. It answers the welder handler (get_welder, get_profiles, save_user_consent, with the error
 * codes "n:description"), the bead upload (unzips, checks and stores the bead; "OK" or "ERROR: reason"), the firmware
 * catalogue (the firmware newer than the app's current version, the newest alone when asked; the SHA-1 and Base64
 * worked out from the image it serves), the app version check (the newest release it
 * lists) and PostmanPat's message handler (get_postbox; set_cutout_confirmation), whose joints are made from the beads
 * it received. It works from its data files in -Dstubs.data (welders.json, profiles.json, messages.json,
 * firmware.json with its image, versions.json) and from what it receives, which it keeps in memory. Paths are matched
 * loosely: on the operation parameter (of the query, or of the form posted to an address without one), else on the
 * last path segment.
 * One server per JVM: Robolectric loads this class again in each sandbox, so each copy hands its calls to the copy
 * of the class loader above the sandbox, which holds the server and what it stored.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** The copy of this class that holds the server: the one above Robolectric's sandbox, or this one. */
    private static final Class<?> HOME = home();
    private static StubServer server;

    private final File data = new File(System.getProperty("stubs.data"));
    /** Welder reference (lower case) to the PrivacyPolicyUserConsent that save_user_consent stored. */
    private final Map<String, JsonObject> consents = new HashMap<>();
    /** Bead UUID to the bead received, in order of arrival. */
    private final Map<String, Bead> beads = new LinkedHashMap<>();
    /** Bead UUID (the joint's Ref) to the cut-out confirmation posted for it. */
    private final Map<String, String> confirmations = new LinkedHashMap<>();
    /** The request targets (path and query) received, in order of arrival. */
    private final List<String> targets = new ArrayList<>();

    /** Starts the server on first use; later calls find it running. */
    public static void start() {
        if (HOME != StubServer.class) {
            atHome("start");
            return;
        }
        synchronized (StubServer.class) {
            if (server == null) {
                try {
                    server = new StubServer();
                } catch (Exception e) {
                    throw new IllegalStateException("The stand-in server cannot start", e);
                }
            }
        }
    }

    /** The beads received: bead UUID to its bdidata.json as it came. */
    public static Map<String, String> beads() {
        if (HOME != StubServer.class)
            return atHome("beads");
        start();
        synchronized (server) {
            Map<String, String> texts = new LinkedHashMap<>();
            for (Map.Entry<String, Bead> bead : server.beads.entrySet())
                texts.put(bead.getKey(), bead.getValue().text);
            return texts;
        }
    }

    /** The consents saved: welder reference (lower case) to its ConsentedDate. */
    public static Map<String, String> consents() {
        if (HOME != StubServer.class)
            return atHome("consents");
        start();
        synchronized (server) {
            Map<String, String> dates = new HashMap<>();
            for (Map.Entry<String, JsonObject> consent : server.consents.entrySet())
                dates.put(consent.getKey(), consent.getValue().get("ConsentedDate").getAsString());
            return dates;
        }
    }

    /** The cut-out confirmations accepted: the joint's Ref (bead UUID) to the JSON posted. */
    public static Map<String, String> confirmations() {
        if (HOME != StubServer.class)
            return atHome("confirmations");
        start();
        synchronized (server) {
            return new LinkedHashMap<>(server.confirmations);
        }
    }

    /** The request targets received: path and query as they came, in order of arrival. */
    public static List<String> targets() {
        if (HOME != StubServer.class)
            return atHome("targets");
        start();
        synchronized (server) {
            return new ArrayList<>(server.targets);
        }
    }

    private static Class<?> home() {
        ClassLoader above = StubServer.class.getClassLoader().getParent();
        try {
            return above == null ? StubServer.class : Class.forName(StubServer.class.getName(), true, above);
        } catch (ClassNotFoundException e) {
            return StubServer.class;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T atHome(String method) {
        try {
            return (T) HOME.getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("uk.service.example"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A cplogin URL keeps its "//" (a path that the URI takes for an authority), so the raw target is used.
        String target = exchange.getRequestURI().toString();
        String path = target.replaceFirst("\\?.*", "").replaceAll("/+", "/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        // The welder handler's parameters come as a form in the body of a POST to the bare address
        if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getRawQuery() == null)
            query.putAll(query(new String(body, UTF_8)));
        String operation = query.getOrDefault("operation", path.substring(path.lastIndexOf('/') + 1));
        Object reply;
        try {
            synchronized (this) {
                targets.add(target);
                switch (operation) {
                    case "get_welder": reply = getWelder(query); break;
                    case "get_profiles": reply = getProfiles(query); break;
                    case "save_user_consent": reply = saveUserConsent(query); break;
                    case "get_postbox": reply = getPostBox(query); break;
                    case "set_cutout_confirmation": reply = setCutoutConfirmation(new String(body, UTF_8)); break;
                    case "upload": reply = upload(query, body); break;
                    case "firmware": reply = firmware(query); break;
                    case "version": reply = version(); break;
                    default:
                        send(exchange, 404, "Not found: " + path);
                        return;
                }
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
            return;
        }
        send(exchange, 200, reply instanceof String ? (String) reply : GSON.toJson((JsonElement) reply));
    }

    // The welder handler

    private JsonElement getWelder(Map<String, String> query) throws IOException {
        boolean login = query.containsKey("username");
        JsonObject welder = login ? welder("Username", query.get("username")) : welder("Reference", query.get("reference"));
        if (welder == null)
            return error("1:Welder does not exist");
        if (login && !welder.get("Password").getAsString().equals(query.get("password")))
            return error("2:Invalid password");
        if (welder.get("Disabled").getAsBoolean())
            return error("3:Account disabled");
        JsonObject reply = new JsonObject();
        for (String name : new String[] {"Name", "Username", "Reference", "Features"})
            reply.add(name, welder.get(name));
        reply.add("PrivacyPolicyUserConsent", consents.get(welder.get("Reference").getAsString().toLowerCase()));
        return reply;
    }

    private JsonElement getProfiles(Map<String, String> query) throws IOException {
        JsonObject welder = welder("Reference", query.get("welder"));
        if (welder == null)
            return error("1:Welder does not exist");
        if (welder.get("Disabled").getAsBoolean())
            return error("3:Account disabled");
        JsonArray profiles = new JsonArray();
        for (JsonElement reference : welder.getAsJsonArray("Profiles"))
            for (JsonElement profile : read("profiles.json").getAsJsonArray())
                if (profile.getAsJsonObject().get("Reference").equals(reference))
                    profiles.add(profile);
        return profiles;
    }

    private JsonElement saveUserConsent(Map<String, String> query) throws IOException {
        JsonObject welder = welder("Reference", query.get("welder"));
        if (welder == null)
            return error("1:Welder does not exist");
        JsonObject consent = new JsonObject();
        consent.addProperty("ConsentedDate", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        consent.add("ConsentedVersion", read("welders.json").getAsJsonObject().get("PolicyVersion"));
        consents.put(welder.get("Reference").getAsString().toLowerCase(), consent);
        JsonObject reply = new JsonObject();
        reply.add("PrivacyPolicyUserConsent", consent);
        return reply;
    }

    private JsonObject welder(String field, String value) throws IOException {
        for (JsonElement welder : read("welders.json").getAsJsonObject().getAsJsonArray("Welders"))
            if (welder.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value))
                return welder.getAsJsonObject();
        return null;
    }

    // The bead upload

    private String upload(Map<String, String> query, byte[] zip) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                files.put(entry.getName(), in.readAllBytes());
        } catch (IOException e) {
            return "ERROR: not a zip archive";
        }
        if (!files.containsKey("bdidata.json"))
            return "ERROR: no bdidata.json";
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            try {
                JsonElement json = file.getKey().endsWith(".json") ? JsonParser.parseString(new String(file.getValue(), UTF_8)) : null;
                if (json != null && !json.isJsonObject() && !json.isJsonArray())
                    throw new IllegalArgumentException(file.getKey());
            } catch (RuntimeException e) {
                return "ERROR: " + file.getKey() + " is not valid JSON";
            }
        }
        String text = new String(files.get("bdidata.json"), UTF_8);
        JsonObject bead = JsonParser.parseString(text).getAsJsonObject();
        String uuid;
        try {
            uuid = UUID.fromString(bead.get("UUID").getAsString()).toString();
        } catch (RuntimeException e) {
            return "ERROR: bdidata.json has no bead UUID";
        }
        JsonElement photos = at(bead, "photos");
        for (JsonElement photo : photos == null ? new JsonArray() : photos.getAsJsonArray()) {
            JsonElement file = at(photo.getAsJsonObject(), "path");
            if (file == null || !files.containsKey(file.getAsString()))
                return "ERROR: photo " + file + " is missing";
        }
        JsonElement welder = at(bead, "welder");
        String sender = query.get("welder");
        if (welder != null && sender != null && !welder.getAsString().equalsIgnoreCase(sender))
            return "ERROR: the bead belongs to another welder";
        Bead old = beads.get(uuid);
        beads.put(uuid, new Bead(old == null ? beads.size() + 1 : old.uid, uuid, text, bead,
                welder != null ? welder.getAsString() : sender));
        return "OK";
    }

    // PostmanPat's message handler

    private JsonElement getPostBox(Map<String, String> query) throws IOException {
        String welder = query.get("welder");
        if (welder == null || welder("Reference", welder) == null)
            return error("1:Welder does not exist");
        JsonArray messages = new JsonArray();
        for (JsonElement element : read("messages.json").getAsJsonArray()) {
            JsonObject message = element.getAsJsonObject();
            JsonElement to = message.remove("Welder");
            if (to == null || to.isJsonNull() || to.getAsString().equalsIgnoreCase(welder))
                messages.add(message);
        }
        JsonArray joints = new JsonArray();
        for (Bead bead : beads.values())
            if (welder.equalsIgnoreCase(bead.welder))
                joints.add(bead.joint(confirmations.containsKey(bead.uuid)));
        JsonObject reply = new JsonObject();
        reply.add("Messages", messages);
        reply.add("Joints", joints);
        return reply;
    }

    private JsonElement setCutoutConfirmation(String body) {
        JsonObject confirmation = JsonParser.parseString(body).getAsJsonObject();
        int jrid = confirmation.get("JRID").getAsInt();
        Bead bead = null;
        for (Bead each : beads.values())
            if (each.uid == jrid)
                bead = each;
        if (bead == null)
            return error("Joint " + jrid + " does not exist");
        JsonElement welder = at(confirmation, "Welder");
        if (welder == null || !welder.getAsString().equalsIgnoreCase(bead.welder))
            return error("Joint " + jrid + " belongs to another welder");
        if (bead.conformant() || confirmations.containsKey(bead.uuid))
            return error("Joint " + jrid + " is not awaiting a cut-out");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(at(confirmation, "Image").getAsString());
        } catch (RuntimeException e) {
            return error("The cut-out photo is not Base64");
        }
        if (image.length < 2 || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8)
            return error("The cut-out photo is not a JPEG");
        confirmations.put(bead.uuid, body);
        JsonObject reply = new JsonObject();
        reply.addProperty("ConfirmationId", confirmations.size());
        return reply;
    }

    /** A bead received, and the dashboard joint made from it. */
    private static final class Bead {
        final int uid;
        final String uuid;
        final String text;
        final JsonObject data;
        final String welder;

        Bead(int uid, String uuid, String text, JsonObject data, String welder) {
            this.uid = uid;
            this.uuid = uuid;
            this.text = text;
            this.data = data;
            this.welder = welder;
        }

        /** The unit's result (failed), unless the operator disagreed: 2 "bead split" after a pass, 3 "bead not split" after a fail. */
        boolean conformant() {
            JsonElement operator = at(data, "operatorBeadResult");
            JsonElement failed = at(data, "failed");
            if (operator != null && operator.getAsInt() == 2)
                return false;
            if (operator != null && operator.getAsInt() == 3)
                return true;
            return failed == null || !failed.getAsBoolean();
        }

        JsonObject joint(boolean cutOut) {
            JsonElement completed = at(data, "completedDate");
            JsonElement weldNumber = at(data, "beadParameters", "weldNumber");
            JsonObject joint = new JsonObject();
            joint.addProperty("Ref", uuid);
            joint.add("Created", completed != null ? completed : at(data, "createdDate"));
            joint.addProperty("Jnt", weldNumber == null ? 0 : weldNumber.getAsInt());
            joint.addProperty("UID", uid);
            joint.addProperty("ConfirmationStatus", cutOut ? 0 : conformant() ? 1 : -1);
            joint.addProperty("ConformantStatus", conformant() ? 1 : 0);
            return joint;
        }
    }

    // The firmware catalogue and the version check

    /** The firmware newer than currentVersion (all without it); with latestVersionOnly=true, only the newest of them. */
    private JsonElement firmware(Map<String, String> query) throws Exception {
        JsonArray catalogue = new JsonArray();
        String newest = query.getOrDefault("currentVersion", "0");
        for (JsonElement element : read("firmware.json").getAsJsonArray()) {
            JsonObject firmware = element.getAsJsonObject();
            String version = firmware.get("Version").getAsString();
            if (compare(version, newest) <= 0)
                continue;
            if (Boolean.parseBoolean(query.get("latestVersionOnly"))) {
                catalogue = new JsonArray();
                newest = version;
            }
            byte[] image = Files.readAllBytes(new File(data, firmware.remove("Image").getAsString()).toPath());
            firmware.addProperty("Hash", String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(image))));
            firmware.addProperty("Firmware", Base64.getEncoder().encodeToString(image));
            catalogue.add(firmware);
        }
        return catalogue;
    }

    /** The newest release listed, on one line (the app reads only the first). */
    private JsonElement version() throws IOException {
        JsonObject newest = null;
        for (JsonElement release : read("versions.json").getAsJsonArray())
            if (newest == null || compare(release.getAsJsonObject().get("Version").getAsString(), newest.get("Version").getAsString()) > 0)
                newest = release.getAsJsonObject();
        return newest;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0)
                return c;
        }
        return 0;
    }

    // Plumbing

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), UTF_8));
    }

    /** The member at the path, or null when it is missing or JSON null. */
    private static JsonElement at(JsonObject object, String... path) {
        JsonElement element = object;
        for (String name : path) {
            element = element.isJsonObject() ? element.getAsJsonObject().get(name) : null;
            if (element == null || element.isJsonNull())
                return null;
        }
        return element;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Error", message);
        return error;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.putIfAbsent(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        boolean json = body.startsWith("{") || body.startsWith("[");
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
