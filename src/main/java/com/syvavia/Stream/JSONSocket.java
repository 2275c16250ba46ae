package com.syvavia.Stream;

import android.os.Build;
import android.util.Log;

import com.syvavia.EventBus.SocketConnectEventBus;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames every websocket text message as a one-digit packet type followed by its data. It keeps
 * the link alive with a ping timer, detects silence with a watchdog and schedules reconnects.
 * Connection events go to the owning JSONStream.
 */
public class JSONSocket {

    private static final String TAG = "SOCKET";
    private EkoWebSocketClient client;
    private URI connection;
    private JSONStream stream;
    private Map<String, String> cookies;
    private boolean secure;
    private ScheduledExecutorService pingTimer;
    private int pingInterval;
    private int pingTimeout;

    // The last recorded state of the socket
    private ConnectionState oldState = ConnectionState.CONNECTION_STATE_DEFAULT;
    private boolean wasConnected;

    // To track connection latency
    private long connectionStartTime;

    // Watchdog to detect disconnections from the server
    private boolean watchdogKicked;
    private ScheduledExecutorService watchdogTimer;

    // Used in order to limit reconnection attempts
    private static final int RECONNECT_INTERVAL = 2000;
    private AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    private ScheduledExecutorService reconnectTimer;
    private ScheduledFuture<?> reconnect;

    // This is the code used in the close call when the user wants to close the socket
    private int WEBSOCKET_CLOSE_CODE_CLIENT = 1000;

