package com.wellelio.nutapp.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's own server, which cannot be had. It is no part of the app (test sources
 * only): a small working replacement that runs beside the app, on the JDK's HttpServer, bound to
 * this machine's loopback address. It keeps everything in memory and answers every endpoint of
 * the app's API interfaces (rxApi: NutApi, UploadFileApi, AccountApi, AuthLoginApi, GroupMemberApi,
 * SyncServiceApi) with the JSON keys the app parses ("ret" 0 = success), the object PUT of the OSS
 * SDK (the security-token answer names this server as endPoint and bucketAccessDomain), and GETs of
 * stored files (uploaded pictures, firmware). What a run stores is what it reads back; only users,
 * products, files, shares and group joins are seeded, by the public methods below.
 * Start: {@code main(port [token])}; the app finds it through the system property nutapp.server.url.
 */
public class AppServerStandIn {
    private static final Pattern NUT_PATH = Pattern.compile("/api/(v\\d+)/nuts/(bind|update)");
    private static final Pattern MEMBERS_PATH = Pattern.compile("/api/v2/groups/([^/]+)/members");
    private static final Pattern FILE_PATH = Pattern.compile("/api/v2/files/([^/]+)/([^/]+)");
    /** Answer of a request that changed nothing (deleting an unknown tag): HTTP 304. */
    private static final JsonObject NOT_MODIFIED = new JsonObject();
    private static final String BUCKET = "nut-app-files";

    private final HttpServer server;
    private final String address;

    private final Map<String, JsonObject> usersByToken = new HashMap<>();
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<Integer, Integer> productVersions = new HashMap<>();
    private int productVersion;
    /** By the tag's server uuid. */
    private final Map<String, StoredNut> nuts = new LinkedHashMap<>();
    private final List<JsonObject> foundRecords = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** Member device and locations by user uuid. */
    private final Map<String, JsonObject> memberDevices = new HashMap<>();
    private final Map<String, List<JsonObject>> memberLocations = new HashMap<>();
    private final Set<String> securityTokens = new HashSet<>();
    /** Stored files (OSS objects, uploads, firmware) by path without the leading '/'. */
    private final Map<String, byte[]> files = new HashMap<>();

    private static class StoredNut {
        String owner;
        JsonObject nut;
        final List<String> sharedWith = new ArrayList<>();
    }

    private static class Group {
        String groupCode;
        String name;
        String description;
        /** Member uuid to its type: "0" creator, "1" member. */
        final Map<String, String> members = new LinkedHashMap<>();
    }

