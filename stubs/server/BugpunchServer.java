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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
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
        final String range;
        final byte[] body;
        Matcher match;

        Call(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.device = exchange.getRequestHeaders().getFirst(DEVICE_ID_HEADER);
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.range = exchange.getRequestHeaders().getFirst("Range");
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
        final Map<String, String> headers = new HashMap<>();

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
        reply.headers.forEach(exchange.getResponseHeaders()::set);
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
        if (call.is("GET", "/files/(\\d+)/[^/]+")) {
            return file(Integer.parseInt(call.match.group(1)), call.range);
        }
        Reply reply = call.path.startsWith("/api/v1/issues/") ? issueRoute(call) : feedbackRoute(call);
        return reply != null ? reply : Reply.error(404, "no route for " + call.method + " " + call.path);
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
    // ─── Uploaded files ─────────────────────────────────────────────

    /** An uploaded file: its name, type and bytes. */
    protected static final class StoredFile {
        final String name;
        final String mime;
        final byte[] data;

        StoredFile(String name, String mime, byte[] data) {
            this.name = name;
            this.mime = mime;
            this.data = data;
        }
    }

    private final List<StoredFile> files = new CopyOnWriteArrayList<>();

    /** Keeps a file as if it had been uploaded; returns its URL on this server. */
    public synchronized String storeFile(String name, String mime, byte[] data) {
        files.add(new StoredFile(name, mime, data));
        return "/files/" + (files.size() - 1) + "/" + name;
    }

    /** Keeps the multipart field "file" of an upload; returns its URL on this server, or null. */
    protected String store(Call call, JSONObject answer) throws Exception {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(call.contentType));
        if (!boundary.find()) {
            return null;
        }
        String raw = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote("--" + boundary.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).matches("(?is).*name=\"file\".*")) {
                continue;
            }
            String head = part.substring(0, headEnd);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
            String fileName = name.find() ? name.group(1).replaceAll("[^A-Za-z0-9._-]", "_") : "file";
            String mime = type.find() ? type.group(1).trim() : "application/octet-stream";
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            String url = storeFile(fileName.isEmpty() ? "file" : fileName, mime, data);
            answer.put("mime", mime);
            if (mime.startsWith("image/")) {
                java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null) {
                    answer.put("width", image.getWidth());
                    answer.put("height", image.getHeight());
                }
            }
            return url;
        }
        return null;
    }

    /** A stored file, or the part of it that a "bytes=from-[to]" Range asks for, with 206. */
    private Reply file(int index, String range) {
        if (index >= files.size()) {
            return Reply.error(404, "no such file");
        }
        StoredFile file = files.get(index);
        Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (bytes == null || !bytes.matches()) {
            Reply whole = new Reply(200, file.mime, file.data);
            whole.headers.put("Accept-Ranges", "bytes");
            return whole;
        }
        int from = Integer.parseInt(bytes.group(1));
        int to = bytes.group(2).isEmpty() ? file.data.length - 1 : Math.min(Integer.parseInt(bytes.group(2)), file.data.length - 1);
        if (from >= file.data.length || from > to) {
            Reply refused = new Reply(416, file.mime, new byte[0]);
            refused.headers.put("Content-Range", "bytes */" + file.data.length);
            return refused;
        }
        Reply part = new Reply(206, file.mime, java.util.Arrays.copyOfRange(file.data, from, to + 1));
        part.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + file.data.length);
        part.headers.put("Accept-Ranges", "bytes");
        return part;
    }

    // ─── Feedback board ─────────────────────────────────────────────

    private static final class Comment {
        final String authorName;
        final boolean staff;
        final String body;
        final JSONArray attachments;
        final String createdAt = Instant.ofEpochMilli(System.currentTimeMillis()).toString();

        Comment(String authorName, boolean staff, String body, JSONArray attachments) {
            this.authorName = authorName;
            this.staff = staff;
            this.body = body;
            this.attachments = attachments;
        }
    }

    private static final class Feedback {
        final String id;
        final String title;
        final String body;
        final String createdBy;
        final String authorName;
        final List<String> tags;
        final JSONArray attachments;
        final Set<String> voters = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
        /** How many comments each device had seen when it last marked the item read. */
        final Map<String, Integer> readUpTo = new HashMap<>();

        Feedback(String id, String title, String body, String createdBy, String authorName, List<String> tags,
                 JSONArray attachments) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.createdBy = createdBy;
            this.authorName = authorName;
            this.tags = tags;
            this.attachments = attachments;
        }

        /** Staff comments the item's author has not read yet, counted for that author only. */
        boolean unread(int index, String device) {
            return comments.get(index).staff && createdBy.equals("device:" + device)
                    && index >= readUpTo.getOrDefault(device, 0);
        }
    }

    private final Map<String, Feedback> feedback = new LinkedHashMap<>();
    private final AtomicInteger nextFeedback = new AtomicInteger(1);
    private JSONArray tags;

    /** The topic tags, from feedback-tags.json beside this class. */
    private synchronized JSONArray tags() throws Exception {
        if (tags == null) {
            try (InputStream in = BugpunchServer.class.getResourceAsStream("feedback-tags.json")) {
                tags = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("tags");
            }
        }
        return tags;
    }

    /** Files a feedback item as the given device would; returns its id. */
    public synchronized String addFeedback(String title, String body, String device, String authorName, String... tagIds) {
        String id = "fb-" + nextFeedback.getAndIncrement();
        feedback.put(id, new Feedback(id, title, body, "device:" + device, authorName, List.of(tagIds), new JSONArray()));
        return id;
    }

    /** Adds a reply from the team to a feedback item. */
    public synchronized void addStaffComment(String feedbackId, String authorName, String body) {
        feedback.get(feedbackId).comments.add(new Comment(authorName, true, body, new JSONArray()));
    }

    /** The ids of the feedback items, oldest first. */
    public synchronized List<String> feedbackIds() {
        return new ArrayList<>(feedback.keySet());
    }

    private JSONObject item(Feedback item, String device) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", item.id);
        json.put("title", item.title);
        json.put("body", item.body);
        json.put("createdBy", item.createdBy);
        json.put("authorName", item.authorName);
        json.put("commentCount", item.comments.size());
        json.put("voteCount", item.voters.size());
        json.put("hasMyVote", item.voters.contains(device));
        int unread = 0;
        for (int i = 0; i < item.comments.size(); i++) {
            unread += item.unread(i, device) ? 1 : 0;
        }
        json.put("unreadReplyCount", unread);
        JSONArray tagObjects = new JSONArray();
        for (int i = 0; i < tags().length(); i++) {
            if (item.tags.contains(tags().getJSONObject(i).getString("id"))) {
                tagObjects.put(tags().getJSONObject(i));
            }
        }
        json.put("tags", tagObjects);
        json.put("attachments", item.attachments);
        return json;
    }

    private static Map<String, Integer> words(String text) {
        Map<String, Integer> counts = new HashMap<>();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                counts.merge(word, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Cosine similarity of the two texts' word counts, 0 to 1. */
    static double similarity(String a, String b) {
        Map<String, Integer> x = words(a);
        Map<String, Integer> y = words(b);
        double dot = 0;
        double nx = 0;
        double ny = 0;
        for (Map.Entry<String, Integer> e : x.entrySet()) {
            dot += e.getValue() * y.getOrDefault(e.getKey(), 0);
            nx += e.getValue() * e.getValue();
        }
        for (int count : y.values()) {
            ny += count * count;
        }
        return nx == 0 || ny == 0 ? 0 : dot / Math.sqrt(nx * ny);
    }

    private static int query(String query, String key, int fallback) {
        Matcher value = Pattern.compile("(?:^|&)" + key + "=(\\d+)").matcher(query == null ? "" : query);
        return value.find() ? Integer.parseInt(value.group(1)) : fallback;
    }

    private synchronized Reply feedbackRoute(Call call) throws Exception {
        String device = call.device == null ? "" : call.device;
        if (call.is("GET", "/api/feedback")) {
            List<Feedback> sorted = new ArrayList<>(feedback.values());
            sorted.sort(Comparator.comparingInt((Feedback f) -> -f.voters.size()));
            int page = Math.max(1, query(call.query, "page", 1));
            int size = Math.max(1, query(call.query, "pageSize", 25));
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(sorted.size(), page * size); i++) {
                items.put(item(sorted.get(i), device));
            }
            return Reply.json(200, new JSONObject().put("items", items).put("page", page)
                    .put("hasMore", page * size < sorted.size()));
        }
        if (call.is("GET", "/api/feedback/tags")) {
            return Reply.json(200, new JSONObject().put("tags", tags()));
        }
        if (call.is("POST", "/api/feedback/similarity")) {
            JSONObject in = call.json();
            String text = in.optString("title") + " " + in.optString("description");
            List<JSONObject> matches = new ArrayList<>();
            for (Feedback item : feedback.values()) {
                double score = similarity(text, item.title + " " + item.body);
                if (score >= 0.5) {
                    matches.add(new JSONObject().put("id", item.id).put("title", item.title).put("body", item.body)
                            .put("voteCount", item.voters.size()).put("score", score));
                }
            }
            matches.sort(Comparator.comparingDouble((JSONObject m) -> -m.optDouble("score")));
            return Reply.json(200, new JSONObject().put("matches", new JSONArray(matches)));
        }
        if (call.is("POST", "/api/feedback/attachments")) {
            JSONObject answer = new JSONObject();
            String url = store(call, answer);
            return url == null ? Reply.error(400, "multipart field \"file\" is required") : Reply.json(201, answer.put("url", url));
        }
        if (call.is("POST", "/api/feedback")) {
            JSONObject in = call.json();
            String title = in.optString("title").trim();
            if (title.isEmpty()) {
                return Reply.error(400, "title is required");
            }
            List<String> tagIds = new ArrayList<>();
            JSONArray given = in.optJSONArray("tags");
            for (int i = 0; given != null && i < given.length(); i++) {
                tagIds.add(given.getString(i));
            }
            String id = "fb-" + nextFeedback.getAndIncrement();
            Feedback item = new Feedback(id, title, in.optString("description"), "device:" + device,
                    in.optString("playerName"), tagIds, in.optJSONArray("attachments") == null ? new JSONArray() : in.getJSONArray("attachments"));
            feedback.put(id, item);
            return Reply.json(201, item(item, device));
        }
        if (!call.is(call.method, "/api(?:/v1)?/feedback/([^/]+)(/comments|/vote|/read)?")) {
            return null;
        }
        boolean v1 = call.path.startsWith("/api/v1/");
        String what = call.match.group(2) == null ? "" : call.match.group(2);
        Feedback item = feedback.get(URLDecoder.decode(call.match.group(1), "UTF-8"));
        if (item == null || v1 != what.equals("/read")) {
            return Reply.error(404, "no such feedback");
        }
        switch (call.method + " " + what) {
            case "GET ":
                return Reply.json(200, item(item, device));
            case "GET /comments": {
                JSONArray comments = new JSONArray();
                for (int i = 0; i < item.comments.size(); i++) {
                    Comment c = item.comments.get(i);
                    comments.put(new JSONObject().put("authorName", c.authorName).put("authorIsStaff", c.staff)
                            .put("isUnread", item.unread(i, device)).put("body", c.body)
                            .put("attachments", c.attachments).put("createdAt", c.createdAt));
                }
                return Reply.json(200, new JSONObject().put("comments", comments));
            }
            case "POST /comments": {
                JSONObject in = call.json();
                JSONArray attachments = in.optJSONArray("attachments") == null ? new JSONArray() : in.getJSONArray("attachments");
                if (in.optString("body").trim().isEmpty() && attachments.length() == 0) {
                    return Reply.error(400, "a comment needs a body or an attachment");
                }
                item.comments.add(new Comment(in.optString("playerName"), false, in.optString("body"), attachments));
                return Reply.json(201, new JSONObject().put("commentCount", item.comments.size()));
            }
            case "POST /vote":
                if (!item.voters.remove(device)) {
                    item.voters.add(device);
                }
                return Reply.json(200, new JSONObject().put("voteCount", item.voters.size())
                        .put("hasMyVote", item.voters.contains(device)));
            case "POST /read":
                item.readUpTo.put(device, item.comments.size());
                return Reply.json(200, new JSONObject().put("unreadReplyCount", 0));
            default:
                return Reply.error(405, call.method + " is not allowed here");
        }
    }

    // ─── Issues ─────────────────────────────────────────────────────

    private static final class IssueComment {
        final String author;
        final boolean fromPlayer;
        final String body;
        final JSONArray media;
        final long createdAt;

        IssueComment(String author, boolean fromPlayer, String body, JSONArray media, long createdAt) {
            this.author = author;
            this.fromPlayer = fromPlayer;
            this.body = body;
            this.media = media;
            this.createdAt = createdAt;
        }
    }

    private static final class Issue {
        final JSONObject fields;
        final List<IssueComment> comments = new ArrayList<>();
        /** How many comments each device had been shown when it last fetched the issue. */
        final Map<String, Integer> seenUpTo = new HashMap<>();

        Issue(JSONObject fields) {
            this.fields = fields;
        }
    }

    private final Map<String, Issue> issues = new HashMap<>();

    /**
     * Files an issue as the part of the SDK that reports bugs would; media are {type, url} objects
     * of files kept with storeFile. Empty texts are left out of the issue.
     */
    public synchronized void addIssue(String type, String id, String title, String description, String statusLabel,
                                      String statusCategory, JSONArray media) throws JSONException {
        JSONObject fields = new JSONObject().put("media", media);
        String[][] texts = {{"title", title}, {"description", description}, {"statusLabel", statusLabel},
                {"statusCategory", statusCategory}};
        for (String[] text : texts) {
            if (text[1] != null && !text[1].isEmpty()) {
                fields.put(text[0], text[1]);
            }
        }
        issues.put(type + "/" + id, new Issue(fields));
    }

    /** Adds a reply from the team to an issue, written at the given time (epoch milliseconds). */
    public synchronized void addTeamComment(String type, String id, String author, String body, long createdAt) {
        issues.get(type + "/" + id).comments.add(new IssueComment(author, false, body, new JSONArray(), createdAt));
    }

    private synchronized Reply issueRoute(Call call) throws Exception {
        String device = call.device == null ? "" : call.device;
        if (call.is("POST", "/api/v1/issues/comment-attachments")) {
            JSONObject answer = new JSONObject();
            String url = store(call, answer);
            if (url == null) {
                return Reply.error(400, "multipart field \"file\" is required");
            }
            return Reply.json(201, new JSONObject().put("url", url)
                    .put("type", answer.getString("mime").startsWith("video/") ? "video" : "image"));
        }
        if (!call.is(call.method, "/api/v1/issues/([^/]+)/([^/]+)(/comment)?")) {
            return null;
        }
        Issue issue = issues.get(call.match.group(1) + "/" + call.match.group(2));
        if (issue == null) {
            return Reply.error(404, "no such issue");
        }
        if (call.method.equals("GET") && call.match.group(3) == null) {
            JSONArray comments = new JSONArray();
            int seen = issue.seenUpTo.getOrDefault(device, 0);
            for (int i = 0; i < issue.comments.size(); i++) {
                IssueComment c = issue.comments.get(i);
                JSONObject json = new JSONObject().put("fromPlayer", c.fromPlayer).put("body", c.body)
                        .put("createdAt", Instant.ofEpochMilli(c.createdAt).toString()).put("media", c.media)
                        .put("unread", !c.fromPlayer && i >= seen);
                if (!c.author.isEmpty()) {
                    json.put("author", c.author);
                }
                comments.put(json);
            }
            issue.seenUpTo.put(device, issue.comments.size());
            return Reply.json(200, new JSONObject().put("issue", issue.fields).put("comments", comments));
        }
        if (call.method.equals("POST") && call.match.group(3) != null) {
            JSONObject in = call.json();
            JSONArray media = in.optJSONArray("media") == null ? new JSONArray() : in.getJSONArray("media");
            if (in.optString("body").trim().isEmpty() && media.length() == 0) {
                return Reply.error(400, "a reply needs a body or media");
            }
            issue.comments.add(new IssueComment(in.optString("playerName"), true, in.optString("body"), media,
                    System.currentTimeMillis()));
            return Reply.json(201, new JSONObject().put("commentCount", issue.comments.size()));
        }
        return Reply.error(405, call.method + " is not allowed here");
    }
}
