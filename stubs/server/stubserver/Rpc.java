// Stand-in for the app's backend (not app code): every RPC method the app calls over the stream,
// working on the in-memory store. A reply is [null, result...]; a refusal is ["<message>"].
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.Store.Commend;
import stubserver.Store.Group;
import stubserver.Store.Msg;
import stubserver.Store.Pending;
import stubserver.Store.Topic;
import stubserver.Store.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Rpc {
    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static final List<String> MESSAGE_TYPES = Arrays.asList("text", "picture", "ack", "sticker", "commendation", "video");
    private final StubServer server;
    private final Store st;

    Rpc(StubServer server) {
        this.server = server;
        this.st = server.store;
    }

    JsonArray call(Stream.Conn c, String m, JsonArray p) {
        switch (m) {
            case "authenticate.login": return login(c, p);
            case "authenticate.register": return register(c, p);
            case "authenticate.verify": return verify(c, p);
            case "authenticate.resendCode": return resendCode(p);
            case "authenticate.resetPassword": return resetPassword(p);
            case "authenticate.logout":
                server.stream.bind(c, null);
                return ok(true);
        }
        if (!m.contains(".")) throw new Fail("Unknown method: " + m);
        User me = c.uid() == null ? null : st.users.get(c.uid());
        if (me == null) throw new Fail("Please sign in first");
        switch (m) {
            case "user.get": {
                JsonObject user = st.userJson(user(str(p, 0)));
                user.add("extras", user(str(p, 0)).extras);
                return ok(user);
            }
            case "user.update": return updateUser(c, me, obj(p, 0));
            case "user.updatePassword":
                if (!me.password.equals(str(p, 1))) throw new Fail("Your current password is incorrect");
                if (blank(str(p, 0))) throw new Fail("Please choose a new password");
                me.password = str(p, 0);
                return ok(true);
            case "user.updateProfileField": {
                boolean known = false;
                for (JsonElement f : st.network.getAsJsonArray("userProfileFields")) {
                    known |= Store.str(f.getAsJsonObject(), "_id", "").equals(str(p, 0));
                }
                if (!known) throw new Fail("Unknown profile field");
                me.extras.addProperty(str(p, 0), str(p, 1) == null ? "" : str(p, 1));
                return ok(true);
            }
            case "user.getContacts": {
                JsonArray users = new JsonArray();
                for (String uid : me.contacts) if (st.users.containsKey(uid)) users.add(st.userJson(st.users.get(uid)));
                return ok(users);
            }
            case "user.queryNetworkContacts": {
                List<User> users = new ArrayList<>(st.users.values());
                Collections.sort(users, BY_NAME);
                JsonArray page = new JsonArray();
                for (User u : page(users, obj(p, 0))) page.add(st.userJson(u));
                return ok(page);
            }
            case "user.addContact":
                me.contacts.add(user(str(p, 0)).id);
                return ok(true);
            case "user.removeContact":
                me.contacts.remove(user(str(p, 0)).id);
                return ok(true);
            case "user.clearAllNotifications":
                for (Topic t : st.topics.values()) if (st.groups.get(t.gid).members.contains(me.id)) t.readBy.add(me.id);
                return ok(true);
            case "user.clearDeviceQueue":
                server.stream.ack(c, p.size() > 0 && p.get(0).isJsonArray() ? p.get(0).getAsJsonArray() : new JsonArray());
                return ok(true);
            case "user.resetDeviceQueue":
                System.out.println("[stub] device " + c.deviceId + " of " + me.email + " reset its queue: " + str(p, 0));
                server.stream.resetQueue(c);
                return ok(true);

            case "group.getAllHome": {
                List<Group> list = new ArrayList<>();
                for (Group g : st.groups.values()) {
                    if (g.members.contains(me.id) && !"public".equals(g.type) && !g.archivedBy.contains(me.id)) list.add(g);
                }
                return ok(groups(list, me));
            }
            case "group.getAllPublic": {
                List<Group> list = new ArrayList<>();
                for (Group g : st.groups.values()) if ("public".equals(g.type)) list.add(g);
                return ok(groups(list, me));
            }
            case "broadcast.getGroups": {
                if (!flag("allow_broadcast")) throw new Fail("Broadcasts are not enabled in this network");
                List<Group> list = new ArrayList<>();
                for (Group g : st.groups.values()) {
                    boolean fits = "private".equals(g.type) || "public".equals(g.type) || ("announcement".equals(g.type) && me.admin);
                    if (fits && g.members.contains(me.id)) list.add(g);
                }
                return ok(groups(list, me));
            }
            case "group.getUsers": {
                JsonArray users = new JsonArray();
                for (String uid : visible(group(str(p, 0)), me).members) users.add(st.userJson(st.users.get(uid)));
                return ok(users);
            }
            case "group.create": return createGroup(c, me, obj(p, 0), p.size() > 1 && p.get(1).isJsonArray() ? p.get(1).getAsJsonArray() : new JsonArray(),
                    p.size() > 2 && p.get(2).isJsonPrimitive() && p.get(2).getAsBoolean());
            case "group.update": return updateGroup(c, me, member(group(str(p, 0)), me), obj(p, 1));
            case "group.addUser": {
                Group g = member(group(str(p, 0)), me);
                if ("direct_chat".equals(g.type)) throw new Fail("People can't be added to a direct message");
                g.members.add(user(str(p, 1)).id);
                pushGroup(c, g);
                return ok(true);
            }
            case "group.removeUser": {
                Group g = group(str(p, 0));
                User gone = user(str(p, 1));
                if (!g.members.contains(gone.id)) throw new Fail(gone.firstname + " is not a member of this group");
                member(g, me).members.remove(gone.id);
                pushGroup(c, g);
                return ok(true);
            }
            case "group.archive":
                member(group(str(p, 0)), me).archivedBy.add(me.id);
                return ok(true);
            case "group.getNotificationSetting": {
                String level = me.notification.get(group(str(p, 0)).id);
                return ok(level == null ? "all" : level);
            }
            case "group.setNotificationSetting": {
                Group g = visible(group(str(p, 0)), me);
                if (!Arrays.asList("all", "low", "none").contains(str(p, 1))) throw new Fail("Unknown notification level: " + str(p, 1));
                me.notification.put(g.id, str(p, 1));
                return ok(str(p, 1));
            }
            case "group.queryMedia": return queryMedia(me, obj(p, 0), obj(p, 1));

            case "thread.query": {
                JsonObject options = obj(p, 1);
                Group g = visible(group(Store.str(obj(p, 0), "gid", null)), me);
                List<Topic> list = new ArrayList<>();
                for (Topic t : st.topics.values()) {
                    boolean archived = t.archivedBy.contains(me.id);
                    if (t.gid.equals(g.id) && !t.deleted && (!options.has("archived") || options.get("archived").getAsBoolean() == archived)) list.add(t);
                }
                final int order = sortOrder(options);
                Collections.sort(list, new Comparator<Topic>() {
                    public int compare(Topic a, Topic b) {
                        return order * Long.compare(a.lastActivity, b.lastActivity);
                    }
                });
                JsonArray page = new JsonArray();
                for (Topic t : page(list, options)) page.add(st.topicJson(t, me.id));
                return ok(page);
            }
            case "message.query": {
                Topic t = topic(Store.str(obj(p, 0), "tid", null), me);
                List<Msg> list = new ArrayList<>();
                for (String mid : t.messageIds) list.add(st.messages.get(mid));
                if (sortOrder(obj(p, 1)) < 0) Collections.reverse(list);
                JsonArray page = new JsonArray();
                for (Msg msg : page(list, obj(p, 1))) page.add(st.messageJson(msg));
                return ok(page);
            }
            case "thread.sync": return syncThread(c, me, obj(p, 0));
            case "message.sync": return syncMessage(c, me, obj(p, 0));
            case "thread.markRead": {
                Topic t = topic(str(p, 0), me);
                t.openedBy.add(me.id);
                if (t.readBy.add(me.id)) pushTopic(c, t, false);
                return ok(true);
            }
            case "thread.setArchiveState": {
                Topic t = topic(str(p, 0), me);
                if (p.size() > 1 && p.get(1).getAsBoolean()) t.archivedBy.add(me.id); else t.archivedBy.remove(me.id);
                return ok(true);
            }
            case "thread.delete": {
                Topic t = topic(str(p, 0), me);
                if ("discussion".equals(t.type)) throw new Fail("The group's general discussion can't be deleted");
                t.deleted = true;
                pushTopic(c, t, false);
                return ok(true);
            }
            case "thread.typing": {
                Topic t = topic(str(p, 0), me);
                JsonObject typing = new JsonObject();
                typing.addProperty("tid", t.id);
                typing.addProperty("uid", me.id);
                for (String uid : st.groups.get(t.gid).members) if (!uid.equals(me.id)) server.stream.event(uid, "thread.typing", Store.array(typing), c);
                return ok(true);
            }

            case "search.users": {
                String term = str(p, 0) == null ? "" : str(p, 0).trim().toLowerCase();
                List<User> list = new ArrayList<>();
                for (User u : st.users.values()) {
                    String text = (u.firstname + " " + u.lastname + " " + u.email).toLowerCase();
                    if (!term.isEmpty() && text.contains(term)) list.add(u);
                }
                Collections.sort(list, BY_NAME);
                JsonArray users = new JsonArray();
                for (User u : list) users.add(st.userJson(u));
                return ok(users);
            }
            case "search.messages": return searchMessages(me, str(p, 0), str(p, 1));

            case "commendation.create": return createCommendation(c, me, obj(p, 0));
            case "commendation.get": {
                Commend found = st.commendations.get(str(p, 0));
                if (found == null) throw new Fail("Commendation not found");
                return ok(st.commendationJson(found, true));
            }
            case "commendation.getAllForUser": {
                User u = user(str(p, 0));
                String key = str(p, 1) == null ? "all" : str(p, 1);
                List<Commend> list = new ArrayList<>();
                for (Commend k : st.commendations.values()) {
                    boolean fits = "sent".equals(key) ? k.from.equals(u.id) : k.to.equals(u.id) && ("all".equals(key) || key.equals(k.type));
                    if (fits) list.add(0, k);
                }
                JsonArray array = new JsonArray();
                for (Commend k : list) array.add(st.commendationJson(k, true));
                return ok(array);
            }
            case "commendation.getScoreForUser": {
                User u = user(str(p, 0));
                JsonObject score = new JsonObject();
                score.addProperty("key", "all");
                int other = 0;
                for (Commend k : st.commendations.values()) if (k.to.equals(u.id) && st.commendationType(k.type) == null) other++;
                for (JsonElement e : st.commendationTypes) {
                    String name = Store.str(e.getAsJsonObject(), "name", "");
                    if (st.commendationType(name) == null) continue;
                    int n = 0;
                    for (Commend k : st.commendations.values()) if (k.to.equals(u.id) && k.type.equals(name)) n++;
                    score.addProperty(name, n);
                }
                score.addProperty("sent", st.sent(u.id));
                score.addProperty("other", other);
                score.addProperty("total", st.score(u.id));
                return ok(Store.array(score));
            }
            case "commendation.getLeaderboardUsers": {
                List<User> list = new ArrayList<>();
                for (User u : st.users.values()) if (st.score(u.id) > 0) list.add(u);
                Collections.sort(list, new Comparator<User>() {
                    public int compare(User a, User b) {
                        return Integer.compare(st.score(b.id), st.score(a.id));
                    }
                });
                JsonArray ranks = new JsonArray();
                JsonArray rank = null;
                int last = -1;
                for (User u : list) {
                    int score = st.score(u.id);
                    if (score != last) {
                        ranks.add(rank = new JsonArray());
                        last = score;
                    }
                    JsonObject row = new JsonObject();
                    row.addProperty("rank", ranks.size());
                    row.addProperty("score", score);
                    row.add("user", st.userJson(u));
                    rank.add(row);
                }
                return ok(ranks);
            }
            case "commendation.getStatusForUser": {
                User u = user(str(p, 0));
                return ok(st.received(u.id) + " received, " + st.sent(u.id) + " sent, " + st.score(u.id) + " points");
            }
        }
        throw new Fail("Unknown method: " + m);
    }

    // ---- authentication ----

    private JsonArray login(Stream.Conn c, JsonArray p) {
        String email = str(p, 0), password = str(p, 1), domain = str(p, 2);
        if (blank(email) || blank(password)) throw new Fail("Please enter your email and password");
        if (!blank(domain) && !email.contains("@")) email = email + "@" + domain;
        User u = st.userByEmail(email);
        if (u == null || !u.password.equals(password)) throw new Fail("Incorrect email or password");
        server.stream.bind(c, u.id);
        JsonObject result = new JsonObject();
        String agreement = Store.str(st.networkJson(), "user_agreement", "");
        if (!agreement.isEmpty()) result.addProperty("user_agreement", agreement);
        return ok(result);
    }

    private JsonArray register(Stream.Conn c, JsonArray p) {
        String email = str(p, 0) == null ? "" : str(p, 0).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address");
        if (st.userByEmail(email) != null) throw new Fail("An account already exists for " + email);
        if (!flag("allow_registration")) throw new Fail("Sign-up is closed for this network");
        if (blank(str(p, 3))) throw new Fail("Please choose a password");
        Pending pending = new Pending();
        pending.intentId = Store.newId();
        pending.email = email;
        pending.firstname = str(p, 1) == null ? "" : str(p, 1);
        pending.lastname = str(p, 2) == null ? "" : str(p, 2);
        pending.password = str(p, 3);
        pending.code = String.valueOf(1000 + new java.util.Random().nextInt(9000));
        pending.sessionId = c.session.id;
        st.pending.put(pending.intentId, pending);
        System.out.println("[stub] verification code for " + email + ": " + pending.code);
        JsonObject result = new JsonObject();
        result.addProperty("skipVerification", false);
        result.addProperty("inNetwork", st.invited.contains(email.toLowerCase()) || email.toLowerCase().endsWith("@" + st.emailDomain));
        result.addProperty("intentId", pending.intentId);
        return ok(result);
    }

    private Pending pending(String intentId) {
        Pending pending = intentId == null ? null : st.pending.get(intentId);
        if (pending == null) throw new Fail("This sign-up has expired, please start again");
        return pending;
    }

    private JsonArray verify(Stream.Conn c, JsonArray p) {
        Pending pending = pending(str(p, 0));
        if (!pending.code.equals(str(p, 1) == null ? "" : str(p, 1).trim())) throw new Fail("The verification code is incorrect");
        User u = server.createUser(pending.email, pending.password, pending.firstname, pending.lastname);
        st.pending.remove(pending.intentId);
        server.stream.bind(c, u.id);
        return ok(st.userJson(u));
    }

    private JsonArray resendCode(JsonArray p) {
        Pending pending = pending(str(p, 0));
        System.out.println("[stub] verification code for " + pending.email + ": " + pending.code);
        return ok(true);
    }

    private JsonArray resetPassword(JsonArray p) {
        String email = str(p, 0);
        if (blank(email)) throw new Fail("Please enter your email");
        if (!flag("allow_password_reset")) throw new Fail("Password reset is not available in this network");
        if (st.userByEmail(email) == null) throw new Fail("No account found for " + email.trim());
        System.out.println("[stub] password reset instructions sent to " + email.trim());
        return ok(true);
    }

    // ---- users and groups ----

    private JsonArray updateUser(Stream.Conn c, User me, JsonObject fields) {
        Store.User probe = new Store.User();
        String unknown = Store.applyProfile(probe, fields);
        if (unknown != null) throw new Fail("Can't change " + unknown);
        if ((fields.has("firstname") && blank(probe.firstname)) || (fields.has("lastname") && blank(probe.lastname))) {
            throw new Fail("Your name can't be empty");
        }
        Store.applyProfile(me, fields);
        server.pushUser(c, me);
        return ok(st.userJson(me));
    }

    private JsonArray createGroup(Stream.Conn c, User me, JsonObject spec, JsonArray uids, boolean archive) {
        String type = Store.str(spec, "type", "private");
        if (!Arrays.asList("private", "public", "direct_chat", "group_chat").contains(type)) throw new Fail("Groups of type " + type + " can't be created");
        Set<String> members = new LinkedHashSet<>();
        members.add(me.id);
        for (JsonElement e : uids) members.add(user(e.getAsString()).id);
        String name = Store.str(spec, "name", "").trim();
        if ("direct_chat".equals(type)) {
            if (members.size() != 2) throw new Fail("A direct message is between you and one other person");
            for (Group g : st.groups.values()) {
                if ("direct_chat".equals(g.type) && g.members.equals(members)) {
                    g.archivedBy.remove(me.id);
                    members.remove(me.id);
                    User other = st.users.get(members.iterator().next());
                    return ok(st.groupJson(g, me.id), "You already have a direct message with " + other.firstname + " " + other.lastname);
                }
            }
        } else if (("private".equals(type) || "public".equals(type)) && name.isEmpty()) {
            throw new Fail("Please give the workspace a name");
        }
        Group g = server.createGroup(type, name, Store.str(spec, "picture", ""), members);
        if (archive) g.archivedBy.add(me.id);
        pushGroup(c, g);
        return ok(st.groupJson(g, me.id));
    }

    private JsonArray updateGroup(Stream.Conn c, User me, Group g, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String value = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
            if ("name".equals(e.getKey())) {
                if (value.trim().isEmpty()) throw new Fail("The name can't be empty");
                g.name = value.trim();
            } else if ("picture".equals(e.getKey())) {
                g.picture = value;
            } else {
                throw new Fail("Can't change " + e.getKey());
            }
        }
        pushGroup(c, g);
        return ok(st.groupJson(g, me.id));
    }

    private JsonArray queryMedia(User me, JsonObject query, JsonObject options) {
        Group g = visible(group(Store.str(query, "gid", null)), me);
        Set<String> types = new HashSet<>(Arrays.asList("picture", "video"));
        JsonObject typeQuery = query.has("type") && query.get("type").isJsonObject() ? query.getAsJsonObject("type") : null;
        if (typeQuery != null && typeQuery.has("$in")) {
            types.clear();
            for (JsonElement t : typeQuery.getAsJsonArray("$in")) types.add(t.getAsString());
        }
        List<Msg> list = new ArrayList<>();
        for (Msg msg : st.messages.values()) {
            if (msg.gid.equals(g.id) && types.contains(msg.type) && !msg.deleted && !st.topics.get(msg.tid).deleted) list.add(msg);
        }
        if (sortOrder(options) < 0) Collections.reverse(list);
        JsonArray page = new JsonArray();
        for (Msg msg : page(list, options)) {
            JsonObject hit = new JsonObject();
            hit.add("message", st.messageJson(msg));
            hit.add("thread", st.topicJson(st.topics.get(msg.tid), me.id));
            page.add(hit);
        }
        return ok(page);
    }

    // ---- threads and messages ----

    private JsonArray syncThread(Stream.Conn c, User me, JsonObject spec) {
        String id = Store.str(spec, "_id", null);
        if (blank(id)) throw new Fail("A topic needs an _id");
        String name = Store.str(spec, "name", "").trim();
        Topic t = st.topics.get(id);
        if (t != null) {
            topic(id, me);
            if (name.isEmpty() && !"discussion".equals(t.type)) throw new Fail("A topic needs a name");
            t.name = name;
            t.archivedBy.remove(me.id);
            pushTopic(c, t, false);
        } else {
            Group g = join(group(Store.str(spec, "gid", null)), me);
            if (name.isEmpty()) throw new Fail("A topic needs a name");
            t = st.addTopic(id, g, me.id, name, System.currentTimeMillis());
            pushTopic(c, t, true);
        }
        return ok(st.topicJson(t, me.id));
    }

    private JsonArray syncMessage(Stream.Conn c, User me, JsonObject spec) {
        String id = Store.str(spec, "_id", null);
        if (blank(id)) throw new Fail("A message needs an _id");
        Msg m = st.messages.get(id);
        if (m != null) {
            if (!m.uid.equals(me.id)) throw new Fail("You can only change your own messages");
            if (spec.has("deleted") && spec.get("deleted").getAsBoolean()) {
                m.deleted = true;
            } else {
                if (spec.has("data")) m.data = Store.str(spec, "data", "");
                if (spec.has("ratio") && spec.get("ratio").isJsonPrimitive()) m.ratio = spec.get("ratio").getAsDouble();
            }
            m.lastEdited = System.currentTimeMillis();
            server.pushMessage(c, m, false);
        } else {
            Topic t = st.topics.get(Store.str(spec, "tid", null));
            if (t == null) throw new Fail("This conversation doesn't exist");
            if (t.deleted) throw new Fail("This topic was deleted");
            Group g = join(st.groups.get(t.gid), me);
            if ("announcement".equals(g.type) && !me.admin) throw new Fail("Only admins can post announcements");
            String type = Store.str(spec, "type", "text");
            if (!MESSAGE_TYPES.contains(type)) throw new Fail("Unknown message type: " + type);
            Double ratio = spec.has("ratio") && spec.get("ratio").isJsonPrimitive() ? spec.get("ratio").getAsDouble() : null;
            m = st.addMessage(id, t, me.id, type, Store.str(spec, "data", ""), ratio, System.currentTimeMillis());
            server.pushMessage(c, m, true);
        }
        return ok(st.messageJson(m));
    }

    private JsonArray searchMessages(User me, String term, String gid) {
        JsonArray hits = new JsonArray();
        String needle = term == null ? "" : term.trim().toLowerCase();
        if (needle.isEmpty()) return ok(hits);
        List<Msg> list = new ArrayList<>(st.messages.values());
        Collections.reverse(list);
        for (Msg msg : list) {
            Group g = st.groups.get(msg.gid);
            Topic t = st.topics.get(msg.tid);
            if (hits.size() == 30) break;
            if (!"text".equals(msg.type) || msg.deleted || t.deleted || !g.members.contains(me.id) || (gid != null && !gid.equals(g.id))) continue;
            if (!msg.data.toLowerCase().contains(needle)) continue;
            JsonObject hit = new JsonObject();
            hit.add("message", st.messageJson(msg));
            hit.add("thread", st.topicJson(t, me.id));
            hit.add("group", st.groupJson(g, me.id));
            JsonArray before = new JsonArray(), after = new JsonArray();
            if (msg.segment > 0) before.add(st.messageJson(st.messages.get(t.messageIds.get((int) msg.segment - 1))));
            if (msg.segment + 1 < t.messageIds.size()) after.add(st.messageJson(st.messages.get(t.messageIds.get((int) msg.segment + 1))));
            hit.add("messagesBefore", before);
            hit.add("messagesAfter", after);
            hits.add(hit);
        }
        return ok(hits);
    }

    private JsonArray createCommendation(Stream.Conn c, User me, JsonObject spec) {
        if (!flag("allow_commendation")) throw new Fail("Commendations are not enabled in this network");
        User to = user(Store.str(spec, "toUserId", null));
        if (to == me) throw new Fail("You can't commend yourself");
        String type = Store.str(spec, "type", "");
        if (st.commendationType(type) == null) throw new Fail("Unknown commendation type: " + type);
        String tid = Store.str(spec, "tid", null);
        if (tid != null) join(st.groups.get(topic(tid, me).gid), me);
        Commend k = st.addCommendation(me.id, to.id, type, Store.str(spec, "message", ""), tid, System.currentTimeMillis());
        if (!blank(Store.str(spec, "sticker", null))) k.sticker = Store.str(spec, "sticker", null);
        server.pushCommendation(c, k);
        return ok(st.commendationJson(k, true));
    }

    // ---- helpers ----

    private void pushGroup(Stream.Conn c, final Group g) {
        server.stream.enqueue(c, g.members, uid -> StubServer.payload("group", g.id, st.groupJson(g, uid)));
    }

    private void pushTopic(Stream.Conn c, final Topic t, final boolean isNew) {
        final Group g = st.groups.get(t.gid);
        server.stream.enqueue(c, g.members, uid -> {
            JsonObject thread = st.topicJson(t, uid);
            thread.addProperty("isNew", isNew);
            JsonObject payload = StubServer.payload("group", g.id, st.groupJson(g, uid));
            payload.add("thread", StubServer.payload(t.id, thread));
            return payload;
        });
    }

    private static final Comparator<User> BY_NAME = new Comparator<User>() {
        public int compare(User a, User b) {
            return (a.firstname + " " + a.lastname).compareToIgnoreCase(b.firstname + " " + b.lastname);
        }
    };

    private boolean flag(String key) {
        return st.network.has(key) && st.network.get(key).getAsBoolean();
    }

    private static <T> List<T> page(List<T> list, JsonObject options) {
        int skip = options.has("skip") ? Math.max(0, options.get("skip").getAsInt()) : 0;
        int limit = options.has("limit") ? options.get("limit").getAsInt() : list.size();
        return list.subList(Math.min(skip, list.size()), Math.min(list.size(), skip + Math.max(0, limit)));
    }

    /** options.sort.lastActivity: 1 oldest first, -1 newest first (the default). */
    private static int sortOrder(JsonObject options) {
        JsonObject sort = options.has("sort") && options.get("sort").isJsonObject() ? options.getAsJsonObject("sort") : new JsonObject();
        return sort.has("lastActivity") && sort.get("lastActivity").getAsInt() > 0 ? 1 : -1;
    }

    private JsonArray groups(List<Group> list, User me) {
        Collections.sort(list, new Comparator<Group>() {
            public int compare(Group a, Group b) {
                return Long.compare(b.lastActivity, a.lastActivity);
            }
        });
        JsonArray array = new JsonArray();
        for (Group g : list) array.add(st.groupJson(g, me.id));
        return array;
    }

    private User user(String id) {
        User u = id == null ? null : st.users.get(id);
        if (u == null) throw new Fail("User not found");
        return u;
    }

    private Group group(String id) {
        Group g = id == null ? null : st.groups.get(id);
        if (g == null) throw new Fail("Group not found");
        return g;
    }

    private Group member(Group g, User me) {
        if (!g.members.contains(me.id)) throw new Fail("You are not a member of " + (g.name.isEmpty() ? "this group" : g.name));
        return g;
    }

    /** Members see a group; anyone in the network sees a public one. */
    private Group visible(Group g, User me) {
        return "public".equals(g.type) ? g : member(g, me);
    }

    /** Writing into a public group makes the writer a member. */
    private Group join(Group g, User me) {
        if (g == null) throw new Fail("Group not found");
        if ("public".equals(g.type)) g.members.add(me.id);
        return member(g, me);
    }

    private Topic topic(String id, User me) {
        Topic t = id == null ? null : st.topics.get(id);
        if (t == null) throw new Fail("Topic not found");
        visible(st.groups.get(t.gid), me);
        return t;
    }

    static String str(JsonArray p, int i) {
        return p.size() > i && !p.get(i).isJsonNull() ? p.get(i).getAsString() : null;
    }

    static JsonObject obj(JsonArray p, int i) {
        return p.size() > i && p.get(i).isJsonObject() ? p.get(i).getAsJsonObject() : new JsonObject();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static JsonArray ok(Object... results) {
        JsonArray reply = Store.array(results);
        JsonArray withError = new JsonArray();
        withError.add(com.google.gson.JsonNull.INSTANCE);
        withError.addAll(reply);
        return withError;
    }
}
