/*
 * Stand-in for the Pusher service, which can't be had here: a Pusher-protocol websocket endpoint
 * (/app/<key>) for the stand-in backend. It checks private-channel signatures and sends the
 * backend's events to the sockets subscribed to a channel.
 */
package standin;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class PusherServer extends WebSocketServer {
    private final Backend backend;
    private final String appKey;
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();

    PusherServer(Backend backend, String host, int port, String appKey) {
        super(new InetSocketAddress(host, port));
        this.backend = backend;
        this.appKey = appKey;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/" + appKey + "?")) {
            socket.close(4001, "Application does not exist");
            return;
        }
        String socketId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000) + "."
                + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000);
        socketIds.put(socket, socketId);
        socket.send(message("pusher:connection_established", null, Backend.json("socket_id", socketId)));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            receive(socket, new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void receive(WebSocket socket, JSONObject message) throws JSONException {
        switch (message.getString("event")) {
            case "pusher:ping":
                socket.send(message("pusher:pong", null, new JSONObject()));
                break;
            // In this stub every channel is checked against a signature, public ones too, unlike
            // Pusher, where a channel without a private- or presence- prefix is joined without
            // auth.
            case "pusher:subscribe":
                JSONObject data = message.getJSONObject("data");
                String channel = data.getString("channel");
                String expected = backend.socketSignature(socketIds.get(socket), channel);
                if (!expected.equals(data.optString("auth"))) {
                    socket.send(new JSONObject().put("event", "pusher:error")
                            .put("data", new JSONObject().put("code", 4009)
                                    .put("message", "Invalid signature for " + channel)).toString());
                    break;
                }
                channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(socket);
                socket.send(message("pusher_internal:subscription_succeeded", channel, new JSONObject()));
                break;
            // This stub ignores other events, pusher:unsubscribe among them, so a socket keeps
            // getting a channel's events until it closes. Pusher stops them on unsubscribe.
            default:
                break;
        }
    }

    /** Sends an event with its data to every socket subscribed to the channel. */
    void send(String channel, String event, JSONObject data) {
        for (WebSocket socket : channels.getOrDefault(channel, Set.of())) {
            socket.send(message(event, channel, data));
        }
    }

    private static String message(String event, String channel, JSONObject data) {
        try {
            // Pusher carries an event's data as a JSON string
            return new JSONObject().put("event", event).putOpt("channel", channel)
                    .put("data", data.toString()).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        socketIds.remove(socket);
        for (Set<WebSocket> sockets : channels.values()) sockets.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }
}