    /**
     * URI.create throws IllegalArgumentException on a malformed address. The reconnect timer is
     * created once here and reused for every reconnect.
     */
    public JSONSocket(String connection, JSONStream stream, boolean secure) {
        this.stream = stream;
        this.connection = URI.create(connection);
        this.secure = secure;
        cookies = new HashMap<>();
        reconnectTimer = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Cancels a pending reconnect, then closes the socket if it is neither closed nor closing, and
     * reports the disconnect.
     */
    public void disconnect() {
        EkoWebSocketClient closing = null;
        synchronized (this) {
            if (reconnect != null && reconnect.cancel(false)) {
                reconnectScheduled.set(false);
            }
            boolean isConnected = true;
            // A missing, closing or closed client makes the close a no-op, so repeated calls report
            // the disconnect at most once.
            if(client == null || client.getReadyState() == WebSocket.READYSTATE.CLOSED || client.getReadyState() == WebSocket.READYSTATE.CLOSING) {
                isConnected = false;
            }
            if (isConnected) {
                closing = client;
                cleanupSocket();
            }
        }
        // Closed outside the lock: the library reports a dropped link holding its own lock, and
        // that report (onClose, tryReconnect) waits for this one. The client let go of above no
        // longer reconnects.
        if (closing != null) {
            closing.close();
            setSocketState(ConnectionState.CONNECTION_STATE_DISCONNECTED);
        }
    }

    /**
     * Synchronized, since this can be called manually or from the reconnect timer.
     *
     * We don't want to connect twice and leave a dangling socket.
     */
    public synchronized void connectToServer() {
        Log.v(TAG, "Trying to connect to server...");
        // A client that is connecting, open or not yet connected is kept, so overlapping calls
        // never start a second socket.
        if (client != null &&
                (client.getReadyState() == WebSocket.READYSTATE.CONNECTING || client.getReadyState() == WebSocket.READYSTATE.OPEN ||
                        client.getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED)) {
            Log.v(TAG, "Already connected to server, returning. " + client.getReadyState());
            if (client.getReadyState() == WebSocket.READYSTATE.OPEN) {
                // Make sure we indicate that we are actually connected if it's a reconnection call
                stream.didConnect(System.currentTimeMillis() - connectionStartTime);
            }
            return;
        }

        // Stops the previous socket's ping and watchdog before a new client replaces it, so their
        // ticks never act on the new connection.
        cleanupSocket();
        // This is the start point for the latency reported when the socket opens.
        connectionStartTime = new Date().getTime();

        // Cookies are sent in the Cookie header of the handshake
        client = new EkoWebSocketClient(connection, formatCookieString(cookies));
        try {
            if (secure) {
                SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                // The library connects the socket by host name, and the handshake then checks that
                // name against the server's certificate. Android has the check from API 24, and the
                // manifest's minimum is lower.
                if (Build.VERSION.SDK_INT >= 24) {
                    SSLParameters parameters = socket.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(parameters);
                }
                client.setSocket(socket);
            }

            // The library connects on its own thread, and the outcome arrives through onOpen,
            // onError or onClose.
            client.connect();

        } catch(Exception e){
            Log.e(TAG, "Couldn't open socket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void registerSocketConnectEventBus() {
        // Unregistering first keeps repeated calls from registering this instance twice.
        SocketConnectEventBus.getInstance().unregister(this);
        SocketConnectEventBus.getInstance().register(this);
    }

    /**
     * Only a true event restarts the connection. Unregistering before reconnecting means later
     * events are ignored until registerSocketConnectEventBus is called again. A null Boolean
     * throws on unboxing.
     */
    public void onEvent(Boolean connected) {
        if(connected) {
            this.disconnect();
            SocketConnectEventBus.getInstance().unregister(this);
            this.connectToServer();
        }
    }

    public String getCookie(String key) {
        return cookies.get(key);
    }

    /**
     * Cookies are read only when a client is created, so a change takes effect on the next
     * connectToServer.
     */
    public void setCookie(String key, String value) {
        cookies.put(key, value);
    }

    public boolean sendMessage(String message) {
        boolean success = false;
        // The packet type digit is the enum ordinal. MESSAGE is 4, so "1|{...}" goes out as
        // "41|{...}".
        String toSend = PacketType.PACKET_TYPE_MESSAGE.ordinal() + message;
        // Returns false without reconnecting when the socket is not open.
        if (client != null && client.getReadyState() == WebSocket.READYSTATE.OPEN) {
            try {
                client.send(toSend);
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Websocket not connected yet ");
                e.printStackTrace();
                tryReconnect();
            }
        }
        return success;
    }

    /**
     * Converts a cookie map to a ; separated string
     *
     * @param cookie the cookie to convert
     * @return a ; separated string
     */
    private String formatCookieString(Map<String, String> cookie) {
        String cookieString = "";
        Boolean first = true;
        for (Map.Entry<String, String> entry : cookie.entrySet()) {
            cookieString += (first ? "" : ";") + entry.getKey() + "=" + entry.getValue();
            first = false;
        }
        return cookieString;
    }

    /**
     * Callbacks fire only on a change of state, so repeated disconnect reports from onError,
     * onClose and disconnect() reach the stream once. Latency is half the time from
     * connectToServer to open, so 300 ms is reported as 150.
     */
    private void setSocketState(ConnectionState state) {
        if (oldState != state) {
            oldState = state;
            if (state == ConnectionState.CONNECTION_STATE_CONNECTED) {
                long connectionTime = (new Date().getTime() - connectionStartTime);
                if (wasConnected) {
                    stream.didReconnect(connectionTime / 2);
                } else {
                    stream.didConnect(connectionTime / 2);
                }
                wasConnected = true;
            } else if (state == ConnectionState.CONNECTION_STATE_DISCONNECTED) {
                stream.didDisconnect();
            }
        }
    }

    /**
     * On bad JSON both values keep their previous values, which start at 0. The timers set up next
     * need them positive, in milliseconds.
     */
    private void parseOpenPacketJSON(String data) {
        try {
            JSONObject jObj = new JSONObject(data);
            pingInterval = jObj.getInt("pingInterval");
            pingTimeout = jObj.getInt("pingTimeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag keeps at most one reconnect pending. Calls made while one is pending, including
     * during its connect attempt, do nothing. Timers stop at once so the watchdog cannot close the
     * socket again meanwhile.
     */
    public synchronized void tryReconnect() {
        if (!reconnectScheduled.get()) {
            // Clean up timers
            stopWatchdog();
            stopPing();

            Log.d(TAG, "Reconnect scheduled...");
            reconnectScheduled.set(true);
            reconnect = reconnectTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    connectToServer();
                    reconnectScheduled.set(false);
                }
            }, RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The first ping goes out immediately, then once per interval. "2ping" is the PING ordinal
     * followed by its data.
     */
    private void performPingAtInterval(int interval) {
        stopPing();
        pingTimer = Executors.newSingleThreadScheduledExecutor();
        pingTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                client.send("2ping"); // PACKET_TYPE_PING
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    private void stopPing() {
        if (pingTimer != null) {
            pingTimer.shutdownNow();
            pingTimer = null;
        }
    }

    /**
     * A tick that finds no packet since the previous tick closes the socket. With a period P,
     * silence is caught between P and 2P after the last packet, so P = 60000 closes after 60 to
     * 120 seconds.
     */
    private void setupWatchdogAtInterval(int interval) {
        stopWatchdog();
        watchdogTimer = Executors.newSingleThreadScheduledExecutor();
        watchdogTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!watchdogKicked) {
                    Log.w(TAG, "Watchdog is shutting down socket: server unresponsive");
                    client.close();
                    // 1006 differs from the client close code, so this reports the disconnect and
                    // schedules a reconnect.
                    client.onClose(CloseFrame.ABNORMAL_CLOSE, "Watchdog", false);
                }
                watchdogKicked = false; // After each set interval, reset the watchdog
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
        kickWatchdog();
    }

    /**
     * Each time there is a packet received, call kick watchdog to ensure the server is talking to us
     */
    private void kickWatchdog() {
        watchdogKicked = true;
    }

    private void stopWatchdog() {
        if (watchdogTimer != null) {
            watchdogTimer.shutdownNow();
            watchdogTimer = null;
        }
    }

    /**
     * Cleans up the socket associated with this client, and stops all timers.
     */
    private void cleanupSocket() {
        client = null;
        stopPing();
        stopWatchdog();
        // Leaves the flag set so that the first watchdog tick of the next connection, which runs
        // immediately, does not close it.
        kickWatchdog();
    }

    /**
     * Ordinals are the wire digits 0 to 5, and onMessage indexes values() with them, so the order
     * must not change.
     */
    private enum PacketType {
        PACKET_TYPE_OPEN,
        PACKET_TYPE_CLOSE,
        PACKET_TYPE_PING,
        PACKET_TYPE_PONG,
        PACKET_TYPE_MESSAGE,
        PACKET_TYPE_UPGRADE,
        ;
    }

    private enum ConnectionState {
        /**
         * DEFAULT is only the starting value, so the first CONNECTED or DISCONNECTED always counts
         * as a change.
         */
        CONNECTION_STATE_DEFAULT,
        CONNECTION_STATE_CONNECTED,
        CONNECTION_STATE_DISCONNECTED,
        ;
    }

    class EkoWebSocketClient extends WebSocketClient {

        public EkoWebSocketClient(URI serverUri, final String cookie) {
            // The Cookie header is sent even when empty. The last argument is the connect timeout,
            // and 0 means none.
            super(serverUri, new Draft_17(), new HashMap<String, String>() {{
                put("Cookie", cookie);
            }}, 0);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "Status: Connected to " + connection);
            setSocketState(ConnectionState.CONNECTION_STATE_CONNECTED);
            SocketConnectEventBus.notifyConnected();
        }

        @Override
        public void onMessage(String payload) {
            // "4{...}" gives MESSAGE with data "{...}". An empty payload, a non-digit or a digit
            // above 5 throws here before the watchdog is kicked.
            int value = payload.charAt(0) - '0';
            PacketType type = PacketType.values()[value];
            String data = payload.substring(1);

            switch (type) {
                // Initializing the connection to the server.
                case PACKET_TYPE_OPEN:
                    parseOpenPacketJSON(data);
                    performPingAtInterval(pingInterval);
                    setupWatchdogAtInterval(pingTimeout);
                    kickWatchdog(); // Provides an initial starting point for the watchdog
                    break;
                // Used to indicate that a transport can be closed.
                case PACKET_TYPE_CLOSE:
                    disconnect();
                    break;
                // Sent from the client or server to detect unreponsive connections
                case PACKET_TYPE_PING:
                    // Respond with pong
                    client.send("3probe"); // PACKET_TYPE_PONG
                    break;
                // Sent in reponse to a ping or to detect an unresponsive connection
                case PACKET_TYPE_PONG:
                    break;
                // This is what we care about. JSON RPCs, etc.
                case PACKET_TYPE_MESSAGE:
                    stream.didReceiveMessage(data);
                    break;

                default:
                    Log.d(TAG, "Unknown packet type: " + type);
            }

            // Any packet from the server counts as a sign of life.
            kickWatchdog();
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.w(TAG, "Connection lost: " + code + " | " + reason);
            // A late close or error of a client that disconnect() or connectToServer() has let go
            // of is not the current connection's.
            if (client != this) return;
            setSocketState(ConnectionState.CONNECTION_STATE_DISCONNECTED);
            // Only close code 1000 skips the reconnect. client.close() in disconnect() uses that
            // code, so a user disconnect stays closed.
            if (code != WEBSOCKET_CLOSE_CODE_CLIENT) {
                tryReconnect();
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Connection error: " + e.getMessage());
            if (client != this) return;
            // Reports the disconnect only and leaves reconnecting to onClose.
            setSocketState(ConnectionState.CONNECTION_STATE_DISCONNECTED);
        }
    }
}
