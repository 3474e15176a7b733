/*
 * A stand-in for the app's recipe server, for tests and local runs. It keeps what it is sent in
 * memory (chefs, recipes, images, push tokens) and answers from that; nothing is canned or seeded.
 * Commands are form-encoded POSTs to /index.php told apart by the cmd field; images are served
 * from /images/album/thumb/<size>_<name>.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecipeServer {
    private static final String THUMB_PATH = "/images/album/thumb/";

    /** JSON shape of a chef (profile). */
    static class Chef {
        long id;
        String firstname = "", lastname = "", email = "";
    }

    /** JSON shape of a recipe in a sync reply; thumbs and images both list the image names. */
    static class Rec {
        String id;
        long remoteid;
        String title, ingredients, process;
        int type;
        String source, email, dateins, datemod;
        List<String> thumbs = new ArrayList<>(), images = new ArrayList<>();
    }

    /** Ends a request with an HTTP error status. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status) { this.status = status; }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Chef> chefs = new HashMap<>();          // by uniqueid
    private final Map<Long, Rec> recipes = new TreeMap<>();            // by remote id
    private final Map<String, byte[]> images = new HashMap<>();        // by image name
    private final Map<String, String> pushTokens = new HashMap<>();    // by uniqueid
    private long nextChefId = 1;
    private long nextRecipeId = 1000;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public RecipeServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        server.createContext("/index.php", this::serveCommand);
        server.createContext(THUMB_PATH, this::serveImage);
        server.setExecutor(pool);
        server.start();
    }

    public static RecipeServer start(int port) { return new RecipeServer(port); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** The push token last stored for a uniqueid, or null. */
    public synchronized String pushToken(String uniqueId) { return pushTokens.get(uniqueId); }

    public static void main(String[] args) {
        RecipeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.url());
    }

    private void serveCommand(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) throw new Fail(405);
            String reply;
            try {
                reply = command(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) { // bad number, bad base64 or bad percent-encoding
                throw new Fail(400);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            send(ex, f.status, "text/plain", new byte[0]);
        }
    }

    private void serveImage(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring(THUMB_PATH.length());
        int cut = rest.indexOf('_');
        byte[] data = null;
        if (cut >= 0) synchronized (this) { data = images.get(rest.substring(cut + 1)); }
        if (data == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "image/jpeg", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String need(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null) throw new Fail(400);
        return value;
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /** A JSON object of the given key/value pairs, in order. */
    private String json(Object... keysAndValues) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return gson.toJson(map);
    }

    /** Base64 as the app sends it: standard alphabet, wrapped with newlines. */
    private static byte[] decodeImage(String base64) { return Base64.getMimeDecoder().decode(base64); }

    private synchronized String command(Map<String, String> form) {
        switch (need(form, "cmd")) {
            case "5": { // login
                String uid = need(form, "uniqueid");
                Chef chef = chefs.get(uid);
                if (chef == null) {
                    chef = new Chef();
                    chef.id = nextChefId++;
                    chefs.put(uid, chef);
                }
                return gson.toJson(chef);
            }
            case "8": { // profile save
                String uid = need(form, "uniqueid");
                Chef chef = new Chef();
                chef.id = Long.parseLong(need(form, "id"));
                chef.firstname = need(form, "firstname");
                chef.lastname = need(form, "lastname");
                chef.email = need(form, "email");
                chefs.put(uid, chef);
                nextChefId = Math.max(nextChefId, chef.id + 1);
                return gson.toJson(chef);
            }
            case "7": { // sync: every recipe modified after datemod
                String since = need(form, "datemod");
                List<Rec> rows = new ArrayList<>();
                for (Rec r : recipes.values()) if (r.datemod.compareTo(since) > 0) rows.add(r);
                return json("rows", rows, "offset", 0, "count", rows.size());
            }
            case "16": { // private recipe upload
                need(form, "uniqueid");
                String localId = need(form, "id");
                Rec r = new Rec();
                r.title = need(form, "title");
                r.type = Integer.parseInt(need(form, "type"));
                r.ingredients = need(form, "ingredients");
                r.process = need(form, "process");
                r.source = form.getOrDefault("source", ""); // the app stores these without null checks
                r.email = form.getOrDefault("email", "");
                int count = Integer.parseInt(need(form, "images"));
                Map<String, byte[]> sent = new HashMap<>();
                for (int i = 0; i < count; i++) {
                    String name = form.get("imgname[" + i + "]");
                    if (name == null) continue; // indexes can have gaps
                    if (!sent.containsKey(name)) r.images.add(name);
                    sent.put(name, decodeImage(need(form, "imgdata[" + i + "]")));
                }
                images.putAll(sent);
                r.thumbs.addAll(r.images);
                r.remoteid = nextRecipeId++;
                r.id = String.valueOf(r.remoteid);
                r.dateins = r.datemod = now();
                recipes.put(r.remoteid, r);
                return json("id", localId, "remoteid", r.remoteid);
            }
            case "4": { // image added to a shared recipe
                need(form, "uniqueid");
                Rec r = recipes.get(Long.parseLong(need(form, "id")));
                byte[] data = decodeImage(need(form, "image"));
                if (r == null) throw new Fail(404);
                int k = 1;
                while (images.containsKey(r.id + "_" + k + ".jpg")) k++;
                String name = r.id + "_" + k + ".jpg";
                images.put(name, data);
                r.images.add(name);
                r.thumbs.add(name);
                r.datemod = now();
                return json("id", r.id, "name", name);
            }
            case "19": { // push token
                need(form, "device");
                pushTokens.put(need(form, "uniqueid"), need(form, "token"));
                return "{}";
            }
            default:
                throw new Fail(400);
        }
    }
}
