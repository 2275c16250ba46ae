// Stand-in for the app's backend (not app code): a plain Java server on 127.0.0.1 with the app's
// WebSocket stream (Stream, Rpc) and its HTTP paths (Http), on an in-memory store seeded from one
// data file. Tests start it in-process (StubServer.start(0, 0, file)) and point the app's system
// property eko.server at setting(); main() starts it from the command line and reads admin
// commands (say, logout, suspend, upgrade, alert, reset) from standard input, and runs until stopped.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import stubserver.Store.Commend;
import stubserver.Store.Group;
import stubserver.Store.Msg;
import stubserver.Store.Pending;
import stubserver.Store.Topic;
import stubserver.Store.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class StubServer {
    final Store store;
    final Stream stream;
    final Rpc rpc;
    private final Http http;
    private JsonObject upgradeInfo;
    private String alert;

    private StubServer(int streamPort, int httpPort, File dataFile) throws Exception {
        store = new Store(dataFile);
        rpc = new Rpc(this);
        stream = new Stream(this, streamPort);
        http = new Http(this, httpPort);
        store.httpBase = "http://127.0.0.1:" + http.port();
        upgradeOff();
    }

    /** Starts the server; a port of 0 takes a free one. */
    public static StubServer start(int streamPort, int httpPort, File dataFile) {
        try {
            StubServer server = new StubServer(streamPort, httpPort, dataFile);
            server.stream.start();
            server.stream.started.await();
            if (server.stream.startError != null) throw server.stream.startError;
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server did not start: " + e, e);
        }
    }

    public int streamPort() {
        return stream.getPort();
    }

    public int httpPort() {
        return http.port();
    }

    /** The value of the app's system property eko.server. */
    public String setting() {
        return "ws://127.0.0.1:" + streamPort() + ",http://127.0.0.1:" + httpPort();
    }

    public void stop() {
        http.stop();
        try {
            stream.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- admin commands ----

    /** A text message from that user in that thread, pushed like any other. Returns its id. */
    public synchronized String say(String email, String threadId, String text) {
        User u = existing(email);
        Topic t = store.topics.get(threadId);
        if (t == null) throw new IllegalArgumentException("No thread " + threadId);
        Group g = store.groups.get(t.gid);
        if ("public".equals(g.type)) g.members.add(u.id);
        if (!g.members.contains(u.id)) throw new IllegalArgumentException(email + " is not a member of " + t.gid);
        Msg m = store.addMessage(Store.newId(), t, u.id, "text", text, null, System.currentTimeMillis());
        pushMessage(null, m, true);
        return m.id;
    }

    /** Signs the user out everywhere: event user.logout to their devices; their sessions lose the user. */
    public synchronized void logout(String email) {
        User u = existing(email);
        stream.event(u.id, "user.logout", new JsonArray(), null);
        stream.unbindUser(u.id);
    }

    /** Suspends the user for that many seconds: event user.suspend [{suspensionTime}]. */
    public synchronized void suspend(String email, long seconds) {
        User u = existing(email);
        u.suspendedUntil = System.currentTimeMillis() + seconds * 1000;
        JsonObject suspension = new JsonObject();
        suspension.addProperty("suspensionTime", seconds);
        stream.event(u.id, "user.suspend", Store.array(suspension), null);
    }

    /** The upgradeInfo of the next connects: available, with that required flag, link and message. */
    public synchronized void upgrade(boolean required, String link, String message) {
        upgradeInfo = new JsonObject();
        upgradeInfo.addProperty("available", true);
        upgradeInfo.addProperty("required", required);
        upgradeInfo.addProperty("link", link);
        upgradeInfo.addProperty("message", message);
    }

    public synchronized void upgradeOff() {
        upgradeInfo = new JsonObject();
        upgradeInfo.addProperty("available", false);
        upgradeInfo.addProperty("required", false);
    }

    /** The alert of the next connects; null turns it off (the connect data then holds JSON null). */
    public synchronized void alert(String text) {
        alert = text;
    }

    /** The user's next connect data has reset:true. */
    public synchronized void reset(String email) {
        existing(email).resetPending = true;
    }

    /** The verification code of the latest pending sign-up for that email, or null. */
    public synchronized String pendingCode(String email) {
        String code = null;
        for (Pending p : store.pending.values()) if (p.email.equalsIgnoreCase(email)) code = p.code;
        return code;
    }

    private User existing(String email) {
        User u = store.userByEmail(email);
        if (u == null) throw new IllegalArgumentException("No user " + email);
        return u;
    }

    /** Runs one admin line; returns what to print. */
    synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 4);
        switch (w[0]) {
            case "say":
                return "said " + say(w[1], w[2], w[3]);
            case "logout":
                logout(w[1]);
                return "logged out " + w[1];
            case "suspend":
                suspend(w[1], Long.parseLong(w[2]));
                return "suspended " + w[1];
            case "upgrade":
                if ("off".equals(w[1])) upgradeOff(); else upgrade(Boolean.parseBoolean(w[1]), w[2], w.length > 3 ? w[3] : "");
                return "upgrade " + upgradeInfo;
            case "alert": {
                String text = line.trim().substring(5).trim();
                alert("off".equals(text) ? null : text);
                return "alert " + alert;
            }
            case "reset":
                reset(w[1]);
                return "reset " + w[1];
            default:
                return "commands: say <email> <threadId> <text> | logout <email> | suspend <email> <seconds> | "
                        + "upgrade <required true|false> <link> <message> | upgrade off | alert <text> | alert off | reset <email>";
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("eko.server=" + server.setting());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            try {
                System.out.println(server.command(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        // Without more input the server goes on serving until the process is stopped.
    }

    // ---- what the stream sends ----

    /** The data of the "4X" connect message for this connection. */
    JsonObject connectData(Stream.Conn c) {
        JsonObject data = new JsonObject();
        User u = c.uid() == null ? null : store.users.get(c.uid());
        if (u != null) {
            data.add("user", store.userJson(u));
            data.add("network", store.networkJson());
            data.add("commendationTypes", store.commendationTypes);
            data.add("supportGroup", store.groupJson(supportGroup(u), u.id));
            for (Group g : store.groups.values()) {
                if ("announcement".equals(g.type) && g.members.contains(u.id)) {
                    data.add("announcementGroup", store.groupJson(g, u.id));
                    break;
                }
            }
            JsonObject queued = stream.queued(c);
            if (queued != null) data.add("eventQueue", queued);
            if (u.resetPending) {
                u.resetPending = false;
                data.addProperty("reset", true);
                c.session.uid = null;
            }
        }
        data.add("upgradeInfo", upgradeInfo);
        if (upgradeInfo.get("available").getAsBoolean() && !upgradeInfo.get("required").getAsBoolean()) {
            data.addProperty("shouldUpgrade", true);
        }
        data.add("stickers", store.stickers);
        data.addProperty("currentTime", System.currentTimeMillis());
        data.add("alert", alert == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(alert));
        return data;
    }

    /** The user's own support group (its first member is the user), made with the admins when missing. */
    private Group supportGroup(User u) {
        for (Group g : store.groups.values()) {
            if ("support".equals(g.type) && g.members.iterator().next().equals(u.id)) return g;
        }
        Set<String> members = new java.util.LinkedHashSet<>();
        members.add(u.id);
        for (User admin : store.users.values()) if (admin.admin) members.add(admin.id);
        return createGroup("support", "Support", "", members);
    }

    User createUser(String email, String password, String firstname, String lastname) {
        User u = new User();
        u.id = Store.newId();
        u.email = email;
        u.password = password;
        u.firstname = firstname;
        u.lastname = lastname;
        u.lastActivity = System.currentTimeMillis();
        store.users.put(u.id, u);
        for (Group g : store.groups.values()) if ("announcement".equals(g.type)) g.members.add(u.id);
        return u;
    }

    /** A group with its members and its discussion thread. */
    Group createGroup(String type, String name, String picture, Set<String> members) {
        Group g = new Group();
        g.id = Store.newId();
        g.type = type;
        g.name = name;
        g.picture = picture;
        g.members.addAll(members);
        g.created = g.lastActivity = System.currentTimeMillis();
        store.groups.put(g.id, g);
        store.addTopic(Store.newId(), g, members.iterator().next(), name, g.created).type = "discussion";
        return g;
    }

    static JsonObject payload(String id, JsonObject record) {
        JsonObject section = new JsonObject();
        section.add(id, record);
        return section;
    }

    static JsonObject payload(String type, String id, JsonObject record) {
        JsonObject payload = new JsonObject();
        payload.add(type, payload(id, record));
        return payload;
    }

    /** Pushes the message with its thread and group to the group's members (isNew marks a new one). */
    void pushMessage(Stream.Conn origin, final Msg m, final boolean isNew) {
        final Group g = store.groups.get(m.gid);
        final Topic t = store.topics.get(m.tid);
        stream.enqueue(origin, g.members, uid -> {
            JsonObject payload = payload("group", g.id, store.groupJson(g, uid));
            payload.add("thread", payload(t.id, store.topicJson(t, uid)));
            JsonObject message = store.messageJson(m);
            message.addProperty("isNew", isNew);
            payload.add("message", payload(m.id, message));
            return payload;
        });
    }

    /** Pushes the commendation to its receiver, and its thread message (if any) to that group's members. */
    void pushCommendation(Stream.Conn origin, final Commend k) {
        Set<String> uids = new HashSet<>();
        uids.add(k.to);
        final Msg m = k.mid == null ? null : store.messages.get(k.mid);
        if (m != null) uids.addAll(store.groups.get(m.gid).members);
        stream.enqueue(origin, uids, uid -> {
            JsonObject payload = new JsonObject();
            if (m != null && store.groups.get(m.gid).members.contains(uid)) {
                Group g = store.groups.get(m.gid);
                payload.add("group", payload(g.id, store.groupJson(g, uid)));
                payload.add("thread", payload(m.tid, store.topicJson(store.topics.get(m.tid), uid)));
                JsonObject message = store.messageJson(m);
                message.addProperty("isNew", true);
                payload.add("message", payload(m.id, message));
            }
            if (uid.equals(k.to)) payload.add("commendation", payload(k.id, store.commendationJson(k, true)));
            return payload;
        });
    }

    /**
     * A changed user reaches the others inside records that carry it: the user's latest message in
     * each group they share (its "user" is upserted on arrival).
     */
    void pushUser(Stream.Conn origin, User u) {
        for (Group g : store.groups.values()) {
            if (!g.members.contains(u.id)) continue;
            Msg latest = null;
            for (Msg m : store.messages.values()) if (m.gid.equals(g.id) && m.uid.equals(u.id)) latest = m;
            if (latest != null) pushMessage(origin, latest, false);
        }
    }
}
