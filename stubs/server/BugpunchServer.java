/*
 * Replacement for the bug-report SDK's server (a server that cannot be had here): a small HTTP
 * server on loopback that keeps everything in memory and computes each answer from its input. It
 * checks the API key header and knows the device by the device-id header that the SDK's
 * BugpunchHttp.baseHeaders sends. Its sign-in route is a plain stand-in of a sign-in service: it
 * checks an email and password against the accounts it holds, and accepts any non-empty custom
 * or provider token.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BugpunchServer {

    public static final String API_KEY_HEADER = "X-Api-Key";
    public static final String DEVICE_ID_HEADER = "X-Device-Id";

    private final HttpServer http;
    private final String projectId;
    private final String apiKey;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** The emails that asked for a password reset, in order. */
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();

    /** A request as the routes see it. */
    protected static final class Call {
        final String method;
        final String path;
        final String query;
        final String device;
        final String contentType;
        final byte[] body;
        Matcher match;

        Call(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.device = exchange.getRequestHeaders().getFirst(DEVICE_ID_HEADER);
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.body = body;
        }

        boolean is(String method, String pathPattern) {
            if (!this.method.equals(method)) {
                return false;
            }
            match = Pattern.compile(pathPattern).matcher(path);
            return match.matches();
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
        }
    }

    /** An answer: a status, its content type and its bytes. */
    protected static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int code, Object json) {
            return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int code, String message) {
            return json(code, new JSONObject(Map.of("error", message)));
        }
    }

    public BugpunchServer(String projectId, String apiKey) throws IOException {
        this.projectId = projectId;
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void addAccount(String email, String password, String displayName) {
        accounts.put(email.toLowerCase(), new String[]{password, displayName});
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Call call = new Call(exchange, body.toByteArray());
            reply = apiKey.equals(exchange.getRequestHeaders().getFirst(API_KEY_HEADER))
                    ? route(call) : Reply.error(403, "invalid API key");
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    protected Reply route(Call call) throws Exception {
        if (call.is("POST", "/api/v1/projects/([^/]+)/profiles/(sso-sign-in|forgot-password)")) {
            if (!projectId.equals(call.match.group(1))) {
                return Reply.error(404, "unknown project");
            }
            return call.match.group(2).equals("sso-sign-in") ? signIn(call) : forgotPassword(call.json());
        }
        return Reply.error(404, "no route for " + call.method + " " + call.path);
    }

    private Reply signIn(Call call) throws JSONException {
        JSONObject in = call.json();
        String provider = in.optString("provider");
        JSONObject profile = new JSONObject();
        profile.put("provider", provider);
        profile.put("deviceId", in.optString("deviceId", call.device));
        if (provider.equals("bugpunch")) {
            String email = in.optString("email").trim().toLowerCase();
            String[] account = accounts.get(email);
            if (account == null || !account[0].equals(in.optString("password"))) {
                return Reply.error(401, "invalid email or password");
            }
            profile.put("profileId", "bugpunch:" + email);
            profile.put("email", email);
            profile.put("displayName", account[1]);
        } else if (provider.equals("custom")) {
            String token = in.optString("customToken");
            if (token.isEmpty()) {
                return Reply.error(400, "customToken is required");
            }
            profile.put("profileId", "custom:" + token);
        } else {
            String token = in.optString("idToken");
            if (provider.isEmpty() || token.isEmpty()) {
                return Reply.error(400, "provider and idToken are required");
            }
            profile.put("profileId", provider + ":" + token);
            if (in.has("nonce")) {
                profile.put("nonce", in.getString("nonce"));
            }
        }
        return Reply.json(200, profile);
    }

    private Reply forgotPassword(JSONObject in) {
        String email = in.optString("email").trim();
        if (email.isEmpty()) {
            return Reply.error(400, "email is required");
        }
        passwordResets.add(email);
        return Reply.json(202, new JSONObject(Map.of("status", "accepted")));
    }
}
