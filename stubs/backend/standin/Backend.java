/*
 * Stand-in for the SDK's backend, which can't be had here: a small working REST API on the JDK's
 * HTTP server, with its Pusher endpoint (PusherServer). Clients and flows come from
 * stubs/backend.json. It issues tokens that expire, keeps processes and their current step, checks
 * and stores what each step takes, keeps the expert queue (the back office's accept and end) and
 * sends the process events. It listens on localhost only.
 *
 * Start: Backend [httpPort] [wsPort] [tokenLifetimeSeconds] [configFile]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    private static final Pattern STEP = Pattern.compile("^/processes/([^/]+)/step$");
    private static final Pattern BACK_OFFICE = Pattern.compile("^/backoffice/processes/([^/]+)/(accept|end)$");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final JSONObject config;
    private final long tokenLifetimeMillis;
    private final HttpServer http;
    private final PusherServer pusher;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Process> processes = new ConcurrentHashMap<>();

    private static class Session {
        final String flow;
        final long expiresAt;

        Session(String flow, long expiresAt) {
            this.flow = flow;
            this.expiresAt = expiresAt;
        }
    }

    private static class Process {
        final String flow;
        final String channel;
        int step;
        boolean inQueue, inVideo;
        String room, videoToken;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> uploads = new HashMap<>();

        Process(String flow, String channel) {
            this.flow = flow;
            this.channel = channel;
        }
    }

    /** An answer of {"errors":[{"id":id}]}. */
    public static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String id) {
            super(id);
            this.status = status;
        }
    }

    /** Ports of 0 take free ones. */
    public Backend(String configFile, int httpPort, int wsPort, long tokenLifetimeMillis) throws IOException, JSONException {
        config = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::handle);
        if (wsPort == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                wsPort = free.getLocalPort();
            }
        }
        pusher = new PusherServer(this, "localhost", wsPort, config.getJSONObject("pusher").getString("key"));
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 3 ? args[3] : "stubs/backend.json",
                args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 6001,
                (args.length > 2 ? Long.parseLong(args[2]) : 3600) * 1000);
        backend.start();
        System.out.println("Backend at " + backend.getUrl() + ", Pusher at " + backend.getPusherHost());
    }

    public void start() {
        http.start();
        pusher.start();
    }

    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        pusher.stop();
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** host:port of the Pusher endpoint, as the SDK's "biometridonsdk.pusher.host" takes it. */
    public String getPusherHost() {
        return "localhost:" + pusher.getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = route(exchange, exchange.getRequestBody().readAllBytes());
        } catch (ApiError e) {
            status = e.status;
            answer = errors(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = errors("INTERNAL_SERVER_ERROR");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject route(HttpExchange exchange, byte[] body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (method.equals("POST") && path.equals("/clients/init")) {
            return init(form(contentType, body));
        }
        Matcher backOffice = BACK_OFFICE.matcher(path);
        if (method.equals("POST") && backOffice.matches()) {
            if (backOffice.group(2).equals("accept")) acceptCall(backOffice.group(1));
            else endCall(backOffice.group(1));
            return step(process(backOffice.group(1)));
        }
        Session session = session(exchange.getRequestHeaders().getFirst("Authorization"));
        if (method.equals("POST") && path.equals("/sockets/auth/client")) {
            Map<String, String> fields = form(contentType, body);
            return json("auth", socketSignature(fields.get("socket_id"), fields.get("channel_name")));
        }
        if (method.equals("POST") && path.equals("/processes")) {
            String processToken = randomToken();
            Process process = new Process(session.flow, "process-" + processToken);
            processes.put(processToken, process);
            JSONObject answer = step(process);
            answer.getJSONObject("data").put("processToken", processToken);
            return answer;
        }
        Matcher step = STEP.matcher(path);
        if (step.matches()) {
            Process process = processes.get(step.group(1));
            if (process == null) throw new ApiError(404, "STEP_NOT_FOUND");
            if (method.equals("GET")) return step(process);
            if (method.equals("POST")) return submit(process, contentType, body);
        }
        throw new ApiError(404, "NOT_FOUND");
    }

    private JSONObject init(Map<String, String> fields) throws JSONException {
        JSONArray clients = config.getJSONArray("clients");
        boolean known = false;
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            known |= client.getString("key").equals(fields.get("key"))
                    && client.getString("secret").equals(fields.get("secret"));
        }
        if (!known) throw new ApiError(401, "INVALID_CREDENTIALS");
        String flow = fields.get("flow");
        if (flow == null || !config.getJSONObject("flows").has(flow)) throw new ApiError(401, "INVALID_FLOW");
        String token = randomToken();
        sessions.put(token, new Session(flow, System.currentTimeMillis() + tokenLifetimeMillis));
        return json("data", json("attributes", json("token", token)));
    }

    private Session session(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || System.currentTimeMillis() >= session.expiresAt) {
            throw new ApiError(412, "INVALID_API_TOKEN");
        }
        return session;
    }

    /** The step's config, or null past the last step. */
    private JSONObject currentStep(Process process) throws JSONException {
        JSONArray steps = config.getJSONObject("flows").getJSONArray(process.flow);
        return process.step < steps.length() ? steps.getJSONObject(process.step) : null;
    }

    private JSONObject step(Process process) throws JSONException {
        JSONObject current = currentStep(process);
        String type = current == null ? "done" : current.getString("type");
        JSONObject attributes = new JSONObject();
        if (type.equals("videoconference")) {
            attributes.put("inQueue", process.inQueue).put("inVideo", process.inVideo);
        }
        JSONObject meta = json("socket", new JSONObject().put("name", process.channel).put("isPrivate", true));
        if (process.inVideo) {
            meta.put("videoconference", new JSONObject().put("room", process.room).put("token", process.videoToken));
        }
        return new JSONObject()
                .put("data", new JSONObject().put("type", type).put("attributes", attributes))
                .put("meta", meta);
    }

    private JSONObject submit(Process process, String contentType, byte[] body) throws JSONException {
        JSONObject current = currentStep(process);
        if (current == null) throw new ApiError(404, "STEP_NOT_FOUND");
        String type = current.getString("type");
        Map<String, byte[]> parts = multipart(contentType, body);
        switch (type) {
            case "form":
                Map<String, String> fields = form(contentType, body);
                JSONArray required = current.optJSONArray("required");
                for (int i = 0; required != null && i < required.length(); i++) {
                    String value = fields.get(required.getString(i));
                    if (value == null || value.isEmpty()) throw new ApiError(422, "VALIDATION_ERROR");
                }
                process.fields.putAll(fields);
                break;
            case "idcard":
                if (!parts.containsKey("front") || !parts.containsKey("back")) {
                    throw new ApiError(422, "IDCARD_MISSING_FILES");
                }
                if (parts.get("front").length == 0) throw new ApiError(422, "IDCARD_VALIDATION_FRONT_ERROR");
                if (parts.get("back").length == 0) throw new ApiError(422, "IDCARD_VALIDATION_BACK_ERROR");
                process.uploads.putAll(parts);
                break;
            case "selfie":
            case "file":
                if (!parts.containsKey("file")) {
                    throw new ApiError(422, type.equals("selfie") ? "SELFIE_MISSING_FILE" : "FILE_MISSING_FILE_FIELD");
                }
                process.uploads.put(type, parts.get("file"));
                break;
            default:
                // videoconference: the process waits in the expert queue on this step
                if (process.inQueue) throw new ApiError(409, "PROCESS_ALREADY_IN_QUEUE");
                process.inQueue = true;
                return step(process);
        }
        process.step++;
        if (type.equals("idcard")) {
            pusher.send("private-" + process.channel, "idcard-processed", json("status", "processed"));
        }
        return step(process);
    }

    private Process process(String processToken) {
        Process process = processes.get(processToken);
        if (process == null) throw new ApiError(404, "PROCESS_NOT_FOUND_IN_QUEUE");
        return process;
    }

    /** The expert accepts a queued process: a room and a video token, sent to the process. */
    public synchronized void acceptCall(String processToken) throws JSONException {
        Process process = process(processToken);
        if (!process.inQueue || process.inVideo) throw new ApiError(404, "PROCESS_NOT_FOUND_IN_QUEUE");
        process.room = "room-" + randomToken();
        process.videoToken = randomToken();
        process.inVideo = true;
        pusher.send("private-" + process.channel, "videoconference-token",
                new JSONObject().put("room", process.room).put("token", json("token", process.videoToken)));
    }

    /** The expert ends the call: the process moves on to its next step. */
    public synchronized void endCall(String processToken) {
        Process process = process(processToken);
        if (!process.inVideo) throw new ApiError(404, "PROCESS_NOT_FOUND_IN_QUEUE");
        process.inQueue = false;
        process.inVideo = false;
        process.step++;
        pusher.send("private-" + process.channel, "videoconference-action", json("action", "end"));
    }

    /** The Pusher auth of a private channel: app key, then HMAC-SHA256 of socket_id:channel_name. */
    String socketSignature(String socketId, String channelName) {
        try {
            JSONObject app = config.getJSONObject("pusher");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(app.getString("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder signature = new StringBuilder(app.getString("key")).append(':');
            // Only the socket id and channel name are signed here; for a presence- channel, Pusher
            // also signs the channel_data and expects it back beside auth, and this stub neither
            // reads nor returns it.
            for (byte b : mac.doFinal((socketId + ":" + channelName).getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", b));
            }
            return signature.toString();
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String contentType, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) return fields;
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || !contentType.startsWith("multipart/form-data")) return parts;
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the split
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + contentType.substring(at + 9)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private String randomToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static JSONObject errors(String id) {
        return json("errors", new JSONArray().put(json("id", id)));
    }

    static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
