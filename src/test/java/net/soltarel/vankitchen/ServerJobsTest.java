/*
 * Robolectric tests of the jobs that reach the recipe server: sign-in and profile saving, sync at
 * start, sharing a private recipe, uploading pictures to a public recipe, sending the push token,
 * and loading remote pictures. Each test starts the host device online or offline and keeps the
 * server handle it returns. It then seeds or reads server state through form posts carrying a cmd
 * field, drives the activity, and checks the controller, the local database or the server's reply.
 * The expected strings show that local query results join columns with '|' and rows with ';'.
 */
package net.soltarel.vankitchen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.controller.AppController;
import app.controller.ImageDownloader;
import app.recipe.Chef;
import app.recipe.Recipe;
import app.recipe.RecipeManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.RecipeServer;

/** Issue 6: every job that talks to the recipe server, done as a user does it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The server handle from the host for the current test; the share test stops it and starts
     * another.
     */
    private RecipeServer server;

    @Test
    public void signInLoadsTheProfileAndSavingStoresItOnce() throws Exception {
        server = AppHost.device(true);
        // Posts a profile for this device id before launch, so sign-in at start has one to load.
        json("cmd", "8", "uniqueid", AppHost.DEVICE_ID, "id", "1", "firstname", "Ada", "lastname", "Rossi", "email", "ada@example.org");
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> AppController.getInstance().getUser() != null);

        menu(main, R.id.action_person);
        assertEquals(List.of("Ada", "Rossi", "ada@example.org"),
                List.of(AppHost.text(main, R.id.et_chef_name), AppHost.text(main, R.id.et_chef_surname), AppHost.text(main, R.id.et_chef_email)));
        ((EditText) main.findViewById(R.id.et_chef_name)).setText("Adele");
        ((EditText) main.findViewById(R.id.et_chef_email)).setText("adele@example.org");
        main.findViewById(R.id.btn_chef_submit).performClick();
        AppHost.waitFor(() -> "Adele".equals(AppController.getInstance().getUser().firstName));
        Chef user = AppController.getInstance().getUser();
        // The id and surname are kept from the loaded profile.
        assertEquals(List.of(1L, "Rossi", "adele@example.org"), List.of(user.id, user.lastName, user.email));
        // The server's copy for this device must match exactly, fields in this order.
        assertEquals("{\"id\":1,\"firstname\":\"Adele\",\"lastname\":\"Rossi\",\"email\":\"adele@example.org\"}",
                json("cmd", "5", "uniqueid", AppHost.DEVICE_ID).toString());
        // Saving returns to the list screen.
        assertEquals("RecipesListFragment", AppController.getInstance().getCurrentFragmentName());

        // unchanged fields: the screen is left once, and no profile post goes out
        menu(main, R.id.action_person);
        main.findViewById(R.id.btn_chef_submit).performClick();
        // No change is expected here, so a fixed 500 ms idle takes the place of a wait condition.
        idle(500);
        assertEquals("RecipesListFragment", AppController.getInstance().getCurrentFragmentName());
        // assertSame proves the controller kept the same user object instead of storing a new one.
        assertSame(user, AppController.getInstance().getUser());
    }

    @Test
    public void aProfileCanBeSavedBeforeAnySignIn() throws Exception {
        server = AppHost.device(false); // offline at start: no sign-in, so no user yet
        MainActivity main = AppHost.launch();
        menu(main, R.id.action_person);
        // With no user, the name field starts empty.
        assertEquals("", AppHost.text(main, R.id.et_chef_name));
        ((EditText) main.findViewById(R.id.et_chef_name)).setText("Bruno");
        main.findViewById(R.id.btn_chef_submit).performClick();
        AppHost.waitFor(() -> AppController.getInstance().getUser() != null);
        assertEquals("Bruno", AppController.getInstance().getUser().firstName);
    }

    @Test
    public void syncAtStartStoresChangedRecipesAndDropsTheirCachedPhotos() throws Exception {
        server = AppHost.device(true);
        AppHost.launch(); // the first start copies the database and does not sync
        // Shares Caponata in course 4 with one photo and returns its id; the next launch syncs it.
        String id = AppHost.share("Caponata", 4, "caponata.jpg");

        MainActivity main = AppHost.launch();
        // The synced recipe is listed first and stored as shared, with its photo in the gallery
        // table.
        assertEquals("Caponata", AppHost.rows(main).get(0));
        assertEquals("1|caponata.jpg", AppHost.query("SELECT Shared, Photo FROM recipes JOIN galleries ON IDAlbum=recipes._id WHERE IDAlbum=" + id));
        ImageDownloader cache = AppController.getInstance().getCache();
        // Cache key of the list thumbnail for the shared photo.
        String thumb = AppController.thumbnailUrl("caponata.jpg", true);
        AppHost.waitFor(() -> cache.getBitmapFromCache(thumb) != null);
        // Kept so the later wait can check that the cache holds a different bitmap.
        Bitmap old = cache.getBitmapFromCache(thumb);

        Thread.sleep(1100); // server dates count whole seconds
        // Another device adds a photo to the same recipe, which the next launch must sync as a
        // second gallery row named '<id>_1.jpg'.
        json("cmd", "4", "uniqueid", "phone-2", "id", id, "image", Base64.getEncoder().encodeToString(AppHost.jpeg(64, 48)));
        AppHost.launch();
        assertEquals("caponata.jpg;" + id + "_1.jpg", AppHost.query("SELECT Photo FROM galleries WHERE IDAlbum=" + id + " ORDER BY Pos"));
        // the stale thumb was dropped, so the list loads it again
        AppHost.waitFor(() -> cache.getBitmapFromCache(thumb) != null && cache.getBitmapFromCache(thumb) != old);
    }

    @Test
    public void sharingACompletePrivateRecipeUploadsItAndStoresTheRemoteId() throws Exception {
        server = AppHost.device(true);
        MainActivity main = AppHost.launch();
        // newRecipe(true) supplies the id that every row and file below is keyed by.
        Recipe recipe = AppController.getInstance().newRecipe(true); // as the create screen does, step by step
        String id = recipe.id;
        recipe.title = "Panzanella";
        recipe.ingredients = "bread, tomatoes";
        recipe.process = "soak, mix";
        String[] columns = {"Title", "Ingredients", "Process"};
        // Each step saves one more column, as the create screen does; the wait rereads that column
        // until it is neither empty nor 'null'.
        for (int step = 1; step <= 3; step++) {
            recipe.step = step;
            RecipeManager.getInstance().updateRecipe(recipe);
            String sql = "SELECT " + columns[step - 1] + " FROM recipes WHERE _id=" + id;
            AppHost.waitFor(() -> !AppHost.query(sql).matches("|null"));
        }
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VanKitchen");
        AppHost.write(new File(pictures, id + "_0.jpg"), AppHost.jpeg(64, 48)); // where the app saves a photo and its thumb
        AppHost.write(new File(pictures, ".thumbs/" + id + "_0.jpg"), AppHost.jpeg(64, 48));
        // Records the photo for the recipe so that it has a gallery row to share.
        RecipeManager.getInstance().addPicture(Long.parseLong(id), id + "_0.jpg", new Date(), "");
        AppHost.waitFor(() -> !AppHost.query("SELECT Photo FROM galleries WHERE IDAlbum=" + id).isEmpty());

        // Back on the main list, the private recipe sorts first and opens from row 0, and its
        // share form is then opened.
        main.showMainList();
        AppHost.waitFor(() -> AppHost.rows(main).get(0).startsWith("Panzanella"));
        AppHost.list(main).performItemClick(null, 0, 0);
        AppHost.waitFor(() -> "Panzanella".equals(AppHost.text(main, R.id.tv_recipe_detail_title)));
        menu(main, R.id.action_recipe_share);

        server.stop(); // a failed upload: its alert, and the disclaimer with its buttons again
        main.findViewById(R.id.btn_share).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.alert_service_not_avail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the failure the disclaimer and its buttons show again, so sharing can be retried.
        assertTrue(shown(main, R.id.buttonWrapper) && shown(main, R.id.disclaimer));
        // RemoteID still equals the local id, so nothing was stored from the failed upload.
        assertEquals(id, AppHost.query("SELECT RemoteID FROM recipes WHERE _id=" + id));

        // A new server on a free port, its url set in the system property, so the retry reaches
        // it.
        server = RecipeServer.start(0);
        System.setProperty("vankitchen.server", server.url());
        try {
            main.findViewById(R.id.btn_share).performClick();
            AppHost.waitFor(() -> shown(main, R.id.form_recipe_loaded));
            // The first recipe in the server's sync reply, whose images field is a JSON array.
            JsonObject shared = serverRecipe(0);
            assertEquals("Panzanella|bread, tomatoes|soak, mix|[\"" + id + "_0.jpg\"]", shared.get("title").getAsString() + "|"
                    + shared.get("ingredients").getAsString() + "|" + shared.get("process").getAsString() + "|" + shared.get("images"));
            // The remote id sent by the server replaces the local id in RemoteID.
            assertEquals(shared.get("remoteid").getAsString(), AppHost.query("SELECT RemoteID FROM recipes WHERE _id=" + id));
        } finally {
            server.stop();
        }
    }

    @Test
    public void addingAPictureToAPublicRecipeUploadsItFromTheChooserOrTheCamera() throws Exception {
        server = AppHost.device(true);
        AppHost.launch();
        String id = AppHost.share("Caponata", 4, "caponata.jpg");
        MainActivity main = AppHost.launch();
        AppHost.list(main).performItemClick(null, 0, 0);
        AppHost.waitFor(() -> "Caponata".equals(AppHost.text(main, R.id.tv_recipe_detail_title)));

        menu(main, R.id.action_picture);
        main.findViewById(R.id.btn_recipe_loadphoto).performClick();
        // The picked file is in the app's cache dir and is returned as a file uri.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        AppHost.write(picked, AppHost.jpeg(64, 48));
        answer(main, new Intent().setData(Uri.fromFile(picked)));
        AppHost.waitFor(() -> shown(main, R.id.form_recipe_photo_loaded));
        // The server's image list gains the upload, named by recipe id and the next position, 1.
        assertEquals("[\"caponata.jpg\",\"" + id + "_1.jpg\"]", serverRecipe(0).get("images").toString());

        // Closes the loaded form before starting the camera path.
        main.findViewById(R.id.btn_recipe_photo_loaded).performClick();
        menu(main, R.id.action_picture);
        main.findViewById(R.id.btn_recipe_addphoto).performClick();
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent; // writes where it is asked to
        AppHost.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), AppHost.jpeg(64, 48));
        // The camera result carries no data; the app uses the file it asked the camera to write.
        answer(main, new Intent());
        AppHost.waitFor(() -> shown(main, R.id.form_recipe_photo_loaded));
        assertEquals("[\"caponata.jpg\",\"" + id + "_1.jpg\",\"" + id + "_2.jpg\"]", serverRecipe(0).get("images").toString());
    }

    @Test
    public void thePushTokenIsSentOnlyWhenOnline() throws Exception {
        server = AppHost.device(false);
        AppHost.launch();
        // Offline, the token is not sent: after a 300 ms idle the server still has none for this
        // device.
        RecipeManager.getInstance().setPushToken("token-0");
        idle(300);
        assertNull(server.pushToken(AppHost.DEVICE_ID));

        // A fresh online host, where setting a new token must reach the server.
        server = AppHost.device(true);
        AppHost.launch();
        RecipeManager.getInstance().setPushToken("token-1");
        AppHost.waitFor(() -> "token-1".equals(server.pushToken(AppHost.DEVICE_ID)));
    }

    @Test
    public void picturesOfSharedRecipesLoadInTheListTheDetailAndTheGallery() throws Exception {
        server = AppHost.device(true);
        AppHost.launch();
        AppHost.share("Caponata", 4, "caponata.jpg", "caponata-2.jpg");
        MainActivity main = AppHost.launch();
        ImageDownloader cache = AppController.getInstance().getCache();
        // Remote thumbs are fetched at 120x90 for the list and grid, and at 640x480 for the detail
        // cover and the gallery pages.
        String thumbs = server.url() + "/images/album/thumb/";

        AppHost.waitFor(() -> cache.getBitmapFromCache(thumbs + "120x90_caponata.jpg") != null);
        View row = AppHost.list(main).getAdapter().getView(0, null, AppHost.list(main));
        // A row built from the adapter must show the very bitmap instance held in the cache.
        assertTrue(shows(row.findViewById(R.id.iv_recipe_image), cache.getBitmapFromCache(thumbs + "120x90_caponata.jpg")));

        AppHost.list(main).performItemClick(null, 0, 0);
        AppHost.waitFor(() -> shows(main.findViewById(R.id.iv_recipe_detail_image), cache.getBitmapFromCache(thumbs + "640x480_caponata.jpg")));
        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        AppHost.waitFor(() -> shows(cell, cache.getBitmapFromCache(thumbs + "120x90_caponata-2.jpg")));

        // Clicking the second grid photo opens the gallery on page 1.
        grid.performItemClick(null, 1, 0);
        AppHost.waitFor(() -> main.findViewById(R.id.gallery) != null);
        ViewPager pager = main.findViewById(R.id.gallery);
        assertEquals(1, pager.getCurrentItem());
        // The pager keeps several pages as children, so any child showing the second full-size
        // bitmap passes.
        AppHost.waitFor(() -> {
            Bitmap second = cache.getBitmapFromCache(thumbs + "640x480_caponata-2.jpg");
            for (int i = 0; i < pager.getChildCount(); i++) if (shows(pager.getChildAt(i), second)) return true;
            return false;
        });
    }

    /**
     * Posts the form pairs through the host and parses the reply as a JSON object.
     */
    private static JsonObject json(String... form) throws Exception {
        return JsonParser.parseString(AppHost.post(form)).getAsJsonObject();
    }

    /** A recipe as the server now sends it to any phone that syncs. */
    private JsonObject serverRecipe(int index) throws Exception {
        // Reads the rows array of the sync reply requested with datemod 0 at the given index.
        return json("cmd", "7", "datemod", "0").getAsJsonArray("rows").get(index).getAsJsonObject();
    }

    /** Taps a toolbar menu entry, which must be shown. */
    private static void menu(MainActivity main, int id) {
        // Settles first so that a just-shown screen has set up its menu before the visibility
        // check.
        AppHost.waitFor(() -> true);
        MenuItem item = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        AppHost.waitFor(() -> true);
    }

    /** The picture app answers the request the app started. */
    private static void answer(MainActivity main, Intent result) {
        // getNext removes the request from the queue, which is why the camera path above only
        // peeks at it before answering.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
    }

    private static boolean shown(MainActivity main, int id) {
        View view = main.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The image view shows this (non-null) bitmap. */
    private static boolean shows(View view, Bitmap bitmap) {
        // Compares by identity, so only the exact cached bitmap counts and a null bitmap never
        // matches.
        return bitmap != null && view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() == bitmap;
    }

    private static void idle(long millis) {
        // Polls until the wall-clock deadline passes, so pending work runs in the meantime.
        long end = System.currentTimeMillis() + millis;
        AppHost.waitFor(() -> System.currentTimeMillis() > end);
    }
}
