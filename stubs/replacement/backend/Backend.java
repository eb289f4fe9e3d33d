// Replacement of the app's backend for local runs and tests: accounts, profiles, finds, winks, rooms, media, calls and premium records, kept in memory.
package replacement.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Backend {

    static final long DAY = 24L * 3600 * 1000;
    /** Users a free account may open on the map: the nearest page of browse. */
    static final int NEAR_COUNT = 50;
    /** Wink-game swipes (wink, favourite, not interested) a free account gets a day; then sub065. */
    static final int FREE_GAME_ACTIONS = 25;
    /** Plan lengths in days by sub_type (1 day, 3 days, week, month, 6 months, year). */
    static final int[] PLAN_DAYS = {0, 1, 3, 7, 30, 182, 365};

    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Req {
        final String method, path, sid;
        final Map<String, String> p;
        final Map<String, BackendServer.Part> files;
        final long now;
        String newSid;

        Req(String method, String path, Map<String, String> p, Map<String, BackendServer.Part> files, String sid, long now) {
            this.method = method;
            this.path = path;
            this.p = p;
            this.files = files;
            this.sid = sid;
            this.now = now;
        }
    }

    static final class Session {
        String userId;
        String phone;
    }

    static final class User {
        final String id;
        final JsonObject p = new JsonObject();
        final List<JsonObject> library = new ArrayList<>();
        final Map<String, Long> winked = new HashMap<>();
        final Set<String> favs = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(), notInterested = new HashSet<>();
        final Map<String, String> notes = new HashMap<>();
        final JsonArray pmData = new JsonArray();
        String did;
        long expires;
        int sdQuota, gameActions;
        long gameDay;

        User(String id) {
            this.id = id;
        }
    }

    static final class Room {
        final String id;
        final Set<String> uids;
        final Map<String, Long> deletedAt = new HashMap<>(), lrt = new HashMap<>();
        final Set<Long> media = new HashSet<>();

        Room(String id, Set<String> uids) {
            this.id = id;
            this.uids = uids;
        }
    }

    static final class Call {
        String sid, room, type, from, to, state = "ringing";
        final Map<String, String> tokens = new HashMap<>();
        long started, accepted, active;
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    private final JsonObject pk = new JsonObject();
    private final String apiKey;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> claimCodes = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Set<String> purchases = new HashSet<>();
    private final Map<String, List<BackendServer.Push>> pushes = new HashMap<>();

    Backend(BackendServer server) {
        this.server = server;
        pk.addProperty("pub", "pub-c-" + hex(16));
        pk.addProperty("sub", "sub-c-" + hex(16));
        apiKey = String.valueOf(10000000 + random.nextInt(90000000));
    }

    // ---- test hooks (called through BackendServer) ----

    synchronized String lastCode(String phone) {
        return codes.get(phone(phone));
    }

    synchronized void seedClaimCode(String code, String profileIdOrPhone) {
        claimCodes.put(code.trim(), profileIdOrPhone);
    }

    synchronized String seedProfile(String name, String phone, double lat, double lng) {
        User u = newUser(name, phone == null ? null : phone(phone), System.currentTimeMillis());
        setPos(u, lat, lng);
        return u.id;
    }

    synchronized String sessionFor(String profileId) {
        if (!users.containsKey(profileId)) {
            throw new IllegalArgumentException("no profile " + profileId);
        }
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            if (profileId.equals(e.getValue().userId)) {
                return e.getKey();
            }
        }
        Session s = new Session();
        s.userId = profileId;
        String sid = hex(32);
        sessions.put(sid, s);
        return sid;
    }

    synchronized List<BackendServer.Push> takePushes(String profileId) {
        List<BackendServer.Push> l = pushes.remove(profileId);
        return l == null ? new ArrayList<>() : l;
    }

    // ---- requests ----

    synchronized JsonElement handle(Req r) {
        Session s = r.sid == null ? null : sessions.get(r.sid);
        User me = s == null || s.userId == null ? null : users.get(s.userId);
        if (me != null) {
            me.p.addProperty("lastSeen", r.now);
        }
        String path = r.path;
        String[] a;
        switch (path) {
            // Reachable without an account.
            case "/me/phone/add": {
                String phone = phone(need(r, "phone"));
                User owner = byPhone(phone);
                if (owner != null && owner != me) {
                    throw new ApiError(400, "ph002", "This number already has an account. Sign in with \"I have an account\".");
                }
                session(r, s);
                return str(sendCode(phone));
            }
            case "/me/phone/verify": {
                String phone = phone(need(r, "phone"));
                checkCode(phone, r.p.get("vc"));
                s = session(r, s);
                s.phone = phone;
                if (me != null) {
                    me.p.addProperty("phone", phone);
                }
                return str(phone);
            }
            case "/me/contact/add": {
                if (r.p.get("phone") == null && r.p.get("email") != null) {
                    // An email alone is taken and echoed, as a phone is.
                    session(r, s);
                    return str(r.p.get("email"));
                }
                String phone = phone(need(r, "phone"));
                User owner = byPhone(phone);
                if (owner == null && "true".equals(r.p.get("amILoggedOut"))) {
                    throw new ApiError(404, "ph003", "No account is registered with this number.");
                }
                if (owner != null && me != null && owner != me) {
                    throw new ApiError(400, "ph002", "This number belongs to another account.");
                }
                session(r, s);
                return str(sendCode(phone));
            }
            case "/me/contact/verify": {
                String phone = phone(need(r, "phone"));
                checkCode(phone, r.p.get("phVC"));
                User owner = byPhone(phone);
                if (owner == null && me == null) {
                    throw new ApiError(404, "ph003", "No account is registered with this number.");
                }
                if (owner == null) {
                    owner = me;
                    me.p.addProperty("phone", phone);
                } else if (owner != me) {
                    owner.p.addProperty("isDeactivate", false);
                    signIn(r, owner);
                }
                String email = r.p.get("email");
                if (email != null && !email.isEmpty()) {
                    owner.p.addProperty("email", email);
                }
                JsonObject o = new JsonObject();
                o.addProperty("_id", owner.id);
                return o;
            }
            case "/me/register": {
                s = session(r, s);
                // "I am new" registers with no phone; the create-account pop-up adds one later.
                if (s.phone != null && byPhone(s.phone) != null) {
                    throw new ApiError(400, "ph002", "This number already has an account. Sign in with \"I have an account\".");
                }
                User u = newUser(r.p.get("name"), s.phone, r.now);
                u.did = r.p.get("did");
                BackendServer.Part f = r.files.get("media");
                if (f != null) {
                    u.p.add("primaryMedia", media(f.data, kind(null, f), ext(f.filename), false));
                }
                signIn(r, u);
                return registered(u);
            }
            case "/claimCode/use": {
                String key = claimCodes.get(r.p.getOrDefault("claimCode", "").trim());
                User u = key == null ? null : users.containsKey(key) ? users.get(key) : byPhone(phone(key));
                if (u == null) {
                    throw new ApiError(400, "cc001", "This claim code is not valid.");
                }
                claimCodes.remove(r.p.get("claimCode").trim());
                u.p.addProperty("isDeactivate", false);
                signIn(r, u);
                return registered(u);
            }
            case "/user/find/near":
                return users(find(r, me, false));
            case "/user/find":
                if (me == null || !premium(me, r.now)) {
                    throw premiumRequired();
                }
                return users(find(r, me, true));
            case "/user/find/within":
                return users(within(r, me));
            case "/user/find/wink/game":
                if (me != null && !premium(me, r.now) && gameActions(me, r.now) >= FREE_GAME_ACTIONS) {
                    throw premiumRequired();
                }
                return users(winkGame(r, me));
            case "/user/find/near/ids": {
                Double lat = dbl(r, "lat"), lng = dbl(r, "lng");
                if (me != null && lat != null && lng != null) {
                    setPos(me, lat, lng);
                }
                JsonArray ids = new JsonArray();
                for (User u : near(me, lat, lng)) {
                    ids.add(u.id);
                }
                JsonObject o = new JsonObject();
                o.add("ids", ids);
                return o;
            }
            case "/me/distance/limit": {
                Double lat = dbl(r, "lat"), lng = dbl(r, "lng");
                if (me != null && lat != null && lng != null) {
                    setPos(me, lat, lng);
                }
                double limit = 0;
                for (User u : near(me, lat, lng)) {
                    limit = Math.max(limit, distance(u, lat, lng));
                }
                return new JsonPrimitive(limit == 0 ? 0f : (float) (Math.ceil(limit * 100) / 100 + 0.01));
            }
            case "/user/profiles": {
                JsonArray out = new JsonArray();
                for (JsonElement id : JsonParser.parseString(r.p.getOrDefault("userIds", "[]")).getAsJsonArray()) {
                    User u = users.get(id.getAsString());
                    if (u != null) {
                        out.add(view(u, me, null, null));
                    }
                }
                return out;
            }
            case "/me/in":
            case "/me/out":
                if (me == null) {
                    return new JsonPrimitive(0);
                }
                me.p.addProperty("online", path.equals("/me/in"));
                return new JsonPrimitive(path.equals("/me/in") ? 1 : 0);
            default:
                break;
        }
        if (me == null) {
            throw new ApiError(401, "sinv0123", "Your session has expired. Please sign in again.");
        }
        switch (path) {
            case "/me/profile/sync": {
                if (r.p.get("did") != null) {
                    me.did = r.p.get("did");
                }
                JsonObject ud = new JsonObject();
                ud.add("profile", view(me, me, null, null));
                ud.add("favProfiles", views(me.favs, me));
                ud.add("winkProfiles", views(me.winked.keySet(), me));
                ud.add("blockProfiles", views(me.blocks, me));
                JsonArray myRooms = new JsonArray(), blockedBy = new JsonArray();
                for (Room room : rooms.values()) {
                    if (room.uids.contains(me.id)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("_id", room.id);
                        JsonArray uids = new JsonArray();
                        room.uids.forEach(uids::add);
                        o.add("uids", uids);
                        o.addProperty("deletedAt", room.deletedAt.getOrDefault(me.id, 0L));
                        o.addProperty("lrt", room.lrt.getOrDefault(me.id, 0L));
                        myRooms.add(o);
                    }
                }
                for (User u : users.values()) {
                    if (u.blocks.contains(me.id)) {
                        blockedBy.add(u.id);
                    }
                }
                ud.add("myRooms", myRooms);
                ud.add("blockedBy", blockedBy);
                JsonObject o = new JsonObject();
                o.add("pk", pk.deepCopy());
                o.add("userData", ud);
                return o;
            }
            case "/me/profile/edit": {
                if (r.p.get("dob") != null) {
                    me.p.addProperty("dob", Long.parseLong(r.p.get("dob")));
                }
                if (r.p.get("name") != null) {
                    me.p.addProperty("name", r.p.get("name"));
                }
                if (dbl(r, "lat") != null && dbl(r, "lng") != null) {
                    setPos(me, dbl(r, "lat"), dbl(r, "lng"));
                }
                if (r.p.get("metaData") != null) {
                    me.p.add("metaData", JsonParser.parseString(r.p.get("metaData")));
                }
                if (r.p.get("sm") != null) {
                    me.p.addProperty("sm", r.p.get("sm").equals("%abc%xyz") ? "" : r.p.get("sm"));
                }
                return str(me.id);
            }
            case "/me/winked/by/count":
                return new JsonPrimitive(winkCount(me));
            case "/me/library/media/upload": {
                BackendServer.Part f = needFile(r, "media");
                JsonObject m = media(f.data, kind(r.p.get("type"), f), ext(f.filename), false);
                me.library.add(m);
                return m;
            }
            case "/me/library/media/sync": {
                List<JsonObject> ordered = new ArrayList<>();
                for (JsonElement k : JsonParser.parseString(need(r, "keys")).getAsJsonArray()) {
                    JsonObject m = libraryItem(me, k.getAsLong());
                    if (m != null && !ordered.contains(m)) {
                        ordered.add(m);
                    }
                }
                for (JsonObject m : me.library) {
                    if (!ordered.contains(m)) {
                        ordered.add(m);
                    }
                }
                me.library.clear();
                me.library.addAll(ordered);
                return new JsonPrimitive(me.library.size());
            }
            case "/me/profile/primary/00": {
                JsonObject item = libraryItem(me, Long.parseLong(need(r, "key")));
                if (item == null) {
                    throw new ApiError(404, "md404", "This media is no longer in your library.");
                }
                JsonObject m = primaryFromLibrary(item, flt(r, "x1"), flt(r, "y1"), flt(r, "x2"), flt(r, "y2"));
                me.p.add("primaryMedia", m);
                return m;
            }
            case "/me/profile/primary/sync": {
                JsonObject item = libraryItem(me, Long.parseLong(need(r, "key")));
                if (item == null) {
                    throw new ApiError(404, "md404", "This media is no longer in your library.");
                }
                me.p.add("primaryMedia", primaryFromLibrary(item, 0, 0, 0, 0));
                return str(me.p.getAsJsonObject("primaryMedia").get("url").getAsString());
            }
            case "/me/profile/primary/set": {
                BackendServer.Part f = needFile(r, "media");
                JsonObject m = media(f.data, kind(r.p.get("type"), f), ext(f.filename), false);
                me.p.add("primaryMedia", m);
                return m;
            }
            case "/me/device/update":
                me.did = r.p.get("did");
                return str(String.valueOf(me.did));
            case "/me/deactivate": {
                me.p.addProperty("isDeactivate", true);
                me.p.addProperty("online", false);
                sessions.values().removeIf(x -> me.id.equals(x.userId));
                push(me.id, 28, new JsonPrimitive(me.id));
                return str(me.id);
            }
            case "/me/set/premium/android":
                return premium(r, me);
            case "/room/media/upload": {
                Room room = myRoom(me, need(r, "roomId"));
                BackendServer.Part f = needFile(r, "media");
                boolean sd = "true".equals(r.p.get("isSD"));
                JsonObject m = media(f.data, kind(r.p.get("type"), f), ext(f.filename), sd);
                room.media.add(m.get("key").getAsLong());
                countSd(me, sd, r.now);
                return m;
            }
            case "/room/media/upload/library": {
                Room room = myRoom(me, need(r, "roomId"));
                JsonObject item = libraryItem(me, Long.parseLong(need(r, "mediaKey")));
                if (item == null) {
                    throw new ApiError(404, "md404", "This media is no longer in your library.");
                }
                byte[] data = server.mediaData(item.get("key").getAsLong());
                String url = item.get("url").getAsString();
                JsonObject m = media(data, item.get("type").getAsString(), url.substring(url.lastIndexOf('.') + 1), true);
                room.media.add(m.get("key").getAsLong());
                countSd(me, true, r.now);
                return m;
            }
            case "/call/publish/missed": {
                User to = other(need(r, "toUser"), me);
                Room room = room(me.id, to.id);
                String type = r.p.getOrDefault("type", "audio");
                callLog(room.id, type, me.id, null);
                push(to.id, 22, chatPush(room.id, me.id, "Missed " + type + " call", to.id));
                return str(room.id);
            }
            default:
                break;
        }
        if ((a = match(path, "/me/hot/*")) != null || (a = match(path, "/me/dnd/*")) != null) {
            boolean on = a[0].equals("1");
            me.p.addProperty(path.startsWith("/me/hot/") ? "hot" : "dnd", on);
            return str(on ? "1" : "0");
        }
        if ((a = match(path, "/me/pic/upload/*")) != null || (a = match(path, "/me/video/upload/*")) != null) {
            boolean video = path.startsWith("/me/video/");
            BackendServer.Part f = needFile(r, video ? "video" : "image");
            JsonObject m = media(f.data, video ? "video" : "image", ext(f.filename), false);
            if (a[0].equals("1")) {
                me.p.add("primaryMedia", m);
            } else {
                me.library.add(m);
            }
            return m;
        }
        if ((a = match(path, "/me/library/media/delete/*")) != null) {
            JsonObject item = libraryItem(me, Long.parseLong(a[0]));
            if (item != null) {
                me.library.remove(item);
                server.dropMedia(item.get("key").getAsLong());
            }
            return str(a[0]);
        }
        if ((a = match(path, "/user/wink/*/*")) != null) {
            User to = contact(a[0], me);
            boolean game = a[1].equals("true");
            gameAction(me, game, r.now);
            me.winked.put(to.id, r.now);
            Room room = room(me.id, to.id);
            roomMessage(room.id, game ? 17 : 4, me.id, name(me) + " winked at you", null);
            push(to.id, game ? 43 : 44, chatPush(room.id, me.id, name(me) + " winked at you", to.id));
            return str(String.valueOf(r.now));
        }
        if ((a = match(path, "/user/fav/*/*")) != null) {
            User to = other(a[0], me);
            gameAction(me, "true".equals(r.p.get("isForWinkGame")), r.now);
            if (a[1].equals("1")) {
                me.favs.add(to.id);
            } else {
                me.favs.remove(to.id);
            }
            return str(a[1]);
        }
        if ((a = match(path, "/user/block/*/*")) != null) {
            User to = users.get(a[0]);
            if (to == null) {
                throw new ApiError(404, "usr404", "This user does not exist.");
            }
            boolean block = a[1].equals("1");
            if (block ? me.blocks.add(to.id) : me.blocks.remove(to.id)) {
                push(to.id, block ? 41 : 42, new JsonPrimitive(me.id));
            }
            return str(a[1]);
        }
        if ((a = match(path, "/user/note/edit/*")) != null) {
            User to = other(a[0], me);
            me.notes.put(to.id, r.p.getOrDefault("note", ""));
            return str(me.notes.get(to.id));
        }
        if ((a = match(path, "/user/profile/*")) != null) {
            return view(other(a[0], me), me, null, null);
        }
        if ((a = match(path, "/user/*/not/intersted")) != null) {
            User to = other(a[0], me);
            gameAction(me, true, r.now);
            me.notInterested.add(to.id);
            return str(to.id);
        }
        if ((a = match(path, "/room/create/*")) != null) {
            return str(room(me.id, contact(a[0], me).id).id);
        }
        if ((a = match(path, "/room/delete/*")) != null) {
            long at = r.now * 10000;
            myRoom(me, a[0]).deletedAt.put(me.id, at);
            return str(String.valueOf(at));
        }
        if ((a = match(path, "/room/*/update/lrt/*")) != null) {
            myRoom(me, a[0]).lrt.put(me.id, Long.parseLong(a[1]));
            return str(a[1]);
        }
        if ((a = match(path, "/room/media/delete/*/*")) != null) {
            Room room = myRoom(me, a[0]);
            long key = Long.parseLong(a[1]);
            if (room.media.remove(key)) {
                server.dropMedia(key);
            }
            return str(a[1]);
        }
        if ((a = match(path, "/call/start/*/*")) != null) {
            User to = contact(a[0], me);
            Call c = new Call();
            c.sid = "2_MX4" + apiKey + "-" + hex(24);
            c.room = room(me.id, to.id).id;
            c.type = a[1].equals("video") ? "video" : "audio";
            c.from = me.id;
            c.to = to.id;
            c.started = r.now;
            c.tokens.put(me.id, "T1==" + hex(40));
            c.tokens.put(to.id, "T1==" + hex(40));
            calls.put(c.sid, c);
            JsonObject cid = new JsonObject();
            cid.addProperty("cid", c.sid);
            push(to.id, 21, cid);
            return callMessage(c, me);
        }
        if ((a = match(path, "/call/detail/*")) != null) {
            return callMessage(myCall(me, a[0]), me);
        }
        if ((a = match(path, "/call/accept/*")) != null) {
            Call c = myCall(me, a[0]);
            if (!c.state.equals("ringing") || !c.to.equals(me.id)) {
                throw new ApiError(400, "cl002", "This call can no longer be answered.");
            }
            c.state = "accepted";
            c.accepted = r.now;
            c.active = r.now;
            return new JsonPrimitive(1);
        }
        if ((a = match(path, "/call/active/*")) != null) {
            Call c = myCall(me, a[0]);
            c.active = r.now;
            return new JsonPrimitive(c.state.equals("accepted") ? 1 : 0);
        }
        if ((a = match(path, "/call/end/*")) != null) {
            Call c = myCall(me, a[0]);
            String otherId = c.from.equals(me.id) ? c.to : c.from;
            if (c.state.equals("ringing")) {
                callLog(c.room, c.type, c.from, me.id);
            }
            if (c.state.equals("ringing") && me.id.equals(c.from)) {
                push(c.to, 22, chatPush(c.room, c.from, "Missed " + c.type + " call", c.to));
            } else if (c.state.equals("ringing")) {
                push(c.from, 24, new JsonPrimitive(c.sid));
            } else if (c.state.equals("accepted")) {
                push(otherId, 23, new JsonPrimitive(c.sid));
            }
            int seconds = c.state.equals("accepted") ? (int) ((r.now - c.accepted) / 1000) : 0;
            if (!c.state.equals("ended")) {
                c.state = "ended";
            }
            return new JsonPrimitive(seconds);
        }
        throw new ApiError(404, "nf404", "Unknown request " + path);
    }

    // ---- accounts and sessions ----

    private Session session(Req r, Session s) {
        if (s != null) {
            return s;
        }
        s = new Session();
        r.newSid = hex(32);
        sessions.put(r.newSid, s);
        return s;
    }

    private void signIn(Req r, User u) {
        if (r.sid != null) {
            sessions.remove(r.sid);
        }
        Session s = new Session();
        s.userId = u.id;
        s.phone = u.p.has("phone") ? u.p.get("phone").getAsString() : null;
        r.newSid = hex(32);
        sessions.put(r.newSid, s);
    }

    private String sendCode(String phone) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        System.out.println("[backend] SMS to " + phone + ": Your AvidDev verification code is " + code);
        return phone;
    }

    private void checkCode(String phone, String code) {
        if (code == null || !code.trim().equals(codes.get(phone))) {
            throw new ApiError(400, "vc001", "The verification code is not correct.");
        }
        codes.remove(phone);
    }

    private User newUser(String name, String phone, long now) {
        User u = new User(hex(24));
        u.p.addProperty("_id", u.id);
        u.p.addProperty("name", name == null ? "" : name);
        if (phone != null) {
            u.p.addProperty("phone", phone);
        }
        u.p.addProperty("sm", "");
        u.p.addProperty("hot", false);
        u.p.addProperty("dnd", false);
        u.p.addProperty("online", false);
        u.p.addProperty("isDeactivate", false);
        u.p.addProperty("lastSeen", now);
        u.p.add("metaData", new JsonObject());
        u.p.add("primaryMedia", media(BackendServer.PNG, "image", "png", false));
        users.put(u.id, u);
        return u;
    }

    private JsonObject registered(User u) {
        JsonObject o = new JsonObject();
        o.add("pk", pk.deepCopy());
        o.add("profile", view(u, u, null, null));
        return o;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.p.has("phone") && u.p.get("phone").getAsString().equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /** Another existing, active user. */
    private User other(String id, User me) {
        User u = users.get(id);
        if (u == null) {
            throw new ApiError(404, "usr404", "This user does not exist.");
        }
        if (u.p.get("isDeactivate").getAsBoolean()) {
            throw new ApiError(404, "ud069", "This user has deactivated the account.");
        }
        return u;
    }

    /** Another user that may be contacted (winks, rooms, calls): neither side has blocked the other. */
    private User contact(String id, User me) {
        User u = other(id, me);
        if (u.blocks.contains(me.id) || me.blocks.contains(u.id)) {
            throw new ApiError(403, "blk001", "You can't contact this user.");
        }
        return u;
    }

    private static boolean premium(User u, long now) {
        return u.expires > now;
    }

    private static ApiError premiumRequired() {
        return new ApiError(403, "sub065", "This needs a premium subscription.");
    }

    private int gameActions(User u, long now) {
        if (u.gameDay != now / DAY) {
            u.gameDay = now / DAY;
            u.gameActions = 0;
        }
        return u.gameActions;
    }

    private void gameAction(User me, boolean game, long now) {
        if (!game || premium(me, now)) {
            return;
        }
        if (gameActions(me, now) >= FREE_GAME_ACTIONS) {
            throw premiumRequired();
        }
        me.gameActions++;
    }

    private void countSd(User me, boolean sd, long now) {
        if (sd && !premium(me, now)) {
            me.sdQuota++;
        }
    }

    private JsonObject premium(Req r, User me) {
        int type = Integer.parseInt(need(r, "sub_type"));
        if (type < 1 || type >= PLAN_DAYS.length) {
            throw new ApiError(400, "pm001", "Unknown subscription plan.");
        }
        JsonObject d;
        try {
            d = JsonParser.parseString(need(r, "data")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "pm002", "The purchase could not be read.");
        }
        String token = d.has("purchaseToken") ? d.get("purchaseToken").getAsString() : d.has("orderId") ? d.get("orderId").getAsString() : null;
        if (token == null) {
            throw new ApiError(400, "pm002", "The purchase could not be read.");
        }
        if (d.has("purchaseState") && d.get("purchaseState").getAsInt() != 0) {
            throw new ApiError(400, "pm003", "The purchase is not completed.");
        }
        if (!purchases.add(token)) {
            throw new ApiError(400, "pm004", "This purchase was already recorded.");
        }
        me.expires = Math.max(r.now, me.expires) + PLAN_DAYS[type] * DAY;
        JsonObject entry = new JsonObject();
        entry.addProperty("subType", type);
        entry.addProperty("expires", me.expires);
        me.pmData.add(entry);
        JsonObject o = new JsonObject();
        o.addProperty("pm", true);
        o.addProperty("expires", me.expires);
        o.add("pmData", me.pmData.deepCopy());
        return o;
    }

    // ---- profiles and finds ----

    private JsonObject view(User u, User viewer, Double lat, Double lng) {
        JsonObject o = u.p.deepCopy();
        long now = System.currentTimeMillis();
        o.addProperty("pm", premium(u, now));
        if (lat == null && viewer != null && viewer != u) {
            lat = lat(viewer);
            lng = lng(viewer);
        }
        if (lat != null && lng != null && u.p.has("pos")) {
            o.addProperty("distance", Math.round(distance(u, lat, lng) * 100) / 100.0);
        }
        if (viewer == u) {
            JsonArray lib = new JsonArray();
            u.library.forEach(lib::add);
            o.add("library", lib);
            o.addProperty("sdQuota", u.sdQuota);
            o.addProperty("winkCount", winkCount(u));
            o.add("pmData", u.pmData.deepCopy());
            if (u.expires > 0) {
                o.addProperty("expires", u.expires);
            }
            return o;
        }
        o.remove("phone");
        o.remove("email");
        if (viewer != null) {
            o.addProperty("isFav", viewer.favs.contains(u.id));
            o.addProperty("isBlockByHim", u.blocks.contains(viewer.id));
            o.addProperty("isBlock", viewer.blocks.contains(u.id));
            if (viewer.notes.containsKey(u.id)) {
                o.addProperty("privateNote", viewer.notes.get(u.id));
            }
            if (viewer.winked.containsKey(u.id)) {
                o.addProperty("lastWinkTime", viewer.winked.get(u.id));
            }
        }
        return o;
    }

    private JsonArray views(Set<String> ids, User me) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            if (users.containsKey(id)) {
                a.add(view(users.get(id), me, null, null));
            }
        }
        return a;
    }

    private JsonObject users(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("users", a);
        return o;
    }

    private int winkCount(User me) {
        int n = 0;
        for (User u : users.values()) {
            if (u.winked.containsKey(me.id)) {
                n++;
            }
        }
        return n;
    }

    /** Others that can be listed to me at all: active accounts with a position, no block either way. */
    private List<User> visible(User me) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && u.p.has("pos") && !u.p.get("isDeactivate").getAsBoolean()
                    && (me == null || !me.blocks.contains(u.id) && !u.blocks.contains(me.id))) {
                l.add(u);
            }
        }
        return l;
    }

    private boolean passes(User u, User me, Req r) {
        Integer minAge = integer(r, "minAge"), maxAge = integer(r, "maxAge");
        if (minAge != null || maxAge != null) {
            if (!u.p.has("dob")) {
                return false;
            }
            LocalDate born = Instant.ofEpochMilli(u.p.get("dob").getAsLong()).atZone(ZoneOffset.UTC).toLocalDate();
            int age = Period.between(born, Instant.ofEpochMilli(r.now).atZone(ZoneOffset.UTC).toLocalDate()).getYears();
            if (minAge != null && age < minAge || maxAge != null && age > maxAge) {
                return false;
            }
        }
        String un = r.p.get("un");
        if (un != null && !un.trim().isEmpty() && !name(u).toLowerCase().contains(un.trim().toLowerCase())) {
            return false;
        }
        if ("true".equals(r.p.get("isHot")) && !u.p.get("hot").getAsBoolean()) {
            return false;
        }
        if ("true".equals(r.p.get("active")) && !u.p.get("online").getAsBoolean() && r.now - u.p.get("lastSeen").getAsLong() > DAY) {
            return false;
        }
        if ("true".equals(r.p.get("isFavBy")) && (me == null || !me.favs.contains(u.id))) {
            return false;
        }
        if ("true".equals(r.p.get("isWinkedBy")) && (me == null || !u.winked.containsKey(me.id))) {
            return false;
        }
        return tags(u, r.p.get("metaData"), !"0".equals(r.p.get("requireAll")));
    }

    /** The filter's tags: within a facet any chosen value matches; facets must all match when requireAll. */
    private static boolean tags(User u, String filter, boolean all) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        JsonObject f = JsonParser.parseString(filter).getAsJsonObject();
        JsonObject md = u.p.getAsJsonObject("metaData");
        int asked = 0, hit = 0;
        for (Map.Entry<String, JsonElement> e : f.entrySet()) {
            if (!e.getValue().isJsonArray() || e.getValue().getAsJsonArray().size() == 0) {
                continue;
            }
            asked++;
            Set<String> want = new HashSet<>();
            e.getValue().getAsJsonArray().forEach(x -> want.add(x.getAsString()));
            JsonElement have = md.get(e.getKey());
            boolean ok = false;
            if (have != null && have.isJsonArray()) {
                for (JsonElement x : have.getAsJsonArray()) {
                    ok |= want.contains(x.getAsString());
                }
            } else if (have != null && have.isJsonPrimitive()) {
                ok = want.contains(have.getAsString());
            }
            if (ok) {
                hit++;
            }
        }
        return asked == 0 || (all ? hit == asked : hit > 0);
    }

    /** Browse (/user/find/near) within min..maxDistance, or beyond maxDistance for premium (/user/find). */
    private List<JsonObject> find(Req r, User me, boolean beyond) {
        Double lat = dbl(r, "lat"), lng = dbl(r, "lng");
        if ((lat == null || lng == null) && me != null) {
            lat = lat(me);
            lng = lng(me);
        }
        Double min = dbl(r, "minDistance"), max = dbl(r, "maxDistance");
        List<User> l = new ArrayList<>();
        for (User u : visible(me)) {
            if (passes(u, me, r)) {
                if (lat != null && lng != null) {
                    double d = distance(u, lat, lng);
                    boolean inside = (min == null || d >= min) && (max == null || d <= max);
                    if (beyond ? inside : !inside) {
                        continue;
                    }
                } else if (beyond) {
                    continue;
                }
                l.add(u);
            }
        }
        return page(sorted(l, lat, lng), r, me, lat, lng);
    }

    private List<JsonObject> within(Req r, User me) {
        double w = Double.parseDouble(need(r, "lngBottomLeft")), s = Double.parseDouble(need(r, "latBottomLeft"));
        double e = Double.parseDouble(need(r, "lngUpperRight")), n = Double.parseDouble(need(r, "latUpperRight"));
        List<User> l = new ArrayList<>();
        for (User u : visible(me)) {
            double lat = lat(u), lng = lng(u);
            boolean inLng = w <= e ? lng >= w && lng <= e : lng >= w || lng <= e;
            if (lat >= s && lat <= n && inLng && passes(u, me, r)) {
                l.add(u);
            }
        }
        Double lat = me == null ? null : lat(me), lng = me == null ? null : lng(me);
        return page(sorted(l, lat, lng), r, me, lat, lng);
    }

    private List<JsonObject> winkGame(Req r, User me) {
        Double lat = dbl(r, "lat"), lng = dbl(r, "lng");
        if ((lat == null || lng == null) && me != null) {
            lat = lat(me);
            lng = lng(me);
        }
        List<User> l = new ArrayList<>();
        for (User u : visible(me)) {
            if (passes(u, me, r) && (me == null || !me.winked.containsKey(u.id) && !me.favs.contains(u.id) && !me.notInterested.contains(u.id))) {
                l.add(u);
            }
        }
        return page(sorted(l, lat, lng), r, me, lat, lng);
    }

    /** The nearest page of users around a point; a free account may open only these on the map. */
    private List<User> near(User me, Double lat, Double lng) {
        if (lat == null || lng == null) {
            return new ArrayList<>();
        }
        List<User> l = sorted(visible(me), lat, lng);
        return l.subList(0, Math.min(NEAR_COUNT, l.size()));
    }

    private List<User> sorted(List<User> l, Double lat, Double lng) {
        if (lat != null && lng != null) {
            l.sort(Comparator.comparingDouble(u -> distance(u, lat, lng)));
        } else {
            l.sort(Comparator.comparingLong((User u) -> u.p.get("lastSeen").getAsLong()).reversed());
        }
        return l;
    }

    private List<JsonObject> page(List<User> l, Req r, User me, Double lat, Double lng) {
        Integer skip = integer(r, "skip"), limit = integer(r, "limit");
        int from = Math.min(l.size(), skip == null ? 0 : Math.max(0, skip));
        int to = limit == null ? l.size() : Math.min(l.size(), from + Math.max(0, limit));
        List<JsonObject> out = new ArrayList<>();
        for (User u : l.subList(from, to)) {
            out.add(view(u, me, lat, lng));
        }
        return out;
    }

    private static void setPos(User u, double lat, double lng) {
        JsonObject pos = new JsonObject();
        pos.addProperty("type", "Point");
        JsonArray c = new JsonArray();
        c.add(lng);
        c.add(lat);
        pos.add("coordinates", c);
        u.p.add("pos", pos);
    }

    private static Double lat(User u) {
        return u.p.has("pos") ? u.p.getAsJsonObject("pos").getAsJsonArray("coordinates").get(1).getAsDouble() : null;
    }

    private static Double lng(User u) {
        return u.p.has("pos") ? u.p.getAsJsonObject("pos").getAsJsonArray("coordinates").get(0).getAsDouble() : null;
    }

    /** Great-circle distance in km. */
    private static double distance(User u, double lat, double lng) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(lat(u));
        double dp = p2 - p1, dl = Math.toRadians(lng(u) - lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String name(User u) {
        return u.p.get("name").getAsString();
    }

    // ---- rooms, calls, pushes ----

    private Room room(String a, String b) {
        for (Room room : rooms.values()) {
            if (room.uids.size() == 2 && room.uids.contains(a) && room.uids.contains(b)) {
                return room;
            }
        }
        Room room = new Room(hex(24), new LinkedHashSet<>(List.of(a, b)));
        rooms.put(room.id, room);
        return room;
    }

    private Room myRoom(User me, String id) {
        Room room = rooms.get(id);
        if (room == null || !room.uids.contains(me.id)) {
            throw new ApiError(404, "rm404", "This chat does not exist.");
        }
        return room;
    }

    private Call myCall(User me, String sid) {
        Call c = calls.get(sid);
        if (c == null || !c.from.equals(me.id) && !c.to.equals(me.id)) {
            throw new ApiError(404, "cl404", "This call does not exist.");
        }
        return c;
    }

    private JsonObject callMessage(Call c, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("ak", apiKey);
        o.addProperty("sessionId", c.sid);
        o.addProperty("token", c.tokens.get(me.id));
        o.add("from", view(users.get(c.from), me, null, null));
        o.addProperty("toUserId", c.to);
        o.addProperty("type", c.type);
        o.addProperty("room", c.room);
        return o;
    }

    private static JsonObject chatPush(String room, String from, String msg, String to) {
        JsonObject o = new JsonObject();
        o.addProperty("ch", room);
        o.addProperty("frm", from);
        o.addProperty("msg", msg);
        o.addProperty("friendUserId", to);
        return o;
    }

    /** Logs a call that was not answered in the room's chat: a missed-call room message (11 audio, 12 video). */
    private static void callLog(String room, String type, String from, String ender) {
        roomMessage(room, type.equals("video") ? 12 : 11, from, "Missed " + type + " call", ender);
    }

    /** Publishes a room message the server writes into a chat (call log, wink) on the PubNub replacement named by aviddev.pubnubOrigin. */
    private static void roomMessage(String room, int type, String from, String msg, String ender) {
        String origin = System.getProperty("aviddev.pubnubOrigin");
        if (origin == null) {
            return;
        }
        JsonObject rm = new JsonObject();
        rm.addProperty("chType", 1);
        rm.addProperty("type", type);
        rm.addProperty("frm", from);
        rm.addProperty("roomId", room);
        rm.addProperty("msg", msg);
        rm.addProperty("time", System.currentTimeMillis() * 10000);
        rm.addProperty("ender", ender);
        JsonObject m = new JsonObject();
        m.add("rm", rm);
        try {
            new URL("http://" + origin + "/publish/backend/backend/0/" + URLEncoder.encode(room, StandardCharsets.UTF_8)
                    + "/0/" + URLEncoder.encode(m.toString(), StandardCharsets.UTF_8)).openStream().close();
        } catch (IOException e) {
            System.out.println("[backend] room message not published: " + e);
        }
    }

    private void push(String to, int k, JsonElement o) {
        User u = users.get(to);
        if (u == null) {
            return;
        }
        pushes.computeIfAbsent(to, x -> new ArrayList<>()).add(new BackendServer.Push(u.did, k, o.toString()));
        System.out.println("[backend] push k=" + k + " to " + to + ": " + o);
    }

    // ---- media ----

    private JsonObject media(byte[] data, String kind, String ext, boolean sd) {
        boolean video = kind.equals("video");
        long key = server.putMedia(data, contentType(kind, ext), video);
        String url = server.mediaUrl(key, ext);
        JsonObject m = new JsonObject();
        m.addProperty("key", key);
        m.addProperty("type", kind);
        m.addProperty("isSD", sd ? 1 : 0);
        m.addProperty("url", url);
        String image = kind.equals("image") ? url : video ? server.thumbUrl(key) : null;
        if (image != null) {
            m.addProperty("full", image);
            for (String size : new String[] {"60", "120", "240", "360", "480", "720"}) {
                m.addProperty(size, image);
            }
        }
        if (video) {
            m.addProperty("tn", image);
        }
        if (kind.equals("image")) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    m.addProperty("width", img.getWidth());
                    m.addProperty("height", img.getHeight());
                }
            } catch (Exception ignored) {
                // not an image ImageIO can read; no size then
            }
        } else {
            m.addProperty("length", duration(data));
        }
        return m;
    }

    /** A new primary media from a library item; an image is cropped to x1,y1-x2,y2 when that box lies inside it. */
    private JsonObject primaryFromLibrary(JsonObject item, float x1, float y1, float x2, float y2) {
        byte[] data = server.mediaData(item.get("key").getAsLong());
        String url = item.get("url").getAsString(), ext = url.substring(url.lastIndexOf('.') + 1);
        String kind = item.get("type").getAsString();
        if (kind.equals("image") && x2 > x1 && y2 > y1) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null && x2 <= img.getWidth() && y2 <= img.getHeight()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(img.getSubimage((int) x1, (int) y1, Math.max(1, (int) (x2 - x1)), Math.max(1, (int) (y2 - y1))), "png", out);
                    data = out.toByteArray();
                    ext = "png";
                }
            } catch (Exception ignored) {
                // kept uncropped
            }
        }
        return media(data, kind, ext, false);
    }

    private JsonObject libraryItem(User me, long key) {
        for (JsonObject m : me.library) {
            if (m.get("key").getAsLong() == key) {
                return m;
            }
        }
        return null;
    }

    /** The media kind: the request's type when it names one, else the part's mime, else the file extension. */
    private static String kind(String type, BackendServer.Part f) {
        if (type != null && type.matches("(?i)image|video|audio")) {
            return type.toLowerCase();
        }
        if (f.type != null && f.type.matches("(?i)(image|video|audio)/.*")) {
            return f.type.substring(0, f.type.indexOf('/')).toLowerCase();
        }
        String ext = ext(f.filename);
        return ext.matches("mp4|3gp|mov|webm|mkv|m4v") ? "video" : ext.matches("m4a|aac|amr|wav|mp3|ogg|3ga") ? "audio" : "image";
    }

    private static String ext(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? "bin" : filename.substring(dot + 1).toLowerCase();
    }

    private static String contentType(String kind, String ext) {
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "3gp":
                return kind.equals("audio") ? "audio/3gpp" : "video/3gpp";
            case "mov":
                return "video/quicktime";
            case "m4a":
                return "audio/mp4";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            default:
                return kind + "/" + ext;
        }
    }

    /** Seconds, from the MP4/3GP movie header; 0 when there is none. */
    private static float duration(byte[] b) {
        for (int i = 4; i + 32 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                boolean v1 = b[i + 4] == 1;
                long scale = uint(b, i + (v1 ? 24 : 16), 4);
                long length = uint(b, i + (v1 ? 28 : 20), v1 ? 8 : 4);
                return scale == 0 ? 0f : (float) length / scale;
            }
        }
        return 0f;
    }

    private static long uint(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (b[at + i] & 0xff);
        }
        return v;
    }

    // ---- params ----

    private static String phone(String s) {
        return s.replaceAll("[\\s-]", "");
    }

    private static String need(Req r, String key) {
        String v = r.p.get(key);
        if (v == null) {
            throw new ApiError(400, "prm001", "Missing " + key + ".");
        }
        return v;
    }

    private static BackendServer.Part needFile(Req r, String key) {
        BackendServer.Part f = r.files.get(key);
        if (f == null) {
            throw new ApiError(400, "prm001", "Missing file " + key + ".");
        }
        return f;
    }

    private static Double dbl(Req r, String key) {
        String v = r.p.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? null : Double.valueOf(v);
    }

    private static float flt(Req r, String key) {
        Double d = dbl(r, key);
        return d == null ? 0f : d.floatValue();
    }

    private static Integer integer(Req r, String key) {
        Double d = dbl(r, key);
        return d == null ? null : d.intValue();
    }

    private static JsonPrimitive str(String s) {
        return new JsonPrimitive(s);
    }

    private static String[] match(String path, String pattern) {
        String[] p = path.split("/"), q = pattern.split("/");
        if (p.length != q.length) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < q.length; i++) {
            if (q[i].equals("*")) {
                out.add(p[i]);
            } else if (!q[i].equals(p[i])) {
                return null;
            }
        }
        return out.toArray(new String[0]);
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
