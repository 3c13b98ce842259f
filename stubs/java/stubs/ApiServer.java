/*
 * Stand-in for the Reality API server, for runs and tests only. A JDK HttpServer on 127.0.0.1
 * that computes every answer from the data files under stubs/data: users.json (accounts),
 * instances.json (instances, their owner and members, and their source: a v2 pack manifest, a
 * published mrpack, or a content list) and files/<instance>/ (the files an instance ships, whose
 * sizes and hashes are read from disk). Tokens live in memory and expire after
 * stub.tokenSeconds (3600 by default); a missing, unknown or expired token gets 401. It also
 * serves Mojang's certificate endpoint through CertificateServer, on the same port.
 *
 * Run: java -cp <classpath> stubs.ApiServer [port] [dataDir]  (port 0 picks a free one)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer {
    private static final Gson GSON = new Gson();
    private static final long PROOF_MAX_AGE_MS = 5 * 60_000;

    private final Path data;
    private final HttpServer server;
    private final long tokenSeconds = Long.getLong("stub.tokenSeconds", 3600);
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<String>> presence = new ConcurrentHashMap<>();
    private final CertificateServer certificates;

    private record Session(String username, Instant expiresAt) {}

    public ApiServer(int port, Path data) throws Exception {
        this.data = data;
        this.certificates = new CertificateServer(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/player/certificates", certificates::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Stub API server on " + api.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every session at once, as an expiry would. */
    public void expireTokens() {
        tokens.replaceAll((t, s) -> new Session(s.username(), Instant.EPOCH));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            JsonObject body = ex.getRequestMethod().equals("POST") ? readJson(ex) : new JsonObject();
            System.out.println("[api] " + ex.getRequestMethod() + " " + path);
            if (path.equals("/auth/login")) login(ex, body);
            else if (path.equals("/auth/minecraft")) loginMinecraft(ex, body);
            else if (path.startsWith("/files/")) file(ex, path.substring("/files/".length()));
            else if (path.equals("/presence/lookup")) lookup(ex, body);
            else {
                Session session = session(ex);
                if (session == null) {
                    error(ex, 401, "unauthorized", "Session expired or invalid");
                    return;
                }
                if (path.equals("/auth/logout")) {
                    tokens.remove(bearer(ex));
                    send(ex, 200, Map.of("ok", true));
                } else if (path.equals("/instances")) instances(ex, session);
                else if (path.startsWith("/instances/")) instance(ex, session, path, query);
                else if (path.startsWith("/presence/")) presence(ex, session, path, body);
                else error(ex, 404, "not_found", "No such endpoint");
            }
        } catch (Exception e) {
            error(ex, 500, "server_error", e.toString());
        }
    }

    private void login(HttpExchange ex, JsonObject body) throws IOException {
        String name = string(body, "username");
        for (JsonElement e : array("users.json")) {
            JsonObject user = e.getAsJsonObject();
            boolean named = name != null && (name.equalsIgnoreCase(string(user, "username")) || name.equalsIgnoreCase(string(user, "email")));
            if (named && string(user, "password").equals(string(body, "password"))) {
                issue(ex, user);
                return;
            }
        }
        error(ex, 401, "invalid_credentials", "Wrong username or password");
    }

    /** Checks the proof: Mojang's signature on the key, then the key's signature on the challenge. */
    private void loginMinecraft(HttpExchange ex, JsonObject body) throws Exception {
        String uuid = string(body, "uuid");
        JsonObject user = null;
        for (JsonElement e : array("users.json")) {
            if (e.getAsJsonObject().get("minecraftUuid").getAsString().equals(uuid)) user = e.getAsJsonObject();
        }
        if (user == null) {
            error(ex, 404, "not_linked", "No Reality account is linked to this Minecraft account");
            return;
        }
        if (!body.has("signature")) {
            error(ex, 401, "proof_required", "Minecraft key proof missing");
            return;
        }
        long timestamp = body.get("timestamp").getAsLong();
        if (Math.abs(System.currentTimeMillis() - timestamp) > PROOF_MAX_AGE_MS) {
            error(ex, 401, "invalid_proof", "stale signature");
            return;
        }
        byte[] publicDer = Base64.getDecoder().decode(string(body, "publicKey"));
        long expiresAt = body.get("expiresAt").getAsLong();
        boolean keyOk = certificates.verifyKey(uuid, expiresAt, publicDer,
                Base64.getDecoder().decode(string(body, "publicKeySignatureV2")));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicDer));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(("reality-launcher-auth:" + uuid + ":" + timestamp).getBytes(StandardCharsets.UTF_8));
        if (!keyOk || expiresAt < System.currentTimeMillis()
                || !verifier.verify(Base64.getDecoder().decode(string(body, "signature")))) {
            error(ex, 401, "invalid_proof", "Minecraft key proof rejected");
            return;
        }
        issue(ex, user);
    }

    private void issue(HttpExchange ex, JsonObject user) throws IOException {
        String token = UUID.randomUUID().toString();
        Instant expires = Instant.now().plusSeconds(tokenSeconds);
        tokens.put(token, new Session(string(user, "username"), expires));
        JsonObject shown = user.deepCopy();
        shown.remove("password");
        shown.remove("minecraftAccessToken");
        shown.addProperty("isAdmin", false);
        shown.addProperty("role", "user");
        send(ex, 200, Map.of("token", token, "expiresAt", expires.toString(), "user", shown));
    }

    private void instances(HttpExchange ex, Session session) throws IOException {
        List<JsonObject> owned = new ArrayList<>();
        List<JsonObject> member = new ArrayList<>();
        for (JsonElement e : array("instances.json")) {
            JsonObject in = e.getAsJsonObject();
            boolean isOwner = session.username().equals(string(in, "owner"));
            boolean isMember = in.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(session.username()));
            if (!isOwner && !isMember) continue;
            JsonObject summary = new JsonObject();
            for (String key : List.of("id", "name", "description", "minecraftVersion", "loaderType", "loaderVersion")) {
                summary.add(key, in.get(key));
            }
            summary.addProperty("status", "online");
            summary.addProperty("membersCount", in.getAsJsonArray("members").size() + 1);
            summary.addProperty("memberType", isOwner ? "owner" : "member");
            (isOwner ? owned : member).add(summary);
        }
        send(ex, 200, Map.of("owned", owned, "member", member));
    }

    private void instance(HttpExchange ex, Session session, String path, String query) throws Exception {
        String[] parts = path.split("/");
        String id = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
        JsonObject in = null;
        for (JsonElement e : array("instances.json")) {
            if (string(e.getAsJsonObject(), "id").equals(id)) in = e.getAsJsonObject();
        }
        if (in == null || parts.length < 4) {
            error(ex, 404, "not_found", "No such instance");
            return;
        }
        String source = string(in, "source");
        if (parts[3].equals("pack")) {
            if (!source.equals("pack")) {
                error(ex, 404, "no_pack", "No published pack");
                return;
            }
            List<Map<String, Object>> mods = new ArrayList<>();
            List<Map<String, Object>> files = new ArrayList<>();
            for (Path file : files(id)) {
                byte[] bytes = Files.readAllBytes(file);
                String rel = relative(id, file);
                String url = baseUrl() + "/files/" + id + "/" + rel;
                if (rel.startsWith("mods/")) {
                    mods.add(Map.of("path", rel, "url", url, "size", bytes.length, "sha1", hex("SHA-1", bytes),
                            "sha512", hex("SHA-512", bytes), "side", "client"));
                } else {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    files.add(Map.of("path", rel, "url", url, "size", bytes.length, "crc32", crc.getValue(),
                            "sha256", hex("SHA-256", bytes), "side", "client"));
                }
            }
            send(ex, 200, Map.of("version", 2, "mods", mods, "files", files));
        } else if (parts[3].equals("content")) {
            boolean light = query.contains("light=true");
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("manifestRevision", revision(id));
            payload.put("urlsIncluded", !light);
            List<Map<String, Object>> mods = new ArrayList<>();
            if (source.equals("mrpack")) {
                payload.put("modpackUrl", baseUrl() + "/files/" + id + ".mrpack");
                payload.put("modpackType", "mrpack");
            } else {
                for (Path file : files(id)) {
                    byte[] bytes = Files.readAllBytes(file);
                    String rel = relative(id, file);
                    Map<String, Object> mod = new LinkedHashMap<>();
                    mod.put("filename", rel);
                    if (!light) mod.put("url", baseUrl() + "/files/" + id + "/" + rel);
                    mod.put("size", bytes.length);
                    mod.put("hash", hex("SHA-1", bytes));
                    mods.add(mod);
                }
            }
            payload.put("mods", mods);
            send(ex, 200, payload);
        } else {
            error(ex, 404, "not_found", "No such endpoint");
        }
    }

    /** A file of an instance, or a whole instance built into an mrpack. */
    private void file(HttpExchange ex, String rest) throws Exception {
        if (rest.endsWith(".mrpack")) {
            String id = rest.substring(0, rest.length() - ".mrpack".length());
            sendBytes(ex, mrpack(id));
            return;
        }
        Path file = data.resolve("files").resolve(rest).normalize();
        if (!file.startsWith(data.resolve("files")) || !Files.isRegularFile(file)) {
            error(ex, 404, "not_found", "No such file");
            return;
        }
        sendBytes(ex, Files.readAllBytes(file));
    }

    /** mods/ go in the index with download URLs; every other file goes under overrides/. */
    private byte[] mrpack(String id) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Map<String, Object>> indexed = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files(id)) {
                byte[] bytes = Files.readAllBytes(file);
                String rel = relative(id, file);
                if (rel.startsWith("mods/")) {
                    indexed.add(Map.of("path", rel, "hashes", Map.of("sha1", hex("SHA-1", bytes), "sha512", hex("SHA-512", bytes)),
                            "downloads", List.of(baseUrl() + "/files/" + id + "/" + rel), "fileSize", bytes.length));
                } else {
                    zip.putNextEntry(new ZipEntry("overrides/" + rel));
                    zip.write(bytes);
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry("modrinth.index.json"));
            zip.write(GSON.toJson(Map.of("formatVersion", 1, "game", "minecraft", "versionId", revision(id),
                    "name", id, "files", indexed, "dependencies", Map.of("minecraft", "1.20.1"))).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private void presence(HttpExchange ex, Session session, String path, JsonObject body) throws IOException {
        switch (path) {
            case "/presence/start" -> {
                List<String> uuids = new ArrayList<>();
                if (body.has("uuids")) body.getAsJsonArray("uuids").forEach(u -> uuids.add(u.getAsString()));
                String sessionId = UUID.randomUUID().toString();
                presence.put(sessionId, uuids);
                send(ex, 200, Map.of("sessionId", sessionId, "lookupToken", "lookup-" + sessionId, "heartbeatSeconds", 120));
            }
            case "/presence/heartbeat" -> {
                boolean known = presence.containsKey(string(body, "sessionId"));
                if (known) send(ex, 200, Map.of("ok", true));
                else error(ex, 404, "not_found", "No such presence session");
            }
            case "/presence/end" -> {
                presence.remove(string(body, "sessionId"));
                send(ex, 200, Map.of("ok", true));
            }
            default -> error(ex, 404, "not_found", "No such endpoint");
        }
    }

    /** Which of the asked ids belong to a live presence session. */
    private void lookup(HttpExchange ex, JsonObject body) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-Presence-Token");
        if (token == null || !presence.containsKey(token.replaceFirst("^lookup-", ""))) {
            error(ex, 401, "unauthorized", "Unknown presence token");
            return;
        }
        List<String> online = new ArrayList<>();
        presence.values().forEach(online::addAll);
        List<String> found = new ArrayList<>();
        body.getAsJsonArray("uuids").forEach(u -> {
            if (online.stream().anyMatch(o -> o.replace("-", "").equalsIgnoreCase(u.getAsString().replace("-", "")))) {
                found.add(u.getAsString());
            }
        });
        send(ex, 200, Map.of("reality", found));
    }

    private Session session(HttpExchange ex) {
        String token = bearer(ex);
        Session session = token == null ? null : tokens.get(token);
        return session == null || session.expiresAt().isBefore(Instant.now()) ? null : session;
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private List<Path> files(String id) throws IOException {
        Path root = data.resolve("files").resolve(id);
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private String relative(String id, Path file) {
        return data.resolve("files").resolve(id).relativize(file).toString().replace('\\', '/');
    }

    /** Changes whenever a file of the instance changes. */
    private String revision(String id) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        for (Path file : files(id)) {
            digest.update(relative(id, file).getBytes(StandardCharsets.UTF_8));
            digest.update(Files.readAllBytes(file));
        }
        return HexFormat.of().formatHex(digest.digest()).substring(0, 12);
    }

    static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    private JsonArray array(String file) throws IOException {
        return read(data, file);
    }

    static JsonArray read(Path data, String file) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(file))).getAsJsonArray();
    }

    static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    static void error(HttpExchange ex, int status, String error, String message) throws IOException {
        send(ex, status, Map.of("error", error, "message", message));
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
