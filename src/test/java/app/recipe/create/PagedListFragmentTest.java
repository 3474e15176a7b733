/*
 * Tests PagedListFragment's paging through a subclass that inflates the recipe list layout, binds
 * listView, resets its state and records each loadItems call as "pos+limit" instead of loading
 * anything. The test feeds pages through setItems and drives onScroll with first visible row,
 * visible count and total.
 */
package app.recipe.create;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.*;

import net.soltarel.vankitchen.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PagedListFragmentTest {

    /** The real paging, with the pages it asks for recorded. */
    public static class Pages extends PagedListFragment {
        final List<String> requests = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return inflater.inflate(R.layout.fragment_recipes_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            listView = view.findViewById(R.id.list_recipes);
            // Runs only once listView is bound from the inflated layout.
            resetState();
        }

        @Override
        public void loadItems(int pos, int limit) {
            requests.add(pos + "+" + limit);
        }

        @Override
        public void onItemsUpdated() {}
    }

    private static Vector<Hashtable<String, String>> page(String prefix, int n) {
        Vector<Hashtable<String, String>> page = new Vector<>();
        for (int i = 0; i < n; i++) {
            page.add(new Hashtable<>(Map.of("name", prefix + i)));
        }
        return page;
    }

    @Test
    public void pagesAppendOrReplaceByOffsetAndScrollingAsksOncePerLoadWhileMoreRemain() {
        // Resets the app singletons and server before the activity and fragment are built.
        AppHost.device(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Pages pages = new Pages();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages).commitNow();

        Vector<Hashtable<String, String>> first = page("a", 40);
        pages.setItems(first, 0, 40);
        assertSame(first, pages.items);
        // 24 + 10 = 34 leaves 6 of 40 rows below the view, which is not yet near enough to ask for
        // more.
        pages.onScroll(pages.listView, 24, 10, 40); // 6 rows below the visible ones
        assertEquals(List.of(), pages.requests);
        // At 25, 5 rows remain and the next page (offset 40, limit 40) is requested; the scroll to
        // 30 asks nothing more while that load is pending.
        pages.onScroll(pages.listView, 25, 10, 40);
        pages.onScroll(pages.listView, 30, 10, 40);
        assertEquals(List.of("40+40"), pages.requests);

        // Offset 40 equals the current size, so the page is appended; a page of 3, shorter than
        // the limit of 40, marks the end.
        pages.setItems(page("b", 3), 40, 3); // a short page: the end
        assertEquals(43, pages.items.size());
        assertEquals("a39 b0", pages.items.get(39).get("name") + " " + pages.items.get(40).get("name"));
        // Even at the very bottom (33 + 10 = 43) no request follows the short page.
        pages.onScroll(pages.listView, 33, 10, 43);
        assertEquals(List.of("40+40"), pages.requests);

        Vector<Hashtable<String, String>> again = page("c", 40);
        // A full page at offset 40 replaces the list wholesale instead of appending, and loading
        // is enabled again.
        pages.setItems(again, 40, 40); // the same offset replaces
        assertSame(again, pages.items);
        // The next offset follows from the last page's offset plus its count, 40 + 40 = 80, not
        // from the list size of 40.
        pages.onScroll(pages.listView, 30, 10, 40);
        assertEquals(List.of("40+40", "80+40"), pages.requests);
    }
}
