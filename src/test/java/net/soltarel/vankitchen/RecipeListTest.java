/*
 * Robolectric tests of the main recipe list as a user works it: choosing a course in the drawer,
 * searching from the toolbar, loading more pages on scroll, showing row thumbnails and reporting a
 * failed load. Each test launches the activity through the host helper and changes data with SQL
 * or files. It then polls the list rows until they match an expected list. A custom clock shadow
 * makes the search debounce wait in real time, so the timing asserts in the search test measure
 * actual milliseconds.
 */
package net.soltarel.vankitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the main screen's jobs, as the user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecipeListTest.PhoneClock.class)
public class RecipeListTest {

    /** SystemClock.sleep as on a phone: the thread sleeps (Robolectric only moves its clock, so the search debounce would spin). */
    @Implements(SystemClock.class)
    public static class PhoneClock extends ShadowPausedSystemClock {
        /**
         * Replaces the paused clock's sleep, which only advances virtual time, with a real
         * Thread.sleep for the same number of milliseconds.
         */
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that a thread being stopped still sees it after
                // the sleep returns early.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The five seeded recipe titles in the order the Latest list shows them, reused below as the
     * expected full list.
     */
    private static final List<String> ALL = List.of("Tiramisu", "Saltimbocca", "Spaghetti aglio e olio", "Bruschetta", "Spritz");

    @Test
    public void drawerListsTheCourseUnderItsTitleAndLatestListsAll() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        // Drawer child 3 is the first-courses entry, which holds one seeded recipe; child 0 is
        // Latest and shows all five.
        pick(main, 3);
        AppHost.waitFor(() -> AppHost.rows(main).equals(List.of("Spaghetti aglio e olio")));
        assertEquals("First courses", main.getSupportActionBar().getTitle());
        pick(main, 0);
        AppHost.waitFor(() -> AppHost.rows(main).equals(ALL));
        assertEquals("Latest", main.getSupportActionBar().getTitle());
    }

