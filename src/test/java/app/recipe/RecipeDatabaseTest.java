/*
 * Robolectric tests for RecipeDatabase, driven through handleRequest with tables whose URL key
 * holds the command code, as RecipeManager builds them. Every callback lands in a blocking queue,
 * so ask can wait for the answer to each request and fail when none comes. The cases cover word
 * search and paging, text with quotes, step-wise recipe updates, storing a sync, photo order and
 * covers, the most recent date and SQL failures.
 */
package app.recipe;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import java.util.*;
import java.util.concurrent.*;

import net.soltarel.vankitchen.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RecipeDatabase's rules, driven with the request tables RecipeManager builds. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDatabaseTest {

    /** The callbacks: "code:answer" for a result, "code!" for an error. */
    static class Calls implements DbListener {
        /**
         * A blocking queue lets the test wait for callbacks made on another thread.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        List<String> dropped;
        public void onDbCompleted(int type, String response) { answers.add(type + ":" + response); }
        public void onDbError(int type) { answers.add(type + "!"); }
        /**
         * Holds the photo names reported after a sync, for the sync test.
         */
        public void onDbListLoaded(List<String> names) { dropped = names; }
    }

    private final Calls calls = new Calls();
    private RecipeDatabase db;

    @Before
    public void open() throws Exception {
        db = new RecipeDatabase(RuntimeEnvironment.getApplication(), calls);
        db.createDatabaseIfMissing(); // the asset: recipes 1..5 of types 1..5, shared, dated 2026-07-0N
    }

    private String ask(int code, String... params) throws Exception {
        Hashtable<String, String> p = new Hashtable<>();
        p.put("URL", String.valueOf(code));
        // The remaining arguments come as key and value pairs.
        for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
        db.handleRequest(p);
        // Waits up to 10 s; a null result means no callback came at all.
        String answer = calls.answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback for " + code, answer);
        return answer;
    }

    private RecipeListResponse search(String q, int type, int start, int rows) throws Exception {
        String a = ask(1, "q", q, "type", "" + type, "startPos", "" + start, "numRows", "" + rows);
        // Drops the "1:" prefix to leave only the JSON.
        return new Gson().fromJson(a.substring(2), RecipeListResponse.class);
    }

    private static String titles(RecipeListResponse r) {
        StringJoiner s = new StringJoiner(",");
        for (Recipe x : r.recipes) s.add(x.title);
        return s.toString();
    }

    private Recipe detail(long id) throws Exception {
        return new Gson().fromJson(ask(2, "id", "" + id).substring(2), Recipe.class);
    }

    /**
     * Code 10 answers start with "10:", so callers strip three characters.
     */
    private String update(long id, int step, String title, String shared, String ingredients, String process) throws Exception {
        return ask(10, "id", "" + id, "step", "" + step, "title", title, "type", "5", "shared", shared,
                "ingredients", ingredients, "process", process);
    }

    private static String recipe(int id, int type, String title, String ingredients, String process, int show, String date) {
        // Values are concatenated straight into the statement, so fixture text must not contain an
        // apostrophe.
        return "INSERT INTO recipes (_id, Type, Title, Ingredients, Process, ShowRecipe, DateIns) VALUES ("
                + id + "," + type + ",'" + title + "','" + ingredients + "','" + process + "'," + show + ",'" + date + "')";
    }

    @Test
    public void searchMatchesEveryWordInAnyColumnNewestFirst() throws Exception {
        AppHost.sql(recipe(10, 3, "Egg pasta", "flour", "knead", 1, "2026-08-03"),
                recipe(11, 3, "Crepes", "egg, milk", "whisk the flour in", 1, "2026-08-02"),
                recipe(12, 3, "Omelette", "egg", "f".repeat(250), 1, "2026-08-04"),
                recipe(13, 3, "Hidden egg flour", "", "", 0, "2026-08-05"),
                recipe(14, 5, "Flour egg cake", "", "", 1, "2026-08-06"));
        // Both words must occur in some column. Egg pasta (title, ingredients) and Crepes
        // (ingredients, process) match, while Omelette lacks "flour". The hidden row and the type
        // 5 cake drop out, and results come newest first.
        assertEquals("Egg pasta,Crepes", titles(search("egg flour", 3, 0, 20)));
        // Type -1 takes every course, so the cake dated 08-06 comes first.
        assertEquals("Flour egg cake,Egg pasta,Crepes", titles(search("egg flour", -1, 0, 20)));
        RecipeListResponse course = search("", 3, 0, 20);
        // An empty query lists all visible type 3 rows, with the asset's pasta last as the oldest.
        assertEquals("Omelette,Egg pasta,Crepes,Spaghetti aglio e olio", titles(course));
        // The list trims the 250-character process to 200 characters.
        assertEquals(200, course.recipes[0].process.length());
    }

    @Test
    public void searchPagesAllTypesByTwentyAndOneTypeByTheAskedCount() throws Exception {
        // Adds 25 rows of type 3 with seconds 10 to 34, which makes Pasta 34 the newest.
        for (int i = 10; i < 35; i++) AppHost.sql(recipe(i, 3, "Pasta " + i, "", "", 1, "2026-08-01 00:00:" + i));
        RecipeListResponse all = search("", -1, 0, 5);
        // For all types the asked 5 rows are ignored and 20 rows come back at offset 0.
        assertEquals(List.of(20, 0, 20), List.of(all.recipes.length, all.offset, all.count));
        RecipeListResponse page = search("", 3, 2, 5);
        // A single type honours start 2 and 5 rows: skipping 34 and 33 gives 32 down to 28.
        assertEquals("Pasta 32,Pasta 31,Pasta 30,Pasta 29,Pasta 28", titles(page));
        assertEquals(List.of(2, 5), List.of(page.offset, page.count));
        // With 0 rows asked, the count is 30: the 25 rows plus the asset's 5.
        assertEquals(30, search("", -1, 0, 0).count);
    }

    @Test
    public void textWithQuotesIsFoundAndShownAsTyped() throws Exception {
        // Creates local recipe 100001 with an apostrophe in its title.
        update(100001, 1, "Grandma's pie", "false", "", "");
        Recipe shared = new Recipe();
        shared.id = "1000";
        shared.title = "Nonna's ragu";
        shared.ingredients = shared.process = "";
        shared.source = "Dell'Orto";
        shared.thumbs = new String[0];
        RecipeListResponse sync = new RecipeListResponse();
        sync.recipes = new Recipe[] {shared};
        sync.count = 1;
        // Stores the shared recipe through the sync path.
        db.storeRecipes(sync);

        // Search ignores case and finds words that contain a quote.
        assertEquals("Grandma's pie", titles(search("grandma's", -1, 0, 20)));
        assertEquals("Nonna's ragu", titles(search("nonna's ragu", -1, 0, 20)));
        Recipe r = detail(1000);
        // Quotes come back as typed, not doubled.
        assertEquals("Nonna's ragu|Dell'Orto", r.title + "|" + r.source);
    }

    @Test
    public void updateWritesOnlyTheStepsColumns() throws Exception {
        // Step 1 writes type, title and Shared, while ingredients and process stay null; RemoteID
        // starts as the local id.
        Recipe created = new Gson().fromJson(update(100001, 1, "Pie", "true", "-", "-").substring(3), Recipe.class);
        assertEquals("100001|100001", created.id + "|" + created.remoteId);
        assertEquals("5|Pie|null|null|1|1|100001",
                AppHost.query("SELECT Type, Title, Ingredients, Process, Shared, ShowRecipe, RemoteID FROM recipes WHERE _id=100001"));
        // Step 2 writes only ingredients and step 3 only process; the title "X" they pass is
        // ignored.
        update(100001, 2, "X", "false", "eggs", "-");
        update(100001, 3, "X", "false", "-", "bake");
        AppHost.sql("UPDATE recipes SET RemoteID=1000, DateMod='2000-01-01' WHERE _id=100001");
        // Step 0 changes none of title, ingredients or process, keeps RemoteID 1000 and leaves the
        // row unshared.
        Recipe unshared = new Gson().fromJson(update(100001, 0, "X", "true", "-", "-").substring(3), Recipe.class);
        assertFalse(unshared.shared);
        assertEquals("Pie|eggs|bake|0|1000", AppHost.query("SELECT Title, Ingredients, Process, Shared, RemoteID FROM recipes WHERE _id=100001"));
        AppHost.sql("UPDATE recipes SET DateMod='2000-01-01' WHERE _id=100001");
        // Step 7 writes no content column, yet DateMod no longer equals the old value, shown by
        // the 0 in the last column.
        update(100001, 7, "X", "false", "-", "-");
        assertEquals("Pie|eggs|bake|0|1000|0", AppHost.query("SELECT Title, Ingredients, Process, Shared, RemoteID,"
                + " DateMod='2000-01-01' FROM recipes WHERE _id=100001"));
    }

    @Test
    public void storeUpdatesSharedRowsInsertsNewOnesAndKeepsLocalOnes() throws Exception {
        // Album 5 has one shown and one hidden photo; 100001 is a local, unshared recipe.
        AppHost.sql("INSERT INTO galleries (IDAlbum, Photo, ShowPhoto) VALUES (5, 'old.jpg', 1), (5, 'gone.jpg', 0)",
                "INSERT INTO recipes (_id, Type, Title, Shared) VALUES (100001, 3, 'My risotto', 0)");
        RecipeListResponse sync = new Gson().fromJson("{\"count\":3,\"rows\":["
                + "{\"id\":\"5\",\"type\":5,\"title\":\"Tiramisu 2\",\"ingredients\":\"\",\"process\":\"\",\"source\":\"\",\"thumbs\":[\"t2.jpg\",\"t1.jpg\"]},"
                + "{\"id\":\"1000\",\"type\":5,\"title\":\"Panna cotta\",\"ingredients\":\"\",\"process\":\"\",\"source\":\"\",\"thumbs\":[\"p.jpg\"]},"
                + "{\"id\":\"100001\",\"type\":3,\"title\":\"Risotto\",\"ingredients\":\"\",\"process\":\"\",\"source\":\"\",\"thumbs\":[]}]}",
                RecipeListResponse.class);
        db.storeRecipes(sync);
        // Only the shown photo of the replaced album is reported as dropped.
        assertEquals(List.of("old.jpg"), calls.dropped);
        // Shared ids are updated or inserted with Shared 1, while the row matching local 100001
        // keeps its title and Shared 0.
        assertEquals("Tiramisu 2|1;Panna cotta|1;My risotto|0",
                AppHost.query("SELECT Title, Shared FROM recipes WHERE _id IN (5, 1000, 100001) ORDER BY _id"));
        // Thumbs are stored with Pos equal to their index in the array.
        assertEquals("5|t2.jpg|0;5|t1.jpg|1;1000|p.jpg|0", AppHost.query("SELECT IDAlbum, Photo, Pos FROM galleries ORDER BY IDAlbum, Pos"));
    }

    @Test
    public void photosListTheCoverFirstThenByPosAndHiddenRowsAreEmpty() throws Exception {
        // Album 5 holds a at Pos 0, b at 1, the cover c at 2 and the hidden h; local album 100001
        // holds x; recipe 4 is hidden.
        AppHost.sql("INSERT INTO galleries (IDAlbum, Photo, Pos, ShowPhoto, Main) VALUES"
                        + " (5, 'b.jpg', 1, 1, 0), (5, 'c.jpg', 2, 1, 1), (5, 'a.jpg', 0, 1, 0), (5, 'h.jpg', 3, 0, 0), (100001, 'x.jpg', 0, 1, 0)",
                "INSERT INTO recipes (_id, Type, Title, Shared) VALUES (100001, 5, 'Mine', 0)",
                "UPDATE recipes SET ShowRecipe=0 WHERE _id=4");
        Recipe shared = detail(5);
        // Shared photos get the server's 640x480 URL, with the host taken from a system property
        // or its default.
        String remote = System.getProperty("vankitchen.server", "https://recipes.example") + "/images/album/thumb/640x480_";
        // The cover comes first, then the rest in Pos order; the hidden h is left out.
        assertEquals(List.of("c.jpg", "a.jpg", "b.jpg"), List.of(shared.thumbs));
        assertEquals(List.of(remote + "c.jpg", remote + "a.jpg", remote + "b.jpg"), List.of(shared.images));
        // The list's first thumb is the cover as well.
        assertEquals("c.jpg", search("", 5, 0, 20).recipes[0].thumbs[0]);
        Recipe local = detail(100001);
        // Local photos are read from /.thumbs, and the bare name serves as the image.
        assertEquals("/.thumbs/x.jpg|x.jpg", local.thumbs[0] + "|" + local.images[0]);

        // A hidden or unknown recipe gives an empty answer.
        assertEquals("2:", ask(2, "id", "4"));
        assertEquals("16:", ask(16, "id", "4"));
        assertEquals("2:", ask(2, "id", "999"));
    }

    @Test
    public void anAlbumKeepsOneCoverAndUnknownPicturesAnswerZero() throws Exception {
        AppHost.sql("INSERT INTO galleries (_id, IDAlbum, Photo, Main) VALUES (100, 5, 'p1.jpg', 1), (101, 5, 'p2.jpg', 0), (102, 4, 'q.jpg', 1)");
        // Making 101 the cover clears 100 in album 5 and leaves album 4's cover alone; the answer
        // carries the album and the path.
        Picture cover = new Gson().fromJson(ask(15, "picid", "101").substring(3), Picture.class);
        assertEquals("5|p2.jpg", cover.recipeId + "|" + cover.path);
        assertEquals("100|0;101|1;102|1", AppHost.query("SELECT _id, Main FROM galleries ORDER BY _id"));
        // Deleting the cover returns it flagged as the profile picture.
        Picture deleted = new Gson().fromJson(ask(14, "picid", "101").substring(3), Picture.class);
        assertEquals("5|p2.jpg|true", deleted.recipeId + "|" + deleted.path + "|" + deleted.isProfile);
        assertEquals("100;102", AppHost.query("SELECT _id FROM galleries ORDER BY _id"));
        // Unknown picture ids answer 0.
        assertEquals("14:0", ask(14, "picid", "999"));
        assertEquals("15:0", ask(15, "picid", "999"));
    }

    @Test
    public void mostRecentDateCountsOnlyVisibleSharedRecipesAndSqlErrorsAreErrors() throws Exception {
        // Adds a newer local row and a newer hidden shared row, and neither of them counts.
        AppHost.sql("INSERT INTO recipes (_id, Shared, ShowRecipe, DateMod) VALUES (100001, 0, 1, '2030-01-01'), (6, 1, 0, '2031-01-01')");
        // The answer is the newest date among visible shared rows, which comes from the asset.
        assertEquals("7:2026-07-05 10:00:00", ask(7));
        AppHost.sql("UPDATE recipes SET Shared=0");
        // With no shared rows the answer is empty.
        assertEquals("7:", ask(7));
        AppHost.sql("ALTER TABLE recipes RENAME TO broken");
        // Once the table is gone, queries fail and report errors instead of answers.
        assertEquals("7!", ask(7));
        assertEquals("10!", update(100001, 2, "", "false", "eggs", ""));
    }
}
