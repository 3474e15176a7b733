/*
 * Exercises RecipeManager's routing of HTTP and database failures to its view, its signed
 * push-token post, and its handling of a bad upload reply, as well as RequestSender's failure
 * events and Recipe's completeness and locality rules. A dynamic proxy stands in for the view and
 * logs every callback into the shared seen list, which the assertions read back. serve starts a
 * local HTTP server whose handler decodes each form post into the posts queue and answers with a
 * fixed status, then points the code under test at it. stop shuts the server down after each test.
 */
package app.recipe;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import hash.Hasher;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.ObjIntConsumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RecipeManager's signature and error routing, RequestSender's failures, and Recipe's state rules. */
@RunWith(RobolectricTestRunner.class)
public class RecipeManagerTest {

    /**
     * Callback log shared by the proxy view and the assertions; reports rewrites entries in place
     * to label them with the failure code that caused them.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Filled by the server's handler thread and drained with timed polls, so a test can wait for a
     * post or assert that none arrives.
     */
    private final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    private HttpServer server;

    /** A view that records each call as "method[args]". */
    private RecipeListener view() {
        // args is null for no-argument callbacks, so those are logged as the bare method name,
        // e.g. onLoadingFinished.
        return (RecipeListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RecipeListener.class},
                (proxy, method, args) -> seen.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
    }

    /** A server at the app's address answering every post with this status, keeping the forms. */
    private void serve(int status) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back below when the
        // address is published.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The limit of 2 splits only on the first '=', so a value that contains '=' stays
                // whole.
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            posts.add(form);
            // A length of -1 sends no body, so only the status decides whether the client takes
            // its success or error path.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        // Uses the same property that AppHost.device sets, so posts from the code under test reach
        // this server.
        System.setProperty("vankitchen.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // server is still null in tests that never call serve.
        if (server != null) server.stop(0);
    }

    @Test
    public void httpErrorsReachTheViewOnlyForMappedCommands() {
        // Of codes 0 to 20, only the six listed produce a callback, each an onError with a null
        // message and its own error number, e.g. HTTP failure 5 gives onError(7, null); every
        // other code stays silent.
        assertEquals(List.of("1>onError[2, null]", "2>onError[3, null]", "4>onError[5, null]", "5>onError[7, null]",
                "7>onError[6, null]", "16>onError[9, null]"), reports(RecipeManager::onHttpError));
    }

    @Test
    public void dbErrorsReachTheViewAndAFailedSyncDateOnlyEndsLoading() {
        // Here database failure 7 only ends loading, and codes 1 and 2 map to the same errors as
        // on the HTTP path, as does code 16.
        assertEquals(List.of("1>onError[2, null]", "2>onError[3, null]", "7>onLoadingFinished", "9>onError[10, null]",
                "10>onError[11, null]", "11>onError[12, null]", "12>onError[13, null]", "13>onError[14, null]",
                "14>onError[15, null]", "15>onError[16, null]", "16>onError[9, null]", "17>onError[17, null]"),
                reports(RecipeManager::onDbError));
    }

    /** What the view hears of a failure of each code from 0 to 20, as "code>call". */
    private List<String> reports(ObjIntConsumer<RecipeManager> failure) {
        RecipeManager manager = new RecipeManager();
        manager.setView(view());
        // The same manager and the same view take all 21 codes in turn, so the list grows across
        // codes.
        for (int code = 0; code <= 20; code++) {
            int before = seen.size();
            failure.accept(manager, code);
            // Only the first new entry for a code is labelled, e.g. code 7 turns
            // "onLoadingFinished" into "7>onLoadingFinished"; a code with no callback adds
            // nothing.
            if (seen.size() > before) seen.set(before, code + ">" + seen.get(before));
        }
        // Returns the shared log itself, not a copy.
        return seen;
    }