    @Test
    public void searchFiltersAfterTypingPausesOrAtOnceOnSubmitAndClosingBringsTheCourseBack() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        // A second dessert (course 5) whose word 'Cream' is only in its process, so the later
        // query 'cream' can find it only through the process text, not the title.
        AppHost.sql("INSERT INTO recipes (_id, Type, Title, Process, ShowRecipe, DateIns) VALUES (6, 5, 'Panna cotta', 'Cream', 1, '2026-07-06')");
        pick(main, 5);
        AppHost.waitFor(() -> AppHost.rows(main).equals(List.of("Panna cotta", "Tiramisu")));
        MenuItem search = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.search_recipes_list);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();

        // Typing without submitting waits for the pause, so the filtered list must take at least
        // 1000 ms to appear after setQuery.
        long start = System.currentTimeMillis();
        box.setQuery("tira", false);
        AppHost.waitFor(() -> AppHost.rows(main).equals(List.of("Tiramisu")));
        long typed = System.currentTimeMillis() - start;
        assertTrue(typed >= 1000);

        start = System.currentTimeMillis();
        // Submitting filters at once, so it must finish faster than the debounced case measured
        // above.
        box.setQuery("cream", true);
        AppHost.waitFor(() -> AppHost.rows(main).equals(List.of("Panna cotta")));
        assertTrue(System.currentTimeMillis() - start < typed);

        // Collapsing the search view clears the filter and restores both the dessert list and its
        // title.
        search.collapseActionView();
        AppHost.waitFor(() -> AppHost.rows(main).equals(List.of("Panna cotta", "Tiramisu")));
        assertEquals("Desserts", main.getSupportActionBar().getTitle());
        // leaving the list stops its search thread, which would otherwise run on after this test
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_person));
        AppHost.waitFor(() -> true);
    }

    @Test
    public void scrollingNearTheEndOfAFullPageAppendsTheNextPage() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        List<String> expected = new ArrayList<>(), inserts = new ArrayList<>();
        // Fifty pasta rows inserted from 50 down to 1; the expected order runs Pasta 50 down to
        // Pasta 1, followed by the seeded first course, 51 rows in all.
        for (int i = 50; i >= 1; i--) {
            inserts.add("INSERT INTO recipes (Type, Title, Process, ShowRecipe, DateIns) VALUES (3, 'Pasta " + i + "', '', 1, '2026-08-01 00:00:" + (10 + i) + "')");
            expected.add("Pasta " + i);
        }
        expected.add("Spaghetti aglio e olio");
        AppHost.sql(inserts.toArray(new String[0]));
        pick(main, 3);
        // A full first page holds 40 rows, so only the first 40 expected titles show before any
        // scrolling.
        AppHost.waitFor(() -> AppHost.rows(main).equals(expected.subList(0, 40)));
        // Selecting row 39, the last row of the page, counts as scrolling near the end and must
        // append the remaining 11 rows.
        AppHost.list(main).setSelection(39);
        AppHost.waitFor(() -> AppHost.rows(main).equals(expected));
    }

    @Test
    public void rowsShowTheFirstThumbnailOnceLoadedElseTheCourseImage() throws Exception {
        AppHost.device(true);
        AppHost.launch();
        // A private recipe with id 100001 and one gallery photo, whose 12-pixel-wide thumbnail
        // file is then written into the thumbs folder under Pictures.
        AppHost.sql("INSERT INTO recipes (_id, Type, Title, Process, ShowRecipe, Shared, DateIns) VALUES (100001, 2, 'Panzanella', '', 1, 0, '2026-08-01')",
                "INSERT INTO galleries (IDAlbum, Photo, Pos, ShowPhoto) VALUES (100001, '100001_0.jpg', 0, 1)");
        File thumbs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VanKitchen/.thumbs");
        AppHost.write(new File(thumbs, "100001_0.jpg"), AppHost.jpeg(12, 9));
        AppHost.device(true);
        // Shares Caprese in course 2 with a remote photo name, so the next launch shows one more
        // row, which sorts first.
        AppHost.share("Caprese", 2, "c.jpg");

        MainActivity main = AppHost.launch();
        // The five seeded rows plus Panzanella and Caprese make seven.
        AppHost.waitFor(() -> AppHost.rows(main).size() == 7);
        // A private recipe's row carries the ' (Private)' suffix after its title.
        assertEquals(List.of("Caprese", "Panzanella (Private)"), AppHost.rows(main).subList(0, 2));
        // Row 0's shared thumbnail is expected to arrive 64 pixels wide, row 1 shows the local
        // 12-pixel thumb, and row 2, with no photo, shows the dolce drawable resource.
        AppHost.waitFor(() -> width(image(main, 0)) == 64);
        assertEquals(12, width(image(main, 1)));
        assertEquals(R.drawable.dolce, shadowOf(image(main, 2).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedLoadShowsItsMessage() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        // Renaming the table makes the next query fail, so choosing a course must toast the error
        // and keep the rows already shown.
        AppHost.sql("ALTER TABLE recipes RENAME TO broken");
        pick(main, 4);
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not load the recipes.", ShadowToast.getTextOfLatestToast());
        assertEquals(ALL, AppHost.rows(main));
    }

    /** Taps a course (child of the drawer's only group) as the user does. */
    private static void pick(MainActivity main, int child) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        // Converts the group 0 child index into the flat position that performItemClick expects.
        int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        drawer.performItemClick(drawer.getAdapter().getView(flat, null, drawer), flat, child);
    }

    /** The image on the row as the list shows it on screen. */
    private static ImageView image(MainActivity main, int row) {
        ListView list = AppHost.list(main);
        // getChildAt counts from the first visible row, so the list position is offset by
        // getFirstVisiblePosition.
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.iv_recipe_image);
    }

    private static int width(ImageView view) {
        Drawable d = view.getDrawable();
        // Gives the width only for a decoded bitmap, not one created from a resource id; anything
        // else returns -1, so a placeholder never passes as a loaded thumb.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0 ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }
}
