// Stand-in for the app's book server (not to be had here): a small working HTTP server on 127.0.0.1
// that answers the app's requests from books.json beside it. The app reaches it as an HTTP proxy
// (http.proxyHost/http.proxyPort), so the hosts in the app's URLs stay as they are. Each JSON answer
// is encrypted with the app's own BookCipher, as the real server's are.
package bookserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvevik.android.utils.BookCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class BookServer {
    public static final String BOOK_HOST = "http://books.example/files/";
    public static final String CHANNEL = "zj00001";

    private JsonObject data;
    private final HttpServer server;
    /** session id to user */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** every stored question, in order */
    public final List<JsonObject> questions = new CopyOnWriteArrayList<>();
    /** every request's path, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** where uploads are kept, by key */
    public final File uploadDir;

    public BookServer(int port) throws IOException {
        reset();
        uploadDir = Files.createTempDirectory("uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's HTTP clients at the server, as an HTTP proxy. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        server.stop(0);
    }

    /** A session for the user, as logging in gives one. */
    public synchronized String newSession(String userId) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user("USER_ID", userId));
        return id;
    }

    public synchronized void endSessions() {
        sessions.clear();
    }

    /** Back to the data file as it is: no sessions, requests or questions. */
    public synchronized void reset() throws IOException {
        try (InputStream in = BookServer.class.getResourceAsStream("books.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        sessions.clear();
        requests.clear();
        questions.clear();
    }

    public JsonObject user(String key, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonElement field = user.getAsJsonObject().get(key);
            if (field != null && field.getAsString().equals(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            requests.add(path);
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            byte[] body = readAll(exchange.getRequestBody());
            if (host != null && host.startsWith("app-res.")) {
                upload(exchange, path.substring(1), body);
            } else if (path.startsWith("/files/")) {
                file(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else {
                Map<String, String> form = form(uri.getRawQuery(), body);
                JsonObject answer = answer(path.substring(1), form, session(exchange.getRequestHeaders().get("Cookie")));
                send(exchange, 200, BookCipher.encrypt(answer.toString()).getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private synchronized JsonObject session(List<String> cookies) {
        if (cookies != null) {
            for (String part : String.join(";", cookies).split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    JsonObject answer(String path, Map<String, String> form, JsonObject user) throws Exception {
        switch (path) {
            case "appBook/v2/loadSchoolBookAppStruct": {
                JsonObject book = data.getAsJsonObject("books").getAsJsonObject(form.getOrDefault("bookid", ""));
                if (book == null) {
                    return error(1, "书籍不存在");
                }
                if (book.has("login") && user == null) {
                    return error(10, "请先登录");
                }
                JsonObject answer = ok();
                answer.addProperty("BOOK_NAME", book.get("BOOK_NAME").getAsString());
                answer.addProperty("ONLINE_BASE", BOOK_HOST + form.get("bookid"));
                answer.add("sPages", book.get("pages"));
                return answer;
            }
            case "applicationuser/v2/login": {
                JsonObject found = user("phone", form.getOrDefault("phone", ""));
                if (found == null || !found.get("password").getAsString().equals(form.get("password"))) {
                    return error(1, "手机号或密码错误");
                }
                return loggedIn(found, true);
            }
            case "applicationuser/v2/tokenAsync": {
                JsonObject found = user("token", form.getOrDefault("token", ""));
                return found == null ? error(1, "登录已失效，请重新登录") : loggedIn(found, false);
            }
            default:
                break;
        }
        if (user == null) {
            return error(10, "请先登录");
        }
        switch (path) {
            case "appBook/v2/loadschoolBookPageItems":
                return points("points", form.get("pageid"), "points");
            case "appBook/v2/loadSchoolCustomBookPageItems":
                return points("customPoints", form.get("pageid"), "points");
            case "appBook/v2/loadOfficalCustomSchoolXBookSinglePageItems":
            case "appBook/v2/loadCustomSchoolXBookSinglePageItems":
                return points("xPoints", form.get("pageid"), "xPoints");
            case "appBook/v2/loadXPoint": {
                JsonElement file = data.getAsJsonObject("xPointFiles").get(form.get("type") + ":" + form.get("resid"));
                if (file == null) {
                    return error(1, "资源不存在");
                }
                JsonObject answer = ok();
                JsonObject obj = new JsonObject();
                obj.addProperty("FILE_PATH", BOOK_HOST + "x/" + file.getAsString());
                answer.add("obj", obj);
                return answer;
            }
            case "applicationuser/v2/loadQuestionConfig": {
                if (!signed(form, form.get("cTime"))) {
                    return error(9, "签名错误");
                }
                JsonObject answer = ok();
                JsonObject score = new JsonObject();
                score.addProperty("ALLSCORRE", user.get("score").getAsInt());
                answer.add("mAllScore", score);
                answer.add("grades", data.get("grades"));
                answer.add("subjects", data.get("subjects"));
                return answer;
            }
            case "applicationuser/v3/submitStudentQuestion":
                return submitQuestion(form, user);
            default:
                return error(404, "未知接口 " + path);
        }
    }

    private JsonObject submitQuestion(Map<String, String> form, JsonObject user) throws Exception {
        if (!signed(form, form.get("cTime") + "|" + form.get("score") + "|" + form.get("grade") + "|" + form.get("subject"))) {
            return error(9, "签名错误");
        }
        int score = Integer.parseInt(form.get("score"));
        synchronized (this) {
            if (score > user.get("score").getAsInt()) {
                return error(2, "积分不足");
            }
            user.addProperty("score", user.get("score").getAsInt() - score);
        }
        String images = form.getOrDefault("images", "");
        for (String image : images.isEmpty() ? new String[0] : images.split("\\|")) {
            if (!new File(uploadDir, "questions/" + image).isFile()) {
                return error(3, "图片未上传：" + image);
            }
        }
        JsonObject question = new JsonObject();
        question.addProperty("ID", questions.size() + 1);
        question.addProperty("Q_CONTENT", URLDecoder.decode(form.getOrDefault("content", ""), "UTF-8"));
        question.addProperty("Q_SCORE", score);
        question.addProperty("Q_STATUS", 0);
        question.addProperty("GRADE_ID", Integer.parseInt(form.get("grade")));
        question.addProperty("GRADE_NAME", name("grades", form.get("grade"), "GRADE_NAME"));
        question.addProperty("SUBJECT_ID", Integer.parseInt(form.get("subject")));
        question.addProperty("SUBJECT_NAME", name("subjects", form.get("subject"), "SUBJECT_NAME"));
        question.addProperty("IMAGES_LARGE", images);
        question.addProperty("USER_ID", user.get("USER_ID").getAsInt());
        question.addProperty("USER_NAME", user.get("USER_NAME").getAsString());
        question.addProperty("IS_MYSELF", true);
        question.addProperty("REPLY_COUNT", 0);
        question.addProperty("CREATE_TIME", String.valueOf(System.currentTimeMillis()));
        questions.add(question);
        JsonObject answer = ok();
        answer.add("question", question);
        return answer;
    }

    private String name(String list, String id, String field) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return item.getAsJsonObject().get(field).getAsString();
            }
        }
        return "";
    }

    /** The request's sign is the MD5 of the channel and the signed fields, joined by "|". */
    private boolean signed(Map<String, String> form, String fields) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest((form.get("channelid") + "|" + fields).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return CHANNEL.equals(form.get("channelid")) && hex.toString().equalsIgnoreCase(form.get("sign"));
    }

    private JsonObject points(String table, String pageId, String key) {
        JsonElement points = data.getAsJsonObject(table).get(pageId);
        JsonObject answer = ok();
        answer.add(key, points == null ? new JsonArray() : points);
        answer.addProperty("urlBase", BOOK_HOST + "p/");
        return answer;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        return answer;
    }

    private static JsonObject error(int code, String info) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("errorInfo", info);
        return answer;
    }

    private synchronized JsonObject loggedIn(JsonObject user, boolean withToken) {
        JsonObject answer = ok();
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        answer.addProperty("SESSION_ID", session);
        answer.addProperty("USER_ID", user.get("USER_ID").getAsString());
        if (withToken) {
            answer.addProperty("TOKEN", user.get("token").getAsString());
        }
        return answer;
    }

    /** Page images are blank PNGs of the page's size; the other files are bytes of the listed size. */
    private void file(HttpExchange exchange, String name) throws IOException {
        for (Map.Entry<String, JsonElement> book : data.getAsJsonObject("books").entrySet()) {
            for (JsonElement page : book.getValue().getAsJsonObject().getAsJsonArray("pages")) {
                JsonObject p = page.getAsJsonObject();
                if (p.get("PAGE_IMAGE").getAsString().equals(name)) {
                    send(exchange, 200, png(p.get("width").getAsInt(), p.get("height").getAsInt()), "image/png");
                    return;
                }
            }
        }
        if (name.endsWith(".png")) {
            send(exchange, 200, png(64, 64), "image/png");
            return;
        }
        JsonElement size = data.getAsJsonObject("files").get(name);
        if (size == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        byte[] bytes = new byte[size.getAsInt()];
        Arrays.fill(bytes, (byte) ' ');
        byte[] head = ("%" + name.substring(name.lastIndexOf('.') + 1).toUpperCase() + " " + name + "\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, bytes, 0, Math.min(head.length, bytes.length));
        // sent in 4 KB pieces a little apart, as over a slow network, so a download can be paused
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < bytes.length; at += 4096) {
                out.write(bytes, at, Math.min(4096, bytes.length - at));
                out.flush();
                Thread.sleep(40);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Keeps the uploaded file (the multipart body's file part, or the whole body) under its key. */
    private void upload(HttpExchange exchange, String key, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] content = body;
        if (type != null && type.contains("boundary=")) {
            content = filePart(body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(uploadDir, key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);
        send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /** The content of the multipart part that carries a file name. */
    private static byte[] filePart(byte[] body, byte[] boundary) {
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String separator = new String(boundary, StandardCharsets.ISO_8859_1);
        int header = latin.indexOf("filename=");
        int start = latin.indexOf("\r\n\r\n", header) + 4;
        int end = latin.indexOf("\r\n" + separator, start);
        return Arrays.copyOfRange(body, start, end);
    }

    private static Map<String, String> form(String query, byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                form.put(e.getKey(), e.getValue().getAsString());
            }
        } else {
            decode(text, form);
        }
        decode(query, form);
        return form;
    }

    private static void decode(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        BookServer server = new BookServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("book server on 127.0.0.1:" + server.port());
    }
}