    @Test
    public void aPrivateUploadReplyWithoutARecipeIsAnUploadError() {
        RecipeManager manager = new RecipeManager();
        manager.setView(view());
        // Both an empty reply and truncated JSON for command 16 yield onError(9, "") with an empty
        // message, unlike the null message on the HTTP error path.
        manager.onHttpCompleted(16, "");
        manager.onHttpCompleted(16, "{\"id\":");
        assertEquals(List.of("onError[9, ]", "onError[9, ]"), seen);
    }

    @Test
    public void aPushTokenIsSignedAsTheServerChecksAndEmptyOnesAreNotSent() throws Exception {
        serve(200);
        RecipeManager manager = new RecipeManager();
        UserSession session = new UserSession();
        session.loggedIn = true;
        session.uniqueId = "phone-1";
        session.version = "4.0.0";
        manager.setSession(session);
        // The null and empty tokens post nothing; only "token-1" is sent, and the 500 ms poll at
        // the end proves no second post follows.
        manager.setPushToken(null);
        manager.setPushToken("");
        manager.setPushToken("token-1");
        Map<String, String> form = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(form);
        Hasher md5 = new Hasher();
        md5.init();
        // The check field c must equal the MD5 hex digest of version, uk and cmd concatenated with
        // the salt, all taken from the form as sent.
        md5.update(form.get("version") + form.get("uk") + form.get("cmd") + RecipeTypes.SALT);
        assertEquals(md5.hexDigest(), form.get("c"));
        // The post carries command 19, device "a", the session's unique id and the token, and no
        // URL field.
        assertEquals("4.0.0|19|a|phone-1|token-1|false", form.get("version") + "|" + form.get("cmd") + "|" + form.get("device")
                + "|" + form.get("uniqueid") + "|" + form.get("token") + "|" + form.containsKey("URL"));
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theSenderReportsAFailedAnswerUnderItsCommandAndAMissingCommandAsZero() throws Exception {
        serve(500);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        RequestSender sender = new RequestSender(new HttpListener() {
            public void onHttpCompleted(int type, String response) { events.add("completed " + type); }
            public void onHttpInProgress(int type) { events.add("progress " + type); }
            public void onHttpError(int type) { events.add("error " + type); }
        });
        // The URL entry gives the command number that is reported back (7) and is not sent as a
        // form field, while datemod is.
        Hashtable<String, String> params = new Hashtable<>(Map.of("URL", "7", "datemod", "2026-07-05"));
        sender.send(params, null, true);
        assertEquals("progress 7", events.poll(10, TimeUnit.SECONDS));
        assertEquals("error 7", events.poll(10, TimeUnit.SECONDS));
        assertEquals("2026-07-05|null", posts.peek().get("datemod") + "|" + posts.peek().get("URL"));

        // Without a URL entry the sender reports error 0 with no progress event, and the post
        // count staying at one shows nothing reached the server.
        sender.send(new Hashtable<>(Map.of("cmd", "7")), null, true);
        assertEquals("error 0", events.poll(1, TimeUnit.SECONDS));
        assertEquals(1, posts.size());
    }

    @Test
    public void aRecipeIsCompleteOnlyUnsharedUnsentFilledAndPictured() {
        // With id, title, ingredients and process set but no pictures, the recipe is not yet
        // complete; either images or thumbs then makes it complete.
        Recipe r = new Recipe();
        r.id = "7";
        r.remoteId = 7;
        r.title = "Pie";
        r.ingredients = "eggs";
        r.process = "bake";
        assertFalse(r.isComplete());
        r.images = new String[] {"a.jpg"};
        assertTrue(r.isComplete());
        r.images = null;
        r.thumbs = new String[] {"a.jpg"};
        assertTrue(r.isComplete());
        assertFalse(r.isLocal());

        r.process = "";
        assertFalse(r.isComplete());
        r.process = "bake";
        r.shared = true;
        assertFalse(r.isComplete());
        r.shared = false;
        // Remote id 1000 makes the recipe local and no longer complete, while 7 above was neither
        // local nor barred.
        r.remoteId = 1000;
        assertFalse(r.isComplete());
        assertTrue(r.isLocal());
    }
}
