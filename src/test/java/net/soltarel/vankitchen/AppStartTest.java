/*
 * Runs the app end to end through AppHost: a fresh device and server, then a launch that follows
 * the splash screen to MainActivity. The first test checks the main screen's title, its five asset
 * recipes in order, the toolbar, a drawer whose first group has six entries, and the list
 * fragment. The second starts twice over the same database file, since AppHost.device resets
 * singletons and the server but not the database, so a row inserted after the first start and a
 * recipe shared on the new server both appear.
 */
package net.soltarel.vankitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.recipe.create.RecipesListFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The README's run: the app from its launcher intent, and what its main screen shows. */
    @Test
    public void startsFromTheLauncherAndListsTheAssetRecipes() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        // Rows arrive after launch returns, so this waits on the looper for all five.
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
        // Written straight into the database with id 100001 and Shared 0; it is listed later with
        // the Private marker.
        AppHost.sql("INSERT INTO recipes (_id, Type, Title, Process, DateIns, Shared) VALUES (100001, 3, 'My risotto', 'Stir.', '2026-08-01 10:00:00', 0)");

        // A second device call brings a new server, on which another phone shares Panna cotta
        // before the relaunch.
        AppHost.device(true);
        AppHost.share("Panna cotta", 5);
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> AppHost.rows(main).size() == 7);
        // Seven rows are the five asset recipes plus the two added ones; the shared recipe comes
        // first, then the private one, then the assets.
        assertEquals(List.of("Panna cotta", "My risotto (Private)", "Tiramisu"), AppHost.rows(main).subList(0, 3));
    }
}