    /** Port 0 takes a free one. */
    public AppServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        address = "http://localhost:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        AppServerStandIn standIn = new AppServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            standIn.addUser(args[1], UUID.randomUUID().toString(), "user");
        }
        standIn.start();
        System.out.println("App server stand-in at " + standIn.getUrl() + " (-Dnutapp.server.url=" + standIn.getUrl() + ")");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL for nutapp.server.url, with a trailing '/'. */
    public String getUrl() {
        return address + "/";
    }

    // ---- seeds ----

    public synchronized void addUser(String token, String uuid, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("uuid", uuid);
        user.addProperty("name", name);
        user.addProperty("unreadMessageCount", 0);
        usersByToken.put(token, user);
    }

    /** Adds or replaces a product (JSON with "productId"); the product list version goes up. */
    public synchronized void putProduct(String productJson) {
        JsonObject product = JsonParser.parseString(productJson).getAsJsonObject();
        int productId = product.get("productId").getAsInt();
        products.put(productId, product);
        productVersions.put(productId, ++productVersion);
    }

    /** Stores a file (e.g. "firmware/tag-12.bin") and gives its download URL. */
    public synchronized String putFile(String path, byte[] data) {
        files.put(path, data);
        return address + "/" + path;
    }

    /** The user of receiverToken accepted the share of the tag nutUuid. */
    public synchronized void shareNut(String nutUuid, String receiverToken) {
        nuts.get(nutUuid).sharedWith.add(usersByToken.get(receiverToken).get("uuid").getAsString());
    }

    /** The user of token joined the group. */
    public synchronized void joinGroup(String groupCode, String token) {
        groups.get(groupCode).members.put(usersByToken.get(token).get("uuid").getAsString(), "1");
    }

    // ---- requests ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!path.startsWith("/api/")) {
                handleFile(exchange, method, path.substring(1), body);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject user = authorization == null ? null : usersByToken.get(authorization.replaceFirst("^Basic ", ""));
            if (user == null) {
                sendJson(exchange, 401, result(401, "token expired"));
                return;
            }
            JsonObject answer = route(method, path, query(exchange), body, user);
            if (answer == NOT_MODIFIED) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                sendJson(exchange, answer == null ? 404 : 200, answer == null ? result(404, "no such endpoint") : answer);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, result(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JsonObject route(String method, String path, Map<String, String> query, byte[] body, JsonObject user) {
        String uuid = user.get("uuid").getAsString();
        String key = method + " " + path;
        switch (key) {
            case "GET /api/v2/user":
                return result("user", user);
            case "PUT /api/v2/user":
                for (Map.Entry<String, JsonElement> entry : json(body).getAsJsonObject().entrySet()) {
                    user.add(entry.getKey(), entry.getValue());
                }
                return result("user", user);
            case "POST /api/v2/products/list":
                return products(json(body).getAsJsonObject());
            case "GET /api/v2/nuts":
                return nuts(uuid);
            case "POST /api/v2/nuts/delete":
                return deleteNut(uuid, json(body).getAsJsonObject().get("tagId").getAsString());
            case "POST /api/v2/found":
                json(body).getAsJsonArray().forEach(record -> foundRecords.add(record.getAsJsonObject()));
                return result(0, "ok");
            case "POST /api/v2/found/list":
                return foundList(json(body).getAsJsonObject());
            case "POST /api/v2/shares/list":
                return sharedUsers(json(body).getAsJsonObject().get("articleUUID").getAsString());
            case "GET /api/v2/oss/token":
                return securityToken();
            case "POST /api/v2/groups":
                return createGroup(uuid, json(body).getAsJsonObject());
            case "GET /api/v2/groups":
                return groupList(uuid);
            case "POST /api/v2/members/device":
                memberDevices.put(uuid, json(body).getAsJsonObject().getAsJsonObject("deviceStatus"));
                return result(0, "ok");
            case "POST /api/v2/members/locations":
                json(body).getAsJsonArray().forEach(location -> addMemberLocation(uuid, location.getAsJsonObject()));
                return result(0, "ok");
            case "GET /api/v2/members/locations":
                return memberLocationPage(query);
            case "POST /api/v2/sync/messages":
                json(body).getAsJsonArray().forEach(message -> syncMessage(uuid, message.getAsJsonObject()));
                return result(0, "ok");
            default:
                break;
        }
        Matcher matcher = NUT_PATH.matcher(path);
        if ("POST".equals(method) && matcher.matches()) {
            return bindNut(uuid, matcher.group(2), json(body).getAsJsonObject());
        }
        matcher = MEMBERS_PATH.matcher(path);
        if ("GET".equals(method) && matcher.matches()) {
            return memberList(uuid, matcher.group(1));
        }
        matcher = FILE_PATH.matcher(path);
        if ("POST".equals(method) && matcher.matches()) {
            return uploadFile(matcher.group(1), matcher.group(2), body);
        }
        return null;
    }

    private JsonObject products(JsonObject request) {
        int lastVersion = request.has("lastVersion") ? request.get("lastVersion").getAsInt() : 0;
        JsonArray items = new JsonArray();
        products.forEach((id, product) -> {
            if (productVersions.get(id) > lastVersion) {
                items.add(product);
            }
        });
        JsonObject data = new JsonObject();
        data.add("items", items);
        JsonObject answer = result("data", data);
        answer.addProperty("lastVersion", productVersion);
        return answer;
    }

    private JsonObject nutView(StoredNut stored) {
        JsonObject nut = stored.nut.deepCopy();
        JsonArray sharedUsers = new JsonArray();
        for (String receiver : stored.sharedWith) {
            sharedUsers.add(shareUserInfo(receiver));
        }
        nut.add("sharedUsers", sharedUsers);
        return nut;
    }

    private JsonObject nuts(String uuid) {
        JsonArray own = new JsonArray();
        JsonArray sub = new JsonArray();
        for (StoredNut stored : nuts.values()) {
            if (stored.owner.equals(uuid)) {
                own.add(nutView(stored));
            } else if (stored.sharedWith.contains(uuid)) {
                sub.add(nutView(stored));
            }
        }
        JsonObject answer = result("nutsOwn", own);
        answer.add("nutsSub", sub);
        return answer;
    }

    private StoredNut ownNut(String uuid, String tagId) {
        for (StoredNut stored : nuts.values()) {
            if (stored.owner.equals(uuid) && tagId != null && tagId.equals(string(stored.nut, "tagId"))) {
                return stored;
            }
        }
        return null;
    }

    /** "bind" adds the tag (or binds it again); "update" changes a tag the user has. */
    private JsonObject bindNut(String uuid, String action, JsonObject request) {
        StoredNut stored = ownNut(uuid, string(request, "tagId"));
        if (stored == null) {
            if (!"bind".equals(action)) {
                return result(404, "nut not found");
            }
            stored = new StoredNut();
            stored.owner = uuid;
            stored.nut = new JsonObject();
            stored.nut.addProperty("uuid", UUID.randomUUID().toString());
            nuts.put(stored.nut.get("uuid").getAsString(), stored);
        }
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            if (!"uuid".equals(entry.getKey())) {
                stored.nut.add(entry.getKey(), entry.getValue());
            }
        }
        return result("nut", nutView(stored));
    }

    private JsonObject deleteNut(String uuid, String tagId) {
        StoredNut stored = ownNut(uuid, tagId);
        if (stored == null) {
            return NOT_MODIFIED;
        }
        nuts.remove(stored.nut.get("uuid").getAsString());
        return result(0, "ok");
    }

    private JsonObject shareUserInfo(String userUuid) {
        JsonObject info = new JsonObject();
        for (JsonObject user : usersByToken.values()) {
            if (userUuid.equals(string(user, "uuid"))) {
                info.addProperty("name", string(user, "name"));
                info.addProperty("avatarUrl", string(user, "avatarUrl"));
            }
        }
        return info;
    }

    private JsonObject sharedUsers(String nutUuid) {
        JsonArray records = new JsonArray();
        StoredNut stored = nuts.get(nutUuid);
        if (stored != null) {
            stored.sharedWith.forEach(receiver -> records.add(shareUserInfo(receiver)));
        }
        return result("shareRecords", records);
    }

    private JsonObject foundList(JsonObject request) {
        String deviceId = string(request, "deviceId");
        JsonArray payload = new JsonArray();
        foundRecords.stream()
                .filter(record -> deviceId != null && deviceId.equals(string(record, "deviceId")))
                .sorted(Comparator.comparingLong((JsonObject record) -> record.get("createTime").getAsLong()).reversed())
                .limit(request.get("size").getAsInt())
                .forEach(payload::add);
        JsonObject data = new JsonObject();
        data.add("payload", payload);
        return result("data", data);
    }

    /** Temporary object-storage credentials; the OSS SDK then PUTs to this server (see handleFile). */
    private JsonObject securityToken() {
        String token = UUID.randomUUID().toString();
        securityTokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("accessKeyId", "STS." + UUID.randomUUID());
        data.addProperty("accessKeySecret", UUID.randomUUID().toString());
        data.addProperty("token", token);
        data.addProperty("expireTime", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        data.addProperty("bucket", BUCKET);
        data.addProperty("endPoint", address);
        // With a host like localhost the SDK puts the bucket into the path: <endPoint>/<bucket>/<key>.
        data.addProperty("bucketAccessDomain", address + "/" + BUCKET);
        return result("data", data);
    }

    /** A multipart upload through the server: stored like an OSS object of the user. */
    private JsonObject uploadFile(String userId, String fileType, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int start = text.indexOf("\r\n\r\n") + 4;
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
        if (!name.find()) {
            return result(400, "no file");
        }
        byte[] content = Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary, start));
        String url = putFile(String.format("%s/nut-app/%s/%s/%s", BUCKET, userId, fileType, name.group(1)), content);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        return result("data", data);
    }

    private JsonObject groupView(Group group) {
        JsonObject view = new JsonObject();
        view.addProperty("groupCode", group.groupCode);
        view.addProperty("name", group.name);
        view.addProperty("description", group.description);
        return view;
    }

    private JsonObject createGroup(String uuid, JsonObject request) {
        Group group = new Group();
        group.groupCode = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        group.name = string(request, "groupName");
        group.description = string(request, "description");
        group.members.put(uuid, "0");
        groups.put(group.groupCode, group);
        return groupList(uuid);
    }

    /** The user's groups, or "" when the user is in none. */
    private JsonObject groupList(String uuid) {
        JsonArray list = new JsonArray();
        groups.values().stream().filter(group -> group.members.containsKey(uuid)).forEach(group -> list.add(groupView(group)));
        if (list.isEmpty()) {
            JsonObject answer = result(0, "ok");
            answer.addProperty("data", "");
            return answer;
        }
        return result("data", list);
    }

    private JsonObject memberList(String uuid, String groupCode) {
        Group group = groups.get(groupCode);
        if (group == null || !group.members.containsKey(uuid)) {
            return result(403, "not a member");
        }
        JsonArray list = new JsonArray();
        group.members.forEach((memberUuid, type) -> {
            JsonObject member = shareUserInfo(memberUuid);
            member.addProperty("memberCode", groupCode + "-" + memberUuid);
            member.addProperty("userCode", memberUuid);
            member.addProperty("type", type);
            if (memberDevices.containsKey(memberUuid)) {
                member.add("deviceStatus", memberDevices.get(memberUuid));
            }
            List<JsonObject> locations = memberLocations.get(memberUuid);
            if (locations != null && !locations.isEmpty()) {
                member.add("deviceLocation", locations.get(0));
            }
            list.add(member);
        });
        return result("data", list);
    }

    /** Newest first; the location keeps what the phone sent and names its user. */
    private void addMemberLocation(String uuid, JsonObject location) {
        location.addProperty("userCode", uuid);
        memberLocations.computeIfAbsent(uuid, key -> new ArrayList<>()).add(0, location);
    }

    /** Page (from 1) of size locations of the member userCode on deviceCode, newest first. */
    private JsonObject memberLocationPage(Map<String, String> query) {
        String deviceCode = query.get("deviceCode");
        int size = Integer.parseInt(query.getOrDefault("size", "1"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray records = new JsonArray();
        memberLocations.getOrDefault(query.get("userCode"), new ArrayList<>()).stream()
                .filter(location -> deviceCode == null || deviceCode.equals(string(location, "deviceCode")))
                .skip((long) (page - 1) * size).limit(size)
                .forEach(records::add);
        JsonObject data = new JsonObject();
        data.add("records", records);
        return result("data", data);
    }

    /**
     * "found": others' tags seen at the position become found records; "member": the phone's own
     * location; "connect": the position of the user's connected tags.
     */
    private void syncMessage(String uuid, JsonObject message) {
        String type = string(message, "type");
        if ("member".equals(type)) {
            JsonObject location = new JsonObject();
            location.add("deviceCode", message.get("deviceCode"));
            location.add("latitude", message.get("latitude"));
            location.add("longitude", message.get("longitude"));
            location.add("accuracy", message.get("horizontalAccuracy"));
            location.add("createTime", message.get("createTime"));
            addMemberLocation(uuid, location);
            return;
        }
        String ids = string(message, "deviceIds");
        for (String deviceId : ids == null ? new String[0] : ids.split(",")) {
            if ("found".equals(type)) {
                JsonObject record = new JsonObject();
                record.addProperty("deviceId", deviceId);
                record.addProperty("type", 0);
                for (String key : new String[]{"createTime", "latitude", "longitude", "horizontalAccuracy", "altitude", "verticalAccuracy"}) {
                    record.add(key, message.get(key));
                }
                foundRecords.add(record);
            } else if ("connect".equals(type)) {
                for (StoredNut stored : nuts.values()) {
                    if (stored.owner.equals(uuid) && deviceId.equals(string(stored.nut, "bleDeviceId"))) {
                        JsonObject positionRecord = new JsonObject();
                        positionRecord.add("createTime", message.get("createTime"));
                        positionRecord.add("latitude", message.get("latitude"));
                        positionRecord.add("longitude", message.get("longitude"));
                        stored.nut.add("positionRecord", positionRecord);
                    }
                }
            }
        }
    }

    /** OSS objects and other files: PUT needs a security token this server gave out. */
    private void handleFile(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if ("PUT".equals(method)) {
            // Only the x-oss-security-token header is checked. The request signature in
            // Authorization, the access key and the bucket name are not checked, and a token stays
            // good after its expireTime. OSS, by contrast, verifies the signature made with the
            // access key secret, refuses an expired STS token and answers NoSuchBucket for an
            // unknown bucket.
            if (!securityTokens.contains(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
                send(exchange, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
                        + "<Message>The security token you provided is invalid.</Message></Error>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The body is stored as sent, and any Content-MD5 header is not compared with it. OSS
            // rejects such a mismatch with InvalidDigest.
            files.put(path, body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
            exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
            send(exchange, 200, "text/plain", new byte[0]);
        } else if ("GET".equals(method) && files.containsKey(path)) {
            // Every stored file comes back as application/octet-stream. OSS instead returns the
            // Content-Type that was given when the object was uploaded.
            send(exchange, 200, "application/octet-stream", files.get(path));
        } else {
            // A missing file gets a plain-text 404 here, where OSS answers with an XML error whose
            // code is NoSuchKey. Other methods such as DELETE or HEAD also end here with 404,
            // while OSS serves them on an object.
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- helpers ----

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject result(int ret, String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("ret", ret);
        result.addProperty("msg", msg);
        return result;
    }

    private static JsonObject result(String key, JsonElement value) {
        JsonObject result = result(0, "ok");
        result.add(key, value);
        return result;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
