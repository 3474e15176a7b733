/*
 * Renders RecipeListAdapter rows and RecipeGridAdapter cells against local thumbnail files and
 * checks which drawable each one shows. setUp resets the device, registers a visible activity with
 * AppController, sets the public path and writes three JPEG thumbs of different widths, so a test
 * can tell which file was loaded from the bitmap's width. Rows are hashtables keyed like the app's
 * records, and the helpers pull the image view and texts out of a rendered view.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import app.controller.AppController;
import app.recipe.Picture;

import java.io.File;
import java.util.*;

import net.soltarel.vankitchen.AppHost;
import net.soltarel.vankitchen.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private Activity activity;

    /** Local thumbs a.jpg, b.jpg and c.jpg, 10, 11 and 12 pixels wide. */
    @Before
    public void setUp() throws Exception {
        AppHost.device(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppController.getInstance().setVisibleActivity(activity, 0);
        // Files go under pub/VanKitchen/.thumbs while rows name them "/.thumbs/a.jpg", so the
        // adapters must resolve paths under the public path's VanKitchen folder for the width
        // checks to pass.
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pub");
        AppController.getInstance().setPublicPath(root.getPath());
        for (int i = 0; i < 3; i++) {
            // Writes a.jpg, b.jpg and c.jpg at widths 10, 11 and 12, each 6 high.
            AppHost.write(new File(root, "VanKitchen/.thumbs/" + (char) ('a' + i) + ".jpg"), AppHost.jpeg(10 + i, 6));
        }
    }

    private static Hashtable<String, String> row(String id, String type, String imageNum) {
        // Every row points imageURL0 at a.jpg, so whether the photo shows depends only on
        // imageNum.
        Hashtable<String, String> row = new Hashtable<>(Map.of("id", id, "name", "Recipe " + id, "process", "", "type", type, "imageURL0", "/.thumbs/a.jpg"));
        if (imageNum != null) row.put("imageNum", imageNum);
        return row;
    }

    private static ImageView image(View view) {
        // A grid cell may itself be the ImageView, while a list row holds its image under an id.
        return view instanceof ImageView ? (ImageView) view : view.findViewById(R.id.iv_recipe_image);
    }

    private static int width(View view) {
        // -1 stands for a drawable that is not a BitmapDrawable, or for no drawable at all.
        return image(view).getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image(view).getDrawable()).getBitmap().getWidth() : -1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowsShowTheCourseImageThePrivateMarkerAndAFirstImageOnlyWhenCounted() {
        Vector<Hashtable<String, String>> rows = new Vector<>();
        // Types -1 to 5 map in order to the launcher icon and then five course drawables; a row
        // without imageNum shows its course image.
        String[] types = {"-1", "1", "2", "3", "4", "5"};
        for (String type : types) rows.add(row("7", type, null));
        rows.add(row("100000", "5", "0"));
        rows.add(row("100001", "5", "1"));
        rows.add(row("8", "9", null));
        RecipeListAdapter adapter = new RecipeListAdapter(activity, rows);
        ListView list = new ListView(activity);
        int[] images = {R.mipmap.ic_launcher, R.drawable.aperitivo, R.drawable.antipasto, R.drawable.primo, R.drawable.secondo, R.drawable.dolce};
        for (int i = 0; i < images.length; i++) {
            assertEquals(types[i], images[i], shadowOf(image(adapter.getView(i, null, list)).getDrawable()).getCreatedFromResId());
        }
        // Row 7 has imageNum 1 and id 100001, so it shows a.jpg (width 10) and the Private marker.
        View counted = adapter.getView(7, null, list);
        assertEquals(10, width(counted));
        assertEquals("Private", text(counted, R.id.tv_recipe_status));

        // Row 6 has imageNum 0, so it falls back to its course drawable although imageURL0 is set;
        // the recycled view's status is cleared and its name is replaced.
        View notCounted = adapter.getView(6, counted, list); // recycled from the private row
        assertSame(counted, notCounted);
        assertEquals(R.drawable.dolce, shadowOf(image(notCounted).getDrawable()).getCreatedFromResId());
        assertEquals("|Recipe 100000", text(notCounted, R.id.tv_recipe_status) + "|" + text(notCounted, R.id.tv_recipe_name));

        // Type 9 has no course drawable, and the recycled view's earlier image is cleared rather
        // than kept.
        assertNull(image(adapter.getView(8, notCounted, list)).getDrawable()); // no course: no image
    }

    @Test
    public void aRecycledGridCellShowsItsNewPicture() {
        Picture[] pictures = {new Picture(), new Picture()};
        pictures[0].path = "/.thumbs/b.jpg";
        pictures[1].path = "/.thumbs/c.jpg";
        RecipeGridAdapter grid = new RecipeGridAdapter(activity, pictures);
        // A recycled cell must load its new picture: width 11 for b.jpg, then 12 for c.jpg in the
        // same view.
        View cell = grid.getView(0, null, new GridView(activity));
        assertEquals(11, width(cell));
        assertSame(cell, grid.getView(1, cell, new GridView(activity)));
        assertEquals(12, width(cell));
    }
}
