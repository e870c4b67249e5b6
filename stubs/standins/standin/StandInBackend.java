/*
 * Stands in for the library's backend (the server behind TapkeyEnvironmentConfig's base URI): a small HTTP server on
 * 127.0.0.1 (okhttp3 MockWebServer) serving exactly the endpoints UriFactory builds and the managers call, in the
 * request and answer formats their classes document (UserManagerImpl, KeyManagerImpl, NotificationManagerImpl,
 * UserGrantManagerImpl, PushNotificationManagerImpl, PassThroughManagerImpl, FirmwareManagerImpl), as JSON through
 * GsonUtils. Every answer is worked out from the state: the users, tokens, grants and firmware of StandInSettings,
 * the locks' ids and keys, and what was registered or received since. Other stand-ins add routes with addRoute.
 * Not part of the library.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.ISODateTimeFormatParser;


import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StandInBackend implements Closeable {

    /** Serves one route; path holds the groups of the route's regex. */
    public interface Route {
        MockResponse serve(RecordedRequest request, Matcher path) throws Exception;
    }

    /** Records a lock's pass-through upload as received. */
    public static class PassThroughUpload {
        public final String userId;
        public final String physicalLockId;
        public final List<byte[]> records;

        PassThroughUpload(String userId, String physicalLockId, List<byte[]> records) {
            this.userId = userId;
            this.physicalLockId = physicalLockId;
            this.records = records;
        }
    }

    private static class Mobile {
        final String id;
        final String userId;
        String pushToken;
        /** Notification id to type, oldest first. */
        final Map<String, String> notifications = new LinkedHashMap<>();

        Mobile(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    private static class RouteEntry {
        final String method;
        final Pattern path;
        final Route route;

        RouteEntry(String method, String path, Route route) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.route = route;
        }
    }

    /** An error answer: status and the TkErrorDescriptor sent as body. */
    private static class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final String API = "/api/v1";
    private static final String ID = "([^/]+)";

    private final StandInSettings settings;
    private final MockWebServer server = new MockWebServer();
    private final List<RouteEntry> extraRoutes = new ArrayList<>();
    private final List<RouteEntry> routes = new ArrayList<>();
    private final Map<String, Mobile> mobiles = new LinkedHashMap<>();
    private final Map<String, KeyManagerImpl.RevocationList> revocationLists = new HashMap<>();
    private final Map<String, Long> rclSerialNumbers = new HashMap<>();
    private final Map<String, List<byte[]>> pushPackages = new HashMap<>();
    private final List<PassThroughUpload> passThroughUploads = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private int throttledRequests;
    private int retryAfterSeconds;
    private int nextNotificationId = 1;

    public StandInBackend(StandInSettings settings) {
        this.settings = settings;
        route("GET", API + "/Auth/Auth/UserInfo", (r, m) -> json(userInfo(r)));
        route("POST", API + "/Users/" + ID + "/Mobiles", (r, m) -> json(createMobile(r, m.group(1))));
        route("PUT", API + "/Users/" + ID + "/Mobiles/" + ID, (r, m) -> updateMobile(r, m.group(1), m.group(2)));
        route("GET", API + "/Users/" + ID + "/UserGrants", (r, m) -> json(userGrants(r, m.group(1))));
        route("POST", API + "/Mobiles/" + ID + "/Keys/\\$/Request", (r, m) -> json(requestKeys(r, m.group(1))));
        route("GET", API + "/Mobiles/" + ID + "/Locks/" + ID + "/Rcl", (r, m) -> revocationList(r, m.group(1), m.group(2)));
        route("GET", API + "/Mobiles/" + ID + "/Locks/" + ID + "/PushPackages", (r, m) -> json(pushPackages(r, m.group(1), m.group(2))));
        route("GET", API + "/Mobiles/" + ID + "/Notifications", (r, m) -> json(notifications(r, m.group(1))));
        route("DELETE", API + "/Mobiles/" + ID + "/Notifications/" + ID, (r, m) -> deleteNotification(r, m.group(1), m.group(2)));
        route("POST", API + "/Direct/Ttcp", (r, m) -> passThrough(r));
        route("GET", API + "/Firmwares/" + ID, (r, m) -> json(firmwareInfo(r, m.group(1))));
        route("GET", API + "/Firmwares/" + ID + "/package", (r, m) -> json(firmwareContent(r, m.group(1))));
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    /** Starts listening on 127.0.0.1 at a free port. */
    public StandInBackend start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    /** The base URI to set as TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, e.g. "http://127.0.0.1:40123". */
    public String getBaseUri() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    public StandInSettings getSettings() {
        return settings;
    }

    /**
     * Adds a route consulted before the backend's own: method null for any, pathRegex matched against the whole
     * decoded path (e.g. "/api/v1/Direct/LockSync/Synchronize"). A WebSocket route answers
     * {@code new MockResponse().withWebSocketUpgrade(listener)}.
     */
    public synchronized void addRoute(String method, String pathRegex, Route route) {
        extraRoutes.add(new RouteEntry(method, pathRegex, route));
    }

    /** The user whose valid access token the request carries as bearer token, or null. */
    public synchronized String authenticate(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring("Bearer ".length());
        Date now = new Date();
        for (StandInSettings.User user : settings.users) {
            for (StandInSettings.User.Token t : user.tokens) {
                if (token.equals(t.token) && (t.expires == null || now.before(ISODateTimeFormatParser.toDate(t.expires)))) {
                    return user.id;
                }
            }
        }
        return null;
    }

    /** An error answer with a TkErrorDescriptor body, as the backend sends errors. */
    public static MockResponse error(int status, String code, String message) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GsonUtils.toJson(new TkErrorDescriptor(code, message, null)));
    }

    // ---- state changes for tests and other stand-ins ----

    /** Withdraws the grant and notifies its user. */
    public synchronized void withdrawGrant(String grantId) {
        for (StandInSettings.Grant grant : new ArrayList<>(settings.grants)) {
            if (grant.id.equals(grantId)) {
                settings.grants.remove(grant);
                notifyKeyChanged(grant.userId);
            }
        }
    }

    /** Adds a KeyChanged notification for each mobile of the user. */
    public synchronized void notifyKeyChanged(String userId) {
        for (Mobile mobile : mobiles.values()) {
            if (mobile.userId.equals(userId)) {
                mobile.notifications.put("n" + nextNotificationId++, NotificationManagerImpl.TYPE_KEY_CHANGED);
            }
        }
    }

    /** Publishes a new revocation list (a serialized TLCP record) for the lock, with the next serial number. */
    public synchronized void publishRevocationList(String physicalLockId, byte[] record) {
        long serial = rclSerialNumbers.merge(physicalLockId, 1L, Long::sum);
        revocationLists.put(physicalLockId, new KeyManagerImpl.RevocationList(record, serial));
    }

    /** Queues a record (serialized TLCP record) to be pushed to the lock. */
    public synchronized void addPushPackage(String physicalLockId, byte[] record) {
        pushPackages.computeIfAbsent(physicalLockId, k -> new ArrayList<>()).add(record);
    }

    /** Answers the next count requests with 429 and Retry-After: retryAfterSeconds. */
    public synchronized void throttle(int count, int retryAfterSeconds) {
        this.throttledRequests = count;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    // ---- what was received ----

    public synchronized List<PassThroughUpload> getPassThroughUploads() {
        return new ArrayList<>(passThroughUploads);
    }

    public synchronized List<String> getMobileIds(String userId) {
        List<String> ids = new ArrayList<>();
        for (Mobile mobile : mobiles.values()) {
            if (mobile.userId.equals(userId)) {
                ids.add(mobile.id);
            }
        }
        return ids;
    }

    public synchronized String getPushToken(String mobileId) {
        Mobile mobile = mobiles.get(mobileId);
        return mobile == null ? null : mobile.pushToken;
    }

    public synchronized int getNotificationCount(String mobileId) {
        Mobile mobile = mobiles.get(mobileId);
        return mobile == null ? 0 : mobile.notifications.size();
    }

    /** Each request served, as "METHOD /decoded/path status". */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    // ---- dispatching ----

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = "/" + String.join("/", url.pathSegments());
        MockResponse response = null;
        List<RouteEntry> candidates;
        synchronized (this) {
            candidates = new ArrayList<>(extraRoutes);
        }
        try {
            response = serve(candidates, request, path);
            if (response == null) {
                synchronized (this) {
                    if (throttledRequests > 0) {
                        throttledRequests--;
                        response = error(429, "TooManyRequests", "Rate limit exceeded.")
                                .setHeader("Retry-After", Integer.toString(retryAfterSeconds));
                    } else {
                        response = serve(routes, request, path);
                    }
                }
            }
            if (response == null) {
                response = error(404, "NotFound", "No endpoint " + request.getMethod() + " " + path + ".");
            }
        } catch (Refusal e) {
            response = error(e.status, e.code, e.getMessage());
        } catch (Exception e) {
            response = error(400, "BadRequest", String.valueOf(e));
        }
        synchronized (this) {
            requestLog.add(request.getMethod() + " " + path + " " + response.getStatus().split(" ")[1]);
        }
        // As an HTTP server does: the phone learns the server's time from it (ServerClockImpl).
        return response.setHeader("Date", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .format(ZonedDateTime.now(ZoneOffset.UTC)));
    }

    private static MockResponse serve(List<RouteEntry> entries, RecordedRequest request, String path) throws Exception {
        for (RouteEntry entry : entries) {
            Matcher matcher = entry.path.matcher(path);
            if (matcher.matches() && (entry.method == null || entry.method.equals(request.getMethod()))) {
                return entry.route.serve(request, matcher);
            }
        }
        return null;
    }

    private void route(String method, String path, Route route) {
        routes.add(new RouteEntry(method, path, route));
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body instanceof JsonElement ? body.toString() : GsonUtils.toJson(body));
    }

    private static MockResponse noContent() {
        return new MockResponse().setResponseCode(204);
    }

    // ---- endpoints ----

    private String requireUser(RecordedRequest request) {
        String userId = authenticate(request);
        if (userId == null) {
            throw new Refusal(401, "Unauthorized", "Missing, unknown or expired access token.");
        }
        return userId;
    }

    private StandInSettings.User user(String userId) {
        for (StandInSettings.User user : settings.users) {
            if (user.id.equals(userId)) {
                return user;
            }
        }
        throw new Refusal(404, "UserNotFound", "No user " + userId + ".");
    }

    private void requireSameUser(RecordedRequest request, String userId) {
        if (!requireUser(request).equals(userId)) {
            throw new Refusal(403, "Forbidden", "The token is not user " + userId + "'s.");
        }
    }

    private Mobile mobileOf(RecordedRequest request, String mobileId) {
        String userId = requireUser(request);
        Mobile mobile = mobiles.get(mobileId);
        if (mobile == null) {
            throw new Refusal(404, "MobileNotFound", "No mobile " + mobileId + ".");
        }
        if (!mobile.userId.equals(userId)) {
            throw new Refusal(403, "Forbidden", "Mobile " + mobileId + " is not user " + userId + "'s.");
        }
        return mobile;
    }

    private InternalUser userInfo(RecordedRequest request) {
        StandInSettings.User user = user(requireUser(request));
        return new InternalUser(user.id, null, user.identifier);
    }

    private String createMobile(RecordedRequest request, String userId) {
        requireSameUser(request, userId);
        JsonObject clientInfo = GsonUtils.getInstance().fromJson(request.getBody().readUtf8(), JsonObject.class);
        if (clientInfo == null || !clientInfo.has("platform")) {
            throw new Refusal(400, "BadRequest", "No client info.");
        }
        Mobile mobile = new Mobile(UUID.randomUUID().toString(), userId);
        mobiles.put(mobile.id, mobile);
        return mobile.id;
    }

    private MockResponse updateMobile(RecordedRequest request, String userId, String mobileId) {
        requireSameUser(request, userId);
        Mobile mobile = mobileOf(request, mobileId);
        JsonObject update = GsonUtils.getInstance().fromJson(request.getBody().readUtf8(), JsonObject.class);
        mobile.pushToken = update.has("pushToken") ? update.get("pushToken").getAsString() : null;
        return noContent();
    }

    private List<GrantDto> userGrants(RecordedRequest request, String userId) {
        requireSameUser(request, userId);
        List<GrantDto> grants = new ArrayList<>();
        for (StandInSettings.Grant grant : settings.grants) {
            if (grant.userId.equals(userId)) {
                grants.add(grantDto(grant));
            }
        }
        return grants;
    }

    private static GrantDto grantDto(StandInSettings.Grant grant) {
        JsonObject boundLock = new JsonObject();
        boundLock.addProperty("boundLockId", grant.boundLockId);
        boundLock.addProperty("physicalLockId", grant.physicalLockId);
        boundLock.addProperty("title", grant.lockTitle);
        JsonObject owner = new JsonObject();
        owner.addProperty("id", grant.ownerId);
        owner.addProperty("name", grant.ownerName);
        JsonObject json = new JsonObject();
        json.addProperty("id", grant.id);
        json.addProperty("validFrom", grant.validFrom);
        json.addProperty("validBefore", grant.validBefore);
        json.add("boundLock", boundLock);
        json.add("owner", owner);
        return GsonUtils.getInstance().fromJson(json, GrantDto.class);
    }

    /** The mobile's keys: one per grant of its user that has not ended, on a lock the settings hold. */
    private List<CryptArtifacts> requestKeys(RecordedRequest request, String mobileId) {
        Mobile mobile = mobileOf(request, mobileId);
        KeyManagerImpl.KeyRequest keyRequest = GsonUtils.fromJson(request.getBody().readUtf8(), KeyManagerImpl.KeyRequest.class);
        String lockId = keyRequest == null ? null : keyRequest.getPhysicalLockId();
        Date now = new Date();
        List<CryptArtifacts> keys = new ArrayList<>();
        for (StandInSettings.Grant grant : settings.grants) {
            if (!grant.userId.equals(mobile.userId) || (lockId != null && !lockId.equals(grant.physicalLockId))
                    || (grant.validBefore != null && !now.before(ISODateTimeFormatParser.toDate(grant.validBefore)))) {
                continue;
            }
            StandInSettings.Lock lock = lock(grant.physicalLockId);
            if (lock == null || lock.key == null) {
                continue;
            }
            JsonObject key = new JsonObject();
            key.addProperty("keyRef", lock.keyRef);
            key.addProperty("key", lock.key);
            key.addProperty("cipherAlgorithm", "Aes");
            key.addProperty("hashAlgorithm", "HmacSha256");
            Gson gson = GsonUtils.getInstance();
            JsonObject json = new JsonObject();
            json.addProperty("id", "key-" + grant.id);
            json.addProperty("lockId", grant.physicalLockId);
            json.addProperty("grantId", grant.id);
            json.add("grant", gson.toJsonTree(grantDto(grant)));
            json.add("key", key);
            KeyManagerImpl.RevocationList rcl = revocationLists.get(grant.physicalLockId);
            if (rcl != null) {
                JsonObject rclJson = gson.toJsonTree(rcl).getAsJsonObject();
                json.add("revocationList", rclJson.get("revocationList"));
                json.add("rclSerialNumber", rclJson.get("rclSerialNumber"));
            }
            json.addProperty("validFrom", grant.validFrom);
            json.addProperty("validBefore", grant.validBefore);
            keys.add(gson.fromJson(json, CryptArtifacts.class));
        }
        return keys;
    }

    /** The lock of the settings with this physical lock id, or null. */
    private StandInSettings.Lock lock(String physicalLockId) {
        for (StandInSettings.Lock lock : settings.locks) {
            if (physicalLockId.equals(lock.physicalLockId)) {
                return lock;
            }
        }
        return null;
    }

    private MockResponse revocationList(RecordedRequest request, String mobileId, String lockIdUrl) {
        mobileOf(request, mobileId);
        KeyManagerImpl.RevocationList rcl = revocationLists.get(lockIdFromUrl(lockIdUrl));
        String lastRcl = request.getRequestUrl().queryParameter("lastRcl");
        if (rcl == null || (lastRcl != null && rclSerialNumbers.get(lockIdFromUrl(lockIdUrl)) <= Long.parseLong(lastRcl))) {
            return noContent();
        }
        return json(rcl);
    }

    private List<PushPackage> pushPackages(RecordedRequest request, String mobileId, String lockIdUrl) {
        Mobile mobile = mobileOf(request, mobileId);
        String lockId = lockIdFromUrl(lockIdUrl);
        List<PushPackage> result = new ArrayList<>();
        for (StandInSettings.Grant grant : settings.grants) {
            if (grant.userId.equals(mobile.userId) && lockId.equals(grant.physicalLockId)) {
                for (byte[] record : pushPackages.getOrDefault(lockId, new ArrayList<>())) {
                    JsonObject json = new JsonObject();
                    json.addProperty("record", Base64.encodeToString(record));
                    result.add(GsonUtils.getInstance().fromJson(json, PushPackage.class));
                }
                break;
            }
        }
        return result;
    }

    private List<NotificationManagerImpl.Notification> notifications(RecordedRequest request, String mobileId) {
        List<NotificationManagerImpl.Notification> result = new ArrayList<>();
        for (Map.Entry<String, String> n : mobileOf(request, mobileId).notifications.entrySet()) {
            result.add(new NotificationManagerImpl.Notification(n.getKey(), n.getValue()));
        }
        return result;
    }

    private MockResponse deleteNotification(RecordedRequest request, String mobileId, String notificationId) {
        if (mobileOf(request, mobileId).notifications.remove(notificationId) == null) {
            throw new Refusal(404, "NotificationNotFound", "No notification " + notificationId + ".");
        }
        return noContent();
    }

    private MockResponse passThrough(RecordedRequest request) {
        String userId = requireUser(request);
        JsonObject body = GsonUtils.getInstance().fromJson(request.getBody().readUtf8(), JsonObject.class);
        byte[][] records = GsonUtils.getInstance().fromJson(body.get("records"), byte[][].class);
        passThroughUploads.add(new PassThroughUpload(userId, body.get("physicalLockId").getAsString(),
                java.util.Arrays.asList(records)));
        return noContent();
    }

    private StandInSettings.Firmware firmware(RecordedRequest request, String firmwareId) {
        requireUser(request);
        for (StandInSettings.Firmware firmware : settings.firmwares) {
            if (firmware.id.equals(firmwareId)) {
                return firmware;
            }
        }
        throw new Refusal(404, "FirmwareNotFound", "No firmware " + firmwareId + ".");
    }

    private FirmwarePackage.FirmwareInfo firmwareInfo(RecordedRequest request, String firmwareId) {
        StandInSettings.Firmware firmware = firmware(request, firmwareId);
        FirmwarePackage.FirmwareInfo info = new FirmwarePackage.FirmwareInfo();
        info.setManufacturerId(firmware.manufacturerId);
        info.setFwType(firmware.fwType);
        info.setVersionCode(firmware.versionCode);
        info.setVersionName(firmware.versionName);
        info.setCompatibleFromVersion(firmware.compatibleFromVersion);
        return info;
    }

    private FirmwarePackage.FirmwareContent firmwareContent(RecordedRequest request, String firmwareId) {
        StandInSettings.Firmware firmware = firmware(request, firmwareId);
        if (request.getRequestUrl().queryParameter("tlcpLockId") == null) {
            throw new Refusal(400, "BadRequest", "No tlcpLockId.");
        }
        FirmwarePackage.FirmwareContent content = new FirmwarePackage().new FirmwareContent();
        content.setFirmwareInfoId(firmware.id);
        content.setChunkSize(firmware.chunkSize);
        content.setFileDescriptor(Base64.decode(firmware.fileDescriptor));
        content.setFirmwareData(Base64.decode(firmware.data));
        return content;
    }

    /** A lock id from a path segment (URL-safe Base64) as standard Base64. */
    private static String lockIdFromUrl(String segment) {
        return Base64.encodeToString(java.util.Base64.getUrlDecoder().decode(segment));
    }
}
