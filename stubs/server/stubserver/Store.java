// Stand-in for the app's backend (not app code): the server's in-memory store, seeded from one data
// file (stubs/server/data.json), and the JSON views of its records in the field names the app reads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class Store {
    static class User {
        String id, email, password, firstname = "", lastname = "", avatar = "", coverPhoto = "", about = "", goal = "",
                position = "", status = "", moodSticker = "", reachabilityStatus = "";
        boolean admin, verified = true, resetPending;
        long lastActivity, suspendedUntil;
        JsonObject extras = new JsonObject();
        Set<String> contacts = new LinkedHashSet<>();
        Map<String, String> notification = new HashMap<>();
    }

    static class Group {
        String id, name = "", picture = "", type;
        long created, lastActivity;
        Set<String> members = new LinkedHashSet<>(), archivedBy = new HashSet<>();
    }

    static class Topic {
        String id, gid, uid, name = "", type = "topic";
        long created, lastActivity;
        boolean deleted;
        Set<String> archivedBy = new HashSet<>(), readBy = new HashSet<>(), openedBy = new HashSet<>();
        List<String> messageIds = new ArrayList<>();
    }

    static class Msg {
        String id, tid, gid, uid, type, data;
        long created, lastEdited, segment;
        Double ratio;
        boolean deleted;
    }

    static class Commend {
        String id, from, to, type, sticker, message, tid, mid;
        long created;
    }

    static class Pending {
        String intentId, email, firstname, lastname, password, code, sessionId;
    }

    static class Blob {
        final String type;
        final byte[] bytes;

        Blob(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    final JsonObject network;
    final JsonArray commendationTypes;
    final JsonObject stickers = new JsonObject();
    final String emailDomain;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Msg> messages = new LinkedHashMap<>();
    final Map<String, Commend> commendations = new LinkedHashMap<>();
    final Map<String, Pending> pending = new LinkedHashMap<>();
    final Map<String, Blob> files = new HashMap<>();
    final Set<String> invited = new HashSet<>();
    String httpBase = "";

    private static final SecureRandom RANDOM = new SecureRandom();
    private long clock;

    /** A new id of 24 characters from the given alphabet. */
    static String newId(String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String newId() {
        return newId("0123456789abcdef");
    }

    Store(File dataFile) throws Exception {
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        network = root.getAsJsonObject("network");
        commendationTypes = root.getAsJsonArray("commendationTypes");
        emailDomain = str(root, "emailDomain", "");
        for (Entry<String, JsonElement> pack : root.getAsJsonObject("stickers").entrySet()) {
            JsonObject moods = new JsonObject();
            for (int n = 0; n < pack.getValue().getAsInt(); n++) {
                JsonObject meta = new JsonObject();
                meta.addProperty("size", 1.0);
                meta.addProperty("ratio", 1.0);
                moods.add(String.valueOf(n), meta);
            }
            stickers.add(pack.getKey(), moods);
        }
        for (Entry<String, JsonElement> image : root.getAsJsonObject("images").entrySet()) {
            files.put(image.getKey(), new Blob("image/png", Png.solid(64, 64, Integer.parseInt(image.getValue().getAsString(), 16))));
        }
        // Seeded records get times a minute apart in file order, ending a minute ago.
        clock = System.currentTimeMillis() - 24L * 3600 * 1000;
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "_id", newId());
            u.email = str(o, "email", "");
            u.password = str(o, "password", "");
            u.admin = o.has("network_admin") && o.get("network_admin").getAsBoolean();
            applyProfile(u, o);
            if (o.has("extras")) u.extras = o.getAsJsonObject("extras");
            if (o.has("contacts")) for (JsonElement c : o.getAsJsonArray("contacts")) u.contacts.add(c.getAsString());
            users.put(u.id, u);
        }
        for (JsonElement e : root.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = str(o, "_id", newId());
            g.type = str(o, "type", "private");
            g.name = str(o, "name", "");
            g.picture = str(o, "picture", "");
            for (JsonElement m : o.getAsJsonArray("members")) g.members.add(m.getAsString());
            g.created = g.lastActivity = tick();
            groups.put(g.id, g);
            if (o.has("threads")) for (JsonElement te : o.getAsJsonArray("threads")) {
                JsonObject to = te.getAsJsonObject();
                Topic t = addTopic(str(to, "_id", newId()), g, str(to, "uid", g.members.iterator().next()), str(to, "name", ""), tick());
                t.type = str(to, "type", "topic");
                if (to.has("messages")) for (JsonElement me : to.getAsJsonArray("messages")) {
                    JsonObject mo = me.getAsJsonObject();
                    addMessage(str(mo, "_id", newId()), t, str(mo, "uid", t.uid), str(mo, "type", "text"), str(mo, "data", ""),
                            mo.has("ratio") ? mo.get("ratio").getAsDouble() : null, tick());
                }
            }
            if (discussion(g) == null) addTopic(newId(), g, g.members.iterator().next(), g.name, g.created).type = "discussion";
        }
        if (root.has("commendations")) for (JsonElement e : root.getAsJsonArray("commendations")) {
            JsonObject o = e.getAsJsonObject();
            addCommendation(o.get("from").getAsString(), o.get("to").getAsString(), o.get("type").getAsString(),
                    str(o, "message", ""), str(o, "tid", null), tick());
        }
    }

    private long tick() {
        return clock += 60000;
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    /** Sets the profile fields present in o; returns the name of a key that is no profile field, or null. */
    static String applyProfile(User u, JsonObject o) {
        String unknown = null;
        for (Entry<String, JsonElement> e : o.entrySet()) {
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
            switch (e.getKey()) {
                case "firstname": u.firstname = v; break;
                case "lastname": u.lastname = v; break;
                case "avatar": u.avatar = v; break;
                case "coverPhoto": u.coverPhoto = v; break;
                case "about": u.about = v; break;
                case "goal": u.goal = v; break;
                case "position": u.position = v; break;
                case "status": u.status = v; break;
                case "mood_sticker": u.moodSticker = v; break;
                case "reachabilityStatus": u.reachabilityStatus = v; break;
                default: unknown = e.getKey();
            }
        }
        return unknown;
    }

    // ---- writes ----

    Topic addTopic(String id, Group g, String uid, String name, long created) {
        Topic t = new Topic();
        t.id = id;
        t.gid = g.id;
        t.uid = uid;
        t.name = name;
        t.created = t.lastActivity = created;
        t.readBy.add(uid);
        topics.put(id, t);
        touch(g, created);
        return t;
    }

    Msg addMessage(String id, Topic t, String uid, String type, String data, Double ratio, long created) {
        Msg m = new Msg();
        m.id = id;
        m.tid = t.id;
        m.gid = t.gid;
        m.uid = uid;
        m.type = type;
        m.data = data;
        m.ratio = ratio;
        m.created = created;
        m.segment = t.messageIds.size();
        t.messageIds.add(id);
        messages.put(id, m);
        t.lastActivity = Math.max(t.lastActivity, created);
        t.readBy.clear();
        t.readBy.add(uid);
        t.archivedBy.clear();
        touch(groups.get(t.gid), created);
        User u = users.get(uid);
        if (u != null) u.lastActivity = created;
        return m;
    }

    /** New activity moves the group's lastActivity on and brings it back from every member's archive. */
    void touch(Group g, long time) {
        g.lastActivity = Math.max(g.lastActivity, time);
        g.archivedBy.clear();
    }

    Commend addCommendation(String from, String to, String type, String message, String tid, long created) {
        Commend c = new Commend();
        c.id = newId();
        c.from = from;
        c.to = to;
        c.type = type;
        c.sticker = imageForType(type);
        c.message = message;
        c.created = created;
        commendations.put(c.id, c);
        if (tid != null) {
            c.tid = tid;
            c.mid = addMessage(newId(), topics.get(tid), from, "commendation", c.id, null, created).id;
        }
        return c;
    }

    // ---- lookups ----

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    Topic discussion(Group g) {
        for (Topic t : topics.values()) if (t.gid.equals(g.id) && "discussion".equals(t.type)) return t;
        return null;
    }

    Topic lastTopic(Group g) {
        Topic last = null;
        for (Topic t : topics.values()) {
            if (t.gid.equals(g.id) && !t.deleted && (last == null || t.lastActivity >= last.lastActivity)) last = t;
        }
        return last;
    }

    Msg lastMessage(Topic t) {
        return t.messageIds.isEmpty() ? null : messages.get(t.messageIds.get(t.messageIds.size() - 1));
    }

    JsonObject commendationType(String name) {
        for (JsonElement e : commendationTypes) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "name", "").equals(name) && !(o.has("deleted") && o.get("deleted").getAsBoolean())) return o;
        }
        return null;
    }

    String imageForType(String name) {
        return str(commendationType(name), "image", "");
    }

    int networkInt(String key) {
        return network.has(key) ? network.get(key).getAsInt() : 0;
    }

    int received(String uid) {
        int n = 0;
        for (Commend c : commendations.values()) if (c.to.equals(uid)) n++;
        return n;
    }

    int sent(String uid) {
        int n = 0;
        for (Commend c : commendations.values()) if (c.from.equals(uid)) n++;
        return n;
    }

    /** Points: each commendation received and each one sent counts the network's point value. */
    int score(String uid) {
        return received(uid) * networkInt("commendation_received_point_value") + sent(uid) * networkInt("commendation_sent_point_value");
    }

    // ---- JSON views, in the field names the app reads ----

    JsonObject networkJson() {
        JsonObject o = deepCopy(network);
        String agreement = str(o, "user_agreement", "");
        if (agreement.startsWith("/")) o.addProperty("user_agreement", httpBase + agreement);
        return o;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", u.id);
        o.addProperty("firstname", u.firstname);
        o.addProperty("lastname", u.lastname);
        o.addProperty("email", u.email);
        o.addProperty("avatar", u.avatar);
        o.addProperty("coverPhoto", u.coverPhoto);
        o.addProperty("about", u.about);
        o.addProperty("goal", u.goal);
        o.addProperty("position", u.position);
        o.addProperty("status", u.status);
        o.addProperty("mood_sticker", u.moodSticker);
        o.addProperty("network_admin", u.admin);
        o.addProperty("isVerified", u.verified);
        int received = received(u.id);
        o.addProperty("level", received == 0 ? 0 : 1 + received / 10);
        o.addProperty("suspensionTime", Math.max(0, (u.suspendedUntil - System.currentTimeMillis()) / 1000));
        o.addProperty("reachabilityStatus", u.reachabilityStatus);
        o.addProperty("reachabilityPermissionChat", true);
        o.addProperty("reachabilityPermissionTeam", true);
        o.addProperty("lastActivity", u.lastActivity);
        return o;
    }

    JsonObject groupJson(Group g, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", g.id);
        o.addProperty("name", g.name.isEmpty() ? memberNames(g, viewer) : g.name);
        o.addProperty("picture", g.picture);
        o.addProperty("type", g.type);
        o.addProperty("userCount", g.members.size());
        int media = 0;
        for (Msg m : messages.values()) {
            if (m.gid.equals(g.id) && !m.deleted && ("picture".equals(m.type) || "video".equals(m.type))) media++;
        }
        o.addProperty("mediaCount", media);
        o.addProperty("lastActivity", g.lastActivity);
        o.addProperty("archived", g.archivedBy.contains(viewer));
        Topic discussion = discussion(g);
        if (discussion != null) o.add("discussionThread", topicJson(discussion, viewer));
        Topic last = lastTopic(g);
        if (last != null) o.add("lastThread", topicJson(last, viewer));
        return o;
    }

    /** A chat with no name of its own goes by its other members' names, e.g. "Ann Lee, Cai Ng". */
    private String memberNames(Group g, String viewer) {
        List<String> names = new ArrayList<>();
        for (String uid : g.members) {
            User u = users.get(uid);
            if (u != null && !uid.equals(viewer)) names.add((u.firstname + " " + u.lastname).trim());
        }
        return String.join(", ", names);
    }

    JsonObject topicJson(Topic t, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", t.id);
        o.addProperty("gid", t.gid);
        o.addProperty("uid", t.uid);
        o.addProperty("name", t.name);
        o.addProperty("type", t.type);
        o.addProperty("created", t.created);
        o.addProperty("lastActivity", t.lastActivity);
        o.addProperty("openCount", t.openedBy.size());
        o.addProperty("readByCount", t.readBy.size());
        o.addProperty("isDeleted", t.deleted);
        o.addProperty("archived", t.archivedBy.contains(viewer));
        User creator = users.get(t.uid);
        if (creator != null) o.add("user", userJson(creator));
        Msg last = lastMessage(t);
        if (last != null) o.add("lastMessage", messageJson(last));
        return o;
    }

    JsonObject messageJson(Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", m.id);
        o.addProperty("tid", m.tid);
        o.addProperty("gid", m.gid);
        o.addProperty("uid", m.uid);
        o.addProperty("type", m.type);
        o.addProperty("data", m.data);
        o.addProperty("created", m.created);
        o.addProperty("lastEdited", m.lastEdited);
        o.addProperty("threadSegment", m.segment);
        if (m.ratio != null) o.addProperty("ratio", m.ratio);
        o.addProperty("deleted", m.deleted);
        User author = users.get(m.uid);
        if (author != null) o.add("user", userJson(author));
        Commend c = "commendation".equals(m.type) ? commendations.get(m.data) : null;
        if (c != null) o.add("commendation", commendationJson(c, false));
        return o;
    }

    JsonObject commendationJson(Commend c, boolean withMessage) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", c.id);
        o.addProperty("fromUserId", c.from);
        o.addProperty("toUserId", c.to);
        o.addProperty("type", c.type);
        o.addProperty("sticker", c.sticker);
        o.addProperty("message", c.message);
        o.addProperty("created", c.created);
        if (c.tid != null) o.addProperty("tid", c.tid);
        o.add("fromUser", userJson(users.get(c.from)));
        o.add("toUser", userJson(users.get(c.to)));
        if (withMessage && c.mid != null) {
            JsonObject message = messageJson(messages.get(c.mid));
            message.remove("commendation");
            o.add("threadMessage", message);
        }
        return o;
    }

    static JsonObject deepCopy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(element(item));
        return a;
    }

    static JsonElement element(Object item) {
        if (item == null) return com.google.gson.JsonNull.INSTANCE;
        if (item instanceof JsonElement) return (JsonElement) item;
        if (item instanceof Boolean) return new JsonPrimitive((Boolean) item);
        if (item instanceof Number) return new JsonPrimitive((Number) item);
        return new JsonPrimitive(item.toString());
    }
}
