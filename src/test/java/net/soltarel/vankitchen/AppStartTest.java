package net.soltarel.vankitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import android.widget.ExpandableListView;

import app.recipe.create.RecipesListFragment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The README's run: the app from its launcher intent, and what its main screen shows. */
    @Test
    public void startsFromTheLauncherAndListsTheAssetRecipes() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> AppHost.rows(main).size() == 5);
        List<String> rows = AppHost.rows(main);
        System.out.println("title: " + main.getSupportActionBar().getTitle());
        rows.forEach(row -> System.out.println("row: " + row));

        assertEquals("Latest", main.getSupportActionBar().getTitle());
        assertEquals(List.of("Tiramisu", "Saltimbocca", "Spaghetti aglio e olio", "Bruschetta", "Spritz"), rows);
        assertTrue(main.findViewById(R.id.my_toolbar) instanceof Toolbar);
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertEquals(6, ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter().getChildrenCount(0));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecipesListFragment);
    }

    @Test
    public void secondStartKeepsTheDatabaseAndSyncsSinceTheNewestSharedRecipe() throws Exception {
        AppHost.device(true);
        AppHost.launch();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("VanKitchen").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("_id", 100001);
        row.put("Type", 3);
        row.put("Title", "My risotto");
        row.put("Process", "Stir.");
        row.put("DateIns", "2026-08-01 10:00:00");
        row.put("Shared", 0);
        db.insert("recipes", null, row);
        db.close();

        RecipeServer server = AppHost.device(true);
        FormBody upload = new FormBody.Builder().add("cmd", "16").add("uniqueid", "other-phone").add("id", "100009")
                .add("title", "Panna cotta").add("type", "5").add("ingredients", "cream").add("process", "Set it.")
                .add("images", "0").build();
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/index.php").post(upload).build()).execute().close();
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> AppHost.rows(main).size() == 7);
        assertEquals(List.of("Panna cotta", "My risotto (Private)", "Tiramisu"), AppHost.rows(main).subList(0, 3));
    }
}
