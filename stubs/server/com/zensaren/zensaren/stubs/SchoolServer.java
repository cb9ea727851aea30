// STAND-IN for the school's web API (the server at the domain the app keeps in its settings, which
// cannot be reached here). Test source only. It serves the data file (stubs/school-data.json) over
// HTTP on a free loopback port and answers every api/v2/ path from the request's own values; likes,
// tokens and shown popups are kept in memory (data()). GET of app/*.php gives a small HTML page that
// echoes its query; any other GET outside api/ gives a tiny generated PNG, so images load. Media
// paths in the data are relative; answers give "image" and "profilePic" (and a post's "url") as
// absolute URLs on this server, as the feed screens expect.
package com.zensaren.zensaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SchoolServer {

    private static final String JSON = "application/json; charset=utf-8";

    private final File dataFile;
    private final HttpServer http;
    private final ExecutorService executor;
    private JSONObject data;

    /** Reads the data file and starts serving on 127.0.0.1 at a free port. */
    public static SchoolServer start(File dataFile) {
        try {
            return new SchoolServer(dataFile);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("SchoolServer could not start on " + dataFile + ": " + e, e);
        }
    }

    private SchoolServer(File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reload();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "SchoolServer"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** "http://127.0.0.1:PORT/" */
    public String domain() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /** The live data (likes, tokens and shown popups included). */
    public synchronized JSONObject data() { return data; }

    /** Reads the data file again, dropping what was changed in memory. */
    public synchronized void reload() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            boolean post = ex.getRequestMethod().equals("POST");
            if (path.startsWith("api/") && post) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject answer;
                synchronized (this) {
                    answer = answer(path, new JSONObject(body.isEmpty() ? "{}" : body));
                }
                send(ex, answer == null ? 404 : 200, JSON, answer == null ? error("Unknown path " + path) : answer);
            } else if (path.startsWith("app/") && path.endsWith(".php")) {
                send(ex, 200, "text/html; charset=utf-8", page(path, ex.getRequestURI().getRawQuery()));
            } else if (!path.startsWith("api/") && !post) {
                send(ex, 200, "image/png", png(path));
            } else {
                send(ex, 404, JSON, error("Unknown path " + path));
            }
        } catch (Exception e) {
            send(ex, 500, JSON, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // ---------------------------------------------------------------- API

    /** A refused request: answered as {"error":{"detail": message}}. */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        Refused(String detail) { super(detail); }
    }

    private JSONObject answer(String path, JSONObject req) throws JSONException {
        try {
            switch (path) {
                case "api/v2/feed/get": return feed(req);
                case "api/v2/notification/get": return notifications(req);
                case "api/v2/popup/get": return popups(req);
                case "api/v2/function/get": return functions(req);
                case "api/v2/token/upd": return token(req);
                case "api/v2/gallery/lst": return galleries(req);
                case "api/v2/gallery/get": return photos(req);
                case "api/v2/gallery/likes": return like(req);
                default: return null;
            }
        } catch (Refused r) {
            return error(r.getMessage());
        }
    }

    /** Posts addressed to the user or to the user's branch office, newest first. */
    private JSONObject feed(JSONObject req) throws JSONException, Refused {
        JSONObject user = need("users", "user", req.opt("idUser"));
        int id = user.getInt("id"), office = user.optInt("idBranchOffice", -2);
        List<JSONObject> out = select("posts", p -> p.optInt("idUser", -1) == id || p.optInt("idBranchOffice", -1) == office,
                req.optString("language"), "idUser", "idBranchOffice");
        for (JSONObject o : out) {
            if (!o.has("aspectRatio")) o.put("aspectRatio", 1);
            if (!o.isNull("url") && o.optString("url").length() > 0) o.put("url", absolute(o.getString("url")));
        }
        return list(newestFirst(out));
    }

    /** The user's notifications, newest first. */
    private JSONObject notifications(JSONObject req) throws JSONException, Refused {
        int id = need("users", "user", req.opt("idUser")).getInt("id");
        return list(newestFirst(select("notifications", n -> n.optInt("idUser", -1) == id, req.optString("language"), "idUser")));
    }

    /** The user's popups not shown yet; they are then marked shown. */
    private JSONObject popups(JSONObject req) throws JSONException, Refused {
        JSONObject user = need("users", "user", req.opt("idParentUser"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : rows("popups")) {
            if (p.optInt("idUser", -1) == user.getInt("id") && !p.optBoolean("shown")) {
                out.add(copy(p, "", "idUser", "shown"));
                p.put("shown", true);
            }
        }
        return list(out);
    }

    /** Top-level functions of the school, or the sub-functions ("parent") of the one named by "idFunction". */
    private JSONObject functions(JSONObject req) throws JSONException, Refused {
        if (req.optInt("idSchool", -1) != data.getJSONObject("school").getInt("id")) {
            throw new Refused("Unknown school " + req.opt("idSchool"));
        }
        need("users", "user", req.opt("idUser"));
        int parent = req.has("idFunction") ? need("functions", "function", req.opt("idFunction")).getInt("id") : 0;
        return list(select("functions", f -> f.optInt("parent", 0) == parent, req.optString("language"), "parent"));
    }

    /** Stores the user's push token and device. */
    private JSONObject token(JSONObject req) throws JSONException, Refused {
        JSONObject user = need("users", "user", req.opt("idUser"));
        if (req.optString("token").isEmpty()) throw new Refused("Missing token");
        user.put("token", req.getString("token"));
        user.put("device", new JSONObject().put("version", req.opt("version")).put("brand", req.opt("brand"))
                .put("model", req.opt("model")).put("os", req.opt("os")));
        return new JSONObject().put("data", new JSONObject().put("result", "ok"));
    }

    /** Galleries of the branch office (the user's own when none is given), newest first. */
    private JSONObject galleries(JSONObject req) throws JSONException, Refused {
        JSONObject user = need("users", "user", req.opt("idUser"));
        int office = req.optInt("idBranchOffice", user.optInt("idBranchOffice", -1));
        List<JSONObject> out = select("galleries", g -> g.optInt("idBranchOffice", -1) == office, "", "idBranchOffice");
        out.sort(Comparator.comparing((JSONObject g) -> g.optString("date")).reversed());
        return list(out);
    }

    /** Photos of a gallery; "like" is "S" when the child (idUser) liked the photo. */
    private JSONObject photos(JSONObject req) throws JSONException, Refused {
        int gallery = need("galleries", "gallery", req.opt("idGallery")).getInt("id"), child = req.optInt("idUser", -1);
        List<JSONObject> out = select("photos", p -> p.optInt("idGallery", -1) == gallery, "", "idGallery");
        for (JSONObject o : out) o.put("like", likeIndex(child, o.getInt("id")) >= 0 ? "S" : "N");
        return list(out);
    }

    /** type "S" stores the child's like of the photo, "N" removes it. */
    private JSONObject like(JSONObject req) throws JSONException, Refused {
        JSONObject parent = need("users", "user", req.opt("id_user_main"));
        JSONObject child = need("children", "child", req.opt("id_user"));
        if (child.optInt("idParent", -1) != parent.getInt("id")) {
            throw new Refused("Child " + child.getInt("id") + " is not a child of user " + parent.getInt("id"));
        }
        int idChild = child.getInt("id"), idPhoto = need("photos", "photo", req.opt("id_photo")).getInt("id");
        String type = req.optString("type");
        int at = likeIndex(idChild, idPhoto);
        if (data.optJSONArray("likes") == null) data.put("likes", new JSONArray());
        if (type.equals("S")) {
            if (at < 0) data.getJSONArray("likes").put(new JSONObject().put("idUser", idChild).put("idPhoto", idPhoto));
        } else if (type.equals("N")) {
            if (at >= 0) data.getJSONArray("likes").remove(at);
        } else {
            throw new Refused("Unknown type " + type);
        }
        int count = 0;
        for (JSONObject l : rows("likes")) if (l.optInt("idPhoto") == idPhoto) count++;
        return new JSONObject().put("data", new JSONObject().put("result", "ok").put("idPhoto", idPhoto)
                .put("idUser", idChild).put("like", type).put("likes", count));
    }

    // ---------------------------------------------------------------- helpers

    private List<JSONObject> rows(String table) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** Copies (see copy) of the table's rows that pass keep. */
    private List<JSONObject> select(String table, java.util.function.Predicate<JSONObject> keep, String lang, String... drop)
            throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows(table)) if (keep.test(row)) out.add(copy(row, lang, drop));
        return out;
    }

    /** The row of the table whose "id" is the request's value (a number or a numeric string). */
    private JSONObject need(String table, String noun, Object id) throws JSONException, Refused {
        for (JSONObject o : rows(table)) if (id != null && String.valueOf(o.opt("id")).equals(String.valueOf(id).trim())) return o;
        throw new Refused("Unknown " + noun + " " + id);
    }

    private int likeIndex(int child, int photo) throws JSONException {
        List<JSONObject> likes = rows("likes");
        for (int i = 0; i < likes.size(); i++) if (likes.get(i).optInt("idUser") == child && likes.get(i).optInt("idPhoto") == photo) return i;
        return -1;
    }

    /**
     * A copy without the internal keys; texts given per language become the request's language
     * (else "es"); relative media paths become absolute URLs on this server.
     */
    private JSONObject copy(JSONObject row, String lang, String... drop) throws JSONException {
        JSONObject o = new JSONObject(row.toString());
        for (String k : drop) o.remove(k);
        for (String k : new String[]{"image", "profilePic"}) if (!o.isNull(k) && o.optString(k).length() > 0) o.put(k, absolute(o.getString(k)));
        for (String k : new String[]{"title", "status"}) {
            JSONObject texts = o.optJSONObject(k);
            if (texts != null) {
                String t = texts.has(lang) ? texts.getString(lang) : texts.optString("es", null);
                if (t == null && texts.keys().hasNext()) t = texts.getString(texts.keys().next());
                o.put(k, t == null ? JSONObject.NULL : t);
            }
        }
        return o;
    }

    private String absolute(String path) { return path.matches("^[a-zA-Z]+:.*") ? path : domain() + path.replaceFirst("^/+", ""); }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        rows.sort(Comparator.comparingLong((JSONObject o) -> Long.parseLong(o.optString("timeStamp", "0"))).reversed());
        return rows;
    }

    private static JSONObject list(List<JSONObject> rows) { return new JSONObject(Collections.singletonMap("data", new JSONArray(rows))); }

    private static JSONObject error(String detail) {
        return new JSONObject(Collections.singletonMap("error", new JSONObject(Collections.singletonMap("detail", detail))));
    }

    /** A small HTML page naming the page and echoing its query, e.g. app/stats.php?idUser=100. */
    private static String page(String path, String rawQuery) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(html(path)).append("</title></head><body><h1>").append(html(path)).append("</h1><ul>");
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.isEmpty()) b.append("<li>").append(html(URLDecoder.decode(pair, "UTF-8"))).append("</li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** A 16x16 PNG in one colour taken from the path, so different images look different. */
    private static byte[] png(String path) throws IOException {
        int size = 16, c = path.hashCode();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // row filter: none
                for (int x = 0; x < size; x++) {
                    z.write(new byte[]{(byte) (0x40 | (c >> 16) & 0xBF), (byte) (0x40 | (c >> 8) & 0xBF), (byte) (0x40 | c & 0xBF)});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(int32(body.length));
        out.write(t);
        out.write(body);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) { return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}; }
}
