// Stand-in for the app's backend (not app code): the WebSocket stream as the app's Stream.JSONSocket
// and JSONStream speak it. Packets are one digit and data (0 open, 2 ping, 3 pong, 4 message);
// messages are "<responder>|<json>" (1 RPC, 0 event, X system). It keeps the sessions named by the
// handshake's sessionId cookie and, per user and device, the queue of pushed records not yet acked.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

class Stream extends WebSocketServer {
    static final String SESSION_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static class Session {
        final String id;
        String uid;

        Session(String id) {
            this.id = id;
        }
    }

    static class Conn {
        final WebSocket ws;
        final Session session;
        final String deviceId;

        Conn(WebSocket ws, Session session, String deviceId) {
            this.ws = ws;
            this.session = session;
            this.deviceId = deviceId;
        }

        String uid() {
            return session.uid;
        }
    }

    private final StubServer server;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<WebSocket, Conn> conns = new ConcurrentHashMap<>();
    /** uid -> deviceId -> "type|_id" -> {type, _id, data}: records pushed and not yet acked. */
    private final Map<String, Map<String, LinkedHashMap<String, JsonObject>>> queues = new HashMap<>();
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception startError;

    Stream(StubServer server, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.server = server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        synchronized (server) {
            Map<String, String> cookies = new HashMap<>();
            String header = handshake.getFieldValue("Cookie");
            for (String pair : header == null ? new String[0] : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            // The app sends the id the server gave it as "s:<24 chars>.e".
            String cookie = cookies.get("sessionId");
            Session session = null;
            if (cookie != null && cookie.startsWith("s:") && cookie.endsWith(".e")) {
                session = sessions.get(cookie.substring(2, cookie.length() - 2));
            }
            if (session == null) {
                session = new Session(Store.newId(SESSION_ALPHABET));
                sessions.put(session.id, session);
            }
            String device = cookies.get("deviceId");
            Conn conn = new Conn(ws, session, device == null || device.isEmpty() ? "default" : device);
            conns.put(ws, conn);
            if (conn.uid() != null) queue(conn.uid(), conn.deviceId);
            send(conn, "0{\"pingInterval\":25000,\"pingTimeout\":60000}");
            JsonObject system = new JsonObject();
            system.addProperty("sessionId", session.id);
            system.add("data", server.connectData(conn));
            send(conn, "4X|" + system);
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        conns.remove(ws);
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Conn conn = conns.get(ws);
        if (conn == null || text.isEmpty()) return;
        char type = text.charAt(0);
        if (type == '2') {
            send(conn, "3pong");
        } else if (type == '4' && text.startsWith("41|")) {
            JsonObject request = new JsonParser().parse(text.substring(3)).getAsJsonObject();
            String method = request.get("m").getAsString();
            JsonElement params = request.get("p");
            JsonArray reply;
            synchronized (server) {
                try {
                    reply = server.rpc.call(conn, method, params != null && params.isJsonArray() ? params.getAsJsonArray() : new JsonArray());
                } catch (Rpc.Fail fail) {
                    reply = Store.array(fail.getMessage());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = Store.array("Server error in " + method + ": " + e);
                }
                JsonObject answer = new JsonObject();
                answer.add("id", request.get("id"));
                answer.add("p", reply);
                send(conn, "41|" + answer);
            }
        }
    }

    private void send(Conn conn, String frame) {
        try {
            conn.ws.send(frame);
        } catch (RuntimeException e) {
            // The socket closed meanwhile: queued records wait for the next connect.
        }
    }

    List<Conn> connsOf(String uid) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns.values()) if (uid.equals(c.uid())) list.add(c);
        return list;
    }

    /** Sends an event "40|{"e":channel,"p":p}|x" to the user's connected devices but one. */
    void event(String uid, String channel, JsonArray p, Conn except) {
        JsonObject event = new JsonObject();
        event.addProperty("e", channel);
        event.add("p", p);
        for (Conn c : connsOf(uid)) if (c != except) send(c, "40|" + event + "|x");
    }

    /**
     * Queues each user's payload ({"group":{id:{..}},"thread":..,"message":..,"commendation":..}) for
     * each of their devices, save the device the change came from, and sends it as an "enqueue"
     * event to those connected now. A record stays queued until the device acks it.
     */
    void enqueue(Conn origin, Collection<String> uids, Function<String, JsonObject> payloadFor) {
        for (String uid : uids) {
            JsonObject payload = payloadFor.apply(uid);
            if (payload == null || payload.entrySet().isEmpty()) continue;
            Map<String, LinkedHashMap<String, JsonObject>> devices = queues.get(uid);
            if (devices != null) for (Map.Entry<String, LinkedHashMap<String, JsonObject>> device : devices.entrySet()) {
                if (origin != null && uid.equals(origin.uid()) && device.getKey().equals(origin.deviceId)) continue;
                for (Map.Entry<String, JsonElement> section : payload.entrySet()) {
                    for (Map.Entry<String, JsonElement> record : section.getValue().getAsJsonObject().entrySet()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("type", section.getKey());
                        item.addProperty("_id", record.getKey());
                        item.add("data", record.getValue());
                        device.getValue().put(section.getKey() + "|" + record.getKey(), item);
                    }
                }
            }
            event(uid, "enqueue", Store.array(payload), origin);
        }
    }

    private LinkedHashMap<String, JsonObject> queue(String uid, String deviceId) {
        Map<String, LinkedHashMap<String, JsonObject>> devices = queues.get(uid);
        if (devices == null) queues.put(uid, devices = new HashMap<>());
        LinkedHashMap<String, JsonObject> queue = devices.get(deviceId);
        if (queue == null) devices.put(deviceId, queue = new LinkedHashMap<>());
        return queue;
    }

    /** The device's pending records in the enqueue shape, or null when none wait. */
    JsonObject queued(Conn conn) {
        LinkedHashMap<String, JsonObject> queue = queue(conn.uid(), conn.deviceId);
        if (queue.isEmpty()) return null;
        JsonObject payload = new JsonObject();
        for (JsonObject item : queue.values()) {
            String type = item.get("type").getAsString();
            if (!payload.has(type)) payload.add(type, new JsonObject());
            payload.getAsJsonObject(type).add(item.get("_id").getAsString(), item.get("data"));
        }
        return payload;
    }

    void ack(Conn conn, JsonArray items) {
        LinkedHashMap<String, JsonObject> queue = queue(conn.uid(), conn.deviceId);
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            queue.remove(Store.str(item, "type", "") + "|" + Store.str(item, "_id", ""));
        }
    }

    void resetQueue(Conn conn) {
        queue(conn.uid(), conn.deviceId).clear();
    }

    void bind(Conn conn, String uid) {
        conn.session.uid = uid;
        if (uid != null) queue(uid, conn.deviceId);
    }

    void unbindUser(String uid) {
        for (Session s : sessions.values()) if (uid.equals(s.uid)) s.uid = null;
    }
}
