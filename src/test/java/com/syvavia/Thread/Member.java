/*
 * A second signed-in member on a raw WebSocket connection to the test server, used by thread tests
 * to call RPCs and to observe what the server pushes. signIn connects, blocks until the socket is
 * open and then sends the login RPC. rpc writes a 41| frame with a fresh id and polls the replies
 * list for that id, while event polls the events list. onMessage runs on the socket's own thread
 * and fills both lists, which are CopyOnWriteArrayLists because the test thread iterates them
 * while that thread appends.
 */
package com.syvavia.Thread;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * Another member of the network on a device of their own: a bare stream client signed in to the
 * stand-in server, that calls RPCs and keeps the events it is sent.
 */
public class Member extends WebSocketClient {
    /**
     * Package-visible so tests can clear it; entries are otherwise never removed, so event can
     * match traffic from any point since connecting.
     */
    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    /**
     * Request ids start at 1 and go up by one per call, pairing each reply with its request.
     */
    private int nextId = 1;

    private Member(StubServer server) throws Exception {
        // Draft_17 is the RFC 6455 handshake; the Cookie header sends a fixed deviceId, and 5000
        // is the connect timeout in milliseconds.
        super(new URI("ws://127.0.0.1:" + server.streamPort()), new Draft_17(),
                Collections.singletonMap("Cookie", "deviceId=member"), 5000);
    }

    public static Member signIn(StubServer server, String email, String password) throws Exception {
        Member member = new Member(server);
        member.connectBlocking();
        // The login result is discarded, but rpc throws if the server returns an error, so a bad
        // password fails here.
        member.rpc("authenticate.login", email, password, "");
        return member;
    }

    /** The result (p[1]) of the call; fails on the server's error. */
    public Object rpc(String method, Object... params) throws Exception {
        int id = nextId++;
        // The frame is 41| followed by JSON holding the id, the method name as m and the params
        // array as p.
        send("41|" + new JSONObject().put("id", id).put("m", method).put("p", new JSONArray(params)));
        // Polls every 10 ms for up to 5 seconds; replies are never removed, so each scan covers
        // all earlier replies too.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (JSONObject reply : replies) {
                if (reply.getInt("id") == id) {
                    JSONArray p = reply.getJSONArray("p");
                    // A non-null p[0] is treated as the server's error; otherwise p[1] is
                    // returned, or null if it is absent, through opt.
                    if (!p.isNull(0)) throw new AssertionError(method + ": " + p.get(0));
                    return p.opt(1);
                }
            }
        }
        throw new AssertionError(method + ": no reply");
    }

    /** The first event on that channel whose p[0] holds the text, waiting for it a while. */
    JSONObject event(String channel, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (JSONObject event : events) {
                // Matches the event name e and a substring of p[0]'s text form, so a message id or
                // a JSON fragment such as "deleted":true also matches.
                if (event.getString("e").equals(channel) && event.getJSONArray("p").get(0).toString().contains(text)) {
                    return event;
                }
            }
        }
        throw new AssertionError("no " + channel + " event with " + text);
    }

    @Override
    public void onMessage(String frame) {
        try {
            // Frames are routed by prefix: 41| frames are RPC replies, 40| frames are events, and
            // any other frame is dropped.
            if (frame.startsWith("41|")) {
                replies.add(new JSONObject(frame.substring(3)));
            } else if (frame.startsWith("40|")) {
                // Event frames carry a further |-separated tail, which is cut off at the last |
                // before parsing.
                events.add(new JSONObject(frame.substring(3, frame.lastIndexOf('|'))));
            }
        } catch (Exception e) {
            // A frame that fails to parse is rethrown with its text, so the failure shows what was
            // received.
            throw new IllegalStateException(frame, e);
        }
    }

    /**
     * connectBlocking waits for the open, and a closed link shows up as an rpc or event timeout,
     * so these callbacks do nothing.
     */
    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
