/*
 * Sends RPC calls and routes server events over a JSONSocket that it builds from a host and port
 * and then owns. An outgoing call is turned into JSON through wrap, its callback is stored under a
 * rising id, and the call is sent as a type char, a bar and the JSON. The socket hands each
 * incoming message back to didReceiveMessage, where the first char selects an RPC reply, a channel
 * event or a session message. All callbacks are posted to the main looper. Connection changes are
 * passed on to the delegate, and a disconnect fails every pending RPC. Connecting and
 * disconnecting use the delegate without a null check, so it must be set before connectToServer is
 * called.
 */
package com.syvavia.Stream;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class JSONStream {

    private static final String TAG = "JSONSTREAM";

    private static final String SESSION_ID_COOKIE_KEY = "sessionId";
    private static final String API_VERSION_KEY = "apiVersion";

    /**
     * These chars lead each message in both directions, and a one-char separator follows them, as
     * sendMessage builds it and substring(2) skips it.
     */
    private static final char RESPONDER_TYPE_EVENT = '0';
    private static final char RESPONDER_TYPE_RPC = '1';
    private static final char RESPONDER_TYPE_SYSTEM = 'X';

    /**
     * The lists themselves are plain ArrayLists, so they are read and changed only inside this
     * object's synchronized methods.
     */
    private ConcurrentHashMap<String, ArrayList<StreamRunnable>> bindCallbacks;
    /**
     * An entry leaves this map exactly once: through its reply, a failed send or didDisconnect,
     * whichever calls remove first.
     */
    private ConcurrentHashMap<Integer, StreamRunnable> rpcCallbacks;
    private Handler handler;
    private JSONSocket socket;
    /**
     * Changed only under the lock in rpcWithParametersAndCallback. It rises after every call,
     * including calls with no callback and calls whose send failed.
     */
    private int rpcId;
    public JSONStreamDelegate delegate;

    public static final String RPC_ERROR = "RPC Error";
    public static final String DEVICE_DISCONNECTED = "Device Disconnected";

    public JSONStream(String host, int port, boolean secure) {
        this.bindCallbacks = new ConcurrentHashMap<>();
        this.rpcCallbacks = new ConcurrentHashMap<>();

        this.rpcId = 1;

        String protocol = secure ? "wss": "ws";
        String connection = String.format("%s://%s:%d", protocol, host, port);
        socket = new JSONSocket(connection, this, secure);
        // Every callback runs on the main thread, whatever thread the socket delivers messages on.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Coerces an object into a valid JSONObject parameter
     *
     * @param o the object to be coerced
     * @return valid JSONObject parameter, or null if coercion failed
     */
    private static Object wrap(Object o) {
        // The checks run in order: null, JSON values passed through, the NULL sentinel,
        // collections, arrays and maps converted recursively, boxed primitives and strings kept as
        // they are, other java.* objects turned into their toString, and anything else mapped to
        // null.
        if (o == null) {
            return null;
        }

        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }

        // This uses o's own equals, so it matches the sentinel itself and any object whose equals
        // accepts it.
        if (o.equals(NULL)) {
            return null;
        }

        try {
            if (o instanceof Collection) {
                return fromCollection((Collection) o);

            } else if (o.getClass().isArray()) {
                return fromArray(o);
            }
            if (o instanceof Map) {
                return fromMap((Map) o);
            }
            if (o instanceof Boolean ||
                    o instanceof Byte ||
                    o instanceof Character ||
                    o instanceof Double ||
                    o instanceof Float ||
                    o instanceof Integer ||
                    o instanceof Long ||
                    o instanceof Short ||
                    o instanceof String) {
                return o;
            }
            // For example, a java.util.Date becomes its string form. Any exception thrown while
            // converting is swallowed, and the value becomes null.
            if (o.getClass().getPackage().getName().startsWith("java.")) {
                return o.toString();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private static JSONObject fromMap(Map copyFrom) throws JSONException {
        JSONObject created = new JSONObject();
        Map<?, ?> contentsTyped = copyFrom;
        for (Map.Entry<?, ?> entry : contentsTyped.entrySet()) {
            /*
             * Check that keys are non-null and of the proper type.
             */
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            // JSONObject.put with a null value removes the key, so entries whose value cannot be
            // converted are left out of the result.
            created.put(key, wrap(entry.getValue()));
        }
        return created;
    }

    private static JSONArray fromCollection(Collection copyFrom) {
        JSONArray result = new JSONArray();
        if (copyFrom == null) { return result; }
        // Null elements still take a slot, so the indexes match the source collection.
        for (Object obj : copyFrom) { result.put(wrap(obj)); }
        return result;
    }

    private static JSONArray fromArray(Object array) throws JSONException {
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        }
        final int length = Array.getLength(array);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < length; ++i) {
            jsonArray.put(wrap(Array.get(array, i)));
        }
        return jsonArray;
    }

    /**
     * For example, "1|{...}" is an RPC reply with body "{...}". A message shorter than two chars
     * throws, and the catch below handles it.
     */
    public void didReceiveMessage(String message) {
        try {
            char type = message.charAt(0);
            String data = message.substring(2);

            switch (type) {
                case RESPONDER_TYPE_RPC:
                    parseRpcJSON(data);
                    break;

                case RESPONDER_TYPE_EVENT:
                    parseEventJSON(data);
                    break;

                case RESPONDER_TYPE_SYSTEM:
                    JSONObject root = new JSONObject(data);
                    String sessionId = root.getString(SESSION_ID_COOKIE_KEY);
                    // The delegate may return a different value to store as the cookie, or null to
                    // leave the cookie as it is. The stored cookie is sent in the handshake of the
                    // next connection.
                    String cookieValue = delegate.didSetSessionId(this, sessionId);
                    if (cookieValue != null) {
                        setSessionId(cookieValue);
                    }
                    // Server will send data at connection time, we'll return it for the delegate handler to deal with
                    JSONObject extraData = root.getJSONObject("data");
                    if (extraData != null) {
                        delegate.didReceiveConnectionData(extraData);
                    }
                    break;

                default:
                    Timber.e(new Exception(), "Undefined responder type: %s", type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void parseEventJSON(String data) {
        try {
            // The JSON payload comes before the last | in the event string
            int idx = data.lastIndexOf("|");
            if (idx == -1) {
                Timber.e(new Exception(), "Improperly formatted event string: %s", data);
            } else {
                String jsonData = data.substring(0, idx);
                JSONObject root = new JSONObject(jsonData);
                String channel = root.getString("e");
                JSONArray results = root.getJSONArray("p");
                ArrayList<StreamRunnable> callbacks = bindCallbacks.get(channel);
                if (callbacks != null) {
                    for (StreamRunnable callback : callbacks) {
                        // Each post carries this event's own results, so a runnable shared between
                        // channels is given the right array when it runs.
                        WrappedStreamRunnable r = new WrappedStreamRunnable(callback, results);
                        handler.post(r);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseRpcJSON(String data) {
        try {
            JSONObject root = new JSONObject(data);
            int rid = root.getInt("id");
            JSONArray results = root.getJSONArray("p");
            JSONObject error = root.optJSONObject("e");
            // Each id is answered once: the reply or didDisconnect, whichever takes the callback
            // from the map first, and a repeated reply is ignored.
            StreamRunnable callback = rpcCallbacks.remove(rid);
            if (callback != null) {
                if (error == null) {
                    callback.addResults(results);
                    handler.post(callback);
                } else {
                    Timber.e("RPC Error: %s", error.toString());
                    // The server's error object is only logged. The callback sees just the
                    // RPC_ERROR string as results[0].
                    JSONArray array = new JSONArray(new ArrayList<String>() {{
                        add(RPC_ERROR);
                    }});
                    callback.addResults(array);
                    handler.post(callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void didDisconnect() {
        // ConcurrentHashMap allows removal while iterating. A null from remove means a reply or a
        // failed send took that callback first.
        for (Integer id : rpcCallbacks.keySet()) {
            final StreamRunnable callback = rpcCallbacks.remove(id);
            if (callback == null) {
                continue;
            }
            JSONArray array = new JSONArray(new ArrayList<String>() {{
                add(DEVICE_DISCONNECTED);
            }});
            callback.addResults(array);
            handler.post(callback);
        }
        rpcCallbacks.clear();
        delegate.streamDidDisconnect(this);
    }

    public void didReconnect(long latency) {
        delegate.streamDidReconnect(this, latency);
    }

    public void didConnect(long latency) {
        delegate.streamDidConnect(this, latency);
    }

    private boolean sendMessage(String message, char type) {
        // For example, type '1' and body {"id":3} become "1|{"id":3}". JSONSocket then puts its
        // packet-type digit in front. The result is false when the socket is not open.
        String toSend = type + "|" + message;
        return socket.sendMessage(toSend);
    }

    public String getSessionId() {
        return socket.getCookie(SESSION_ID_COOKIE_KEY);
    }

    public void setCookie(String key, String value) {
        socket.setCookie(key, value);
    }

    public void setApiVersion(Integer apiVersion) {
        // A null apiVersion throws a NullPointerException here.
        setCookie(API_VERSION_KEY, apiVersion.toString());
    }

    public void setSessionId(String sessionId) {
        setCookie(SESSION_ID_COOKIE_KEY, sessionId);
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void connectToServer() {
        delegate.streamWillConnect(this);
        // The delegate hears streamWillConnect even when the socket ignores the call because it is
        // already connecting or open.
        socket.connectToServer();
    }

    public void registerSocketConnectEventBus() {
        socket.registerSocketConnectEventBus();
    }

    /**
     * Event listeners bind to stream.* using this method
     *
     * @param channel  The channel to listen to
     * @param callback Code to run
     */
    public synchronized void bindWithCallback(String channel, StreamRunnable callback) {
        // Callbacks are appended with no check for duplicates, so a callback bound twice runs
        // twice for each event.
        ArrayList<StreamRunnable> callbackArray = bindCallbacks.get(channel);
        if (callbackArray == null) {
            callbackArray = new ArrayList<>();
        }
        callbackArray.add(callback);
        bindCallbacks.put(channel, callbackArray);
    }

    public synchronized void unbind(String channel) {
        ArrayList<StreamRunnable> callbackArray = bindCallbacks.get(channel);
        if (callbackArray != null) {
            // The channel key stays in the map with an empty list, so a later bind adds to that
            // same list.
            callbackArray.clear();
        }
    }

    private synchronized void rpcWithParametersAndCallback(final String method, Object[] params, final StreamRunnable callback) {

        // For example, rpcId 7, method m and params {5} give {"id":7,"m":"m","p":[5]}.
        JSONObject json = new JSONObject(new HashMap<String, Object>() {{
            put("id", rpcId);
            put("m", method);
            put("p", wrap(params));
        }});

        String message = json.toString();
        Timber.d("RPC call: %s", message);

        // Stored before sending: the reply can arrive on the socket's thread before send returns.
        if (callback != null) {
            rpcCallbacks.put(rpcId, callback);
        }
        boolean success = sendMessage(message, RESPONDER_TYPE_RPC);

        if (callback != null) {
            if (!success) {
                // The failed send gives no reply, so the callback is removed and receives
                // DEVICE_DISCONNECTED straight away.
                rpcCallbacks.remove(rpcId);
                JSONArray array = new JSONArray(new ArrayList<String>() {{
                    add(DEVICE_DISCONNECTED);
                }});
                callback.addResults(array);
                handler.post(callback);
            }
        }
        rpcId++;
    }

    public abstract static class StandardRpcCallback {
        /**
         * Called when the call fails
         *
         * @param message The error string returned by the server
         */
        public abstract void error(String message);

        public void result(Object result) {

        }

        public void result(Object result0, Object result1) {

        }
    }

    /**
     * A List is not an Object[], so it is sent as a single parameter. For example, [1,2] gives
     * "p":[[1,2]].
     */
    public void rpcWithParametersAndStandardCallback(final String method, Object parameters, final StandardRpcCallback callback) {
        Object[] parametersArray;
        if (parameters == null) {
            parametersArray = new Object[]{};
        } else if (parameters instanceof Object[]) {
            parametersArray = (Object[]) parameters;
        } else {
            parametersArray = new Object[]{parameters};
        }
        final StreamRunnable runnable = new StreamRunnable() {
            @Override
            public void run() {
                // Slot 0 holds the error, and optString turns JSON null into "null". For example,
                // [null,{..}] calls result(obj), [null] calls result(null), and ["RPC Error"]
                // calls error. Slots after 2 are ignored, and empty results call nothing.
                if (callback != null && results.length() > 0) {
                    String error = results.optString(0);
                    if (error == null || error.equals("null")) {
                        if (results.length() == 2) {
                            Object result = results.opt(1);
                            callback.result(result);
                        } else if (results.length() > 2) {
                            callback.result(results.opt(1), results.opt(2));
                        } else {
                            callback.result(null);
                        }
                    } else {
                        callback.error(error);
                    }
                }
            }
        };
        rpcWithParametersAndCallback(method, parametersArray, runnable);

    }

    /**
     * Sentinel that wrap() treats as a JSON null.
     */
    private static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            // This returns true for the sentinel itself and for null. toString gives "null" to
            // match JSON.
            return o == this || o == null;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * The runnable we need to have filled for the callback for rpcs
     */
    public static abstract class StreamRunnable implements Runnable {
        // The array of results from the server for this rpc
        public JSONArray results;

        /**
         * Each call replaces the array, so a shared runnable sees whichever results were added
         * last.
         */
        public void addResults(JSONArray results) {
            this.results = results;
        }

        public abstract void run();
    }

    /**
     * Events can share the same StreamRunnable, so the results array is passed in alongside it.
     * This holds the runnable and the results array it should receive.
     */
    public static class WrappedStreamRunnable implements Runnable {
        StreamRunnable runnable;
        JSONArray results;

        public WrappedStreamRunnable(StreamRunnable runnable, JSONArray results) {
            this.runnable = runnable;
            this.results = results;
        }

        /**
         * Both steps run together on the main thread, so the results set here cannot be replaced
         * before run reads them.
         */
        public void run() {
            runnable.addResults(results);
            runnable.run();
        }
    }

    /**
     * streamWillConnect runs on the thread that calls connectToServer, while the connect,
     * reconnect and disconnect methods run on socket or timer threads. didSetSessionId returns the
     * cookie value to store, or null.
     */
    public interface JSONStreamDelegate {
        void streamWillConnect(JSONStream stream);

        void streamDidConnect(JSONStream stream, long latency);

        void streamDidDisconnect(JSONStream stream);

        void streamDidReconnect(JSONStream stream, long latency);

        String didSetSessionId(JSONStream stream, String sessionId);

        void didReceiveConnectionData(JSONObject data);
    }
}
