package com.syvavia.BroadcastCompose.api;

import com.syvavia.App.AppManager;
import com.syvavia.Stream.JSONStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Sends one post to several groups at once: RPC broadcast.send [[gid, ...], {type, data, ratio}].
 */
public class BroadcastComposeUtil {
    private static final String RPC_SEND = "broadcast.send";

    public static void send(String gid, String data, String type, double ratio, JSONStream.StandardRpcCallback callback) {
        send(new String[]{gid}, data, type, ratio, callback);
    }

    public static void send(String[] gids, String data, String type, double ratio, JSONStream.StandardRpcCallback callback) {
        JSONObject post = new JSONObject();
        try {
            post.put("type", type);
            post.put("data", data);
            post.put("ratio", ratio);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(RPC_SEND, new Object[]{new JSONArray(Arrays.asList(gids)), post}, callback);
    }

    public static void sendText(String gid, String text, JSONStream.StandardRpcCallback callback) {
        sendText(new String[]{gid}, text, callback);
    }

    public static void sendText(String[] gids, String text, JSONStream.StandardRpcCallback callback) {
        send(gids, text, "text", 1.0, callback);
    }
}
