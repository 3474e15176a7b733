/*
 * Robolectric tests of the recipe detail, gallery and four-step create screens, each starting from
 * the seeded five-row list. Helpers tap menu items, fill fields, answer dialogs and fake camera or
 * picker results. create walks steps 1 to 3 and stops on step 4, where photos are added, and the
 * photo helper assumes that state. Tests then check the stored rows, photo files, detail views and
 * the menu entries shown for public and private recipes. Most checks poll through the host wait
 * helper because loads and saves finish after the calls return.
 */
package net.soltarel.vankitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.recipe.create.RecipeDetailFragment;
import app.recipe.create.RecipeGalleryFragment;
import app.recipe.create.RecipesListFragment;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecipeScreensTest {

    /**
     * Every test starts online with the five seeded recipes listed, so expected row counts are 5,
     * or 6 after one create.
     */
    private static MainActivity start() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> AppHost.rows(main).size() == 5);
        return main;
    }

    /**
     * The fragment currently in the container, used to tell which screen is showing.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
    }

    /**
     * Waits for the item first, since the menu of a just-opened screen may not contain it yet.
     */
    private static void pick(MainActivity main, int item) {
        AppHost.waitFor(() -> menu(main).findItem(item) != null);
        main.onOptionsItemSelected(menu(main).findItem(item));
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Builds the row view from the adapter so the click reaches listeners with a real view; the id
     * passed is 0.
     */
    private static void tap(AdapterView<?> view, int position) {
        view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
    }

    private static void waitStep(MainActivity main, int step) {
        // Maps step numbers 1 to 4 to their layout ids; a step counts as reached once its view is
        // visible.
        int[] steps = {R.id.recipe_crete_step1, R.id.recipe_crete_step2, R.id.recipe_crete_step3, R.id.recipe_crete_step4};
        AppHost.waitFor(() -> main.findViewById(steps[step - 1]).getVisibility() == View.VISIBLE);
    }

    private static AlertDialog dialog() {
        // Polls until the latest dialog is showing, so an already dismissed dialog is never
        // returned.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        AppHost.waitFor(() -> true);
    }

    private static void open(MainActivity main, String title) {
        List<String> rows = AppHost.rows(main);
        // A private row reads '<title> (Private)', so one indexOf is -1 and max picks the other,
        // which is the row actually present.
        tap(AppHost.list(main), Math.max(rows.indexOf(title), rows.indexOf(title + " (Private)")));
        // The detail title is compared without the suffix, which shows the detail screen uses the
        // bare title.
        AppHost.waitFor(() -> title.equals(AppHost.text(main, R.id.tv_recipe_detail_title)));
    }

    private static void backToList(MainActivity main, int rows) {
        // Both the fragment type and the row count are checked, so a list still loading its rows
        // does not pass.
        AppHost.waitFor(() -> screen(main) instanceof RecipesListFragment && AppHost.rows(main).size() == rows);
    }

    /** Creates a recipe through steps 1 to 3 and leaves the create screen on step 4. */
    private static void create(MainActivity main, String title) {
        pick(main, R.id.action_create);
        AppHost.waitFor(() -> main.findViewById(R.id.et_recipe_name) != null);
        type(main, R.id.et_recipe_name, title);
        ((Spinner) main.findViewById(R.id.sp_recipe_type)).setSelection(5);
        click(main, R.id.btn_recipe_submit);
        waitStep(main, 2);
        type(main, R.id.et_recipe_ingredients, "cream, sugar");
        click(main, R.id.btn_recipe_submit);
        waitStep(main, 3);
        type(main, R.id.et_recipe_process, "Warm, set, chill.");
        click(main, R.id.btn_recipe_submit);
        waitStep(main, 4);
        // Step 4's photo grid gets its adapter after the step appears, and photo() reads its
        // counts from that adapter.
        AppHost.waitFor(() -> ((AdapterView<?>) main.findViewById(R.id.gridview)).getAdapter() != null);
    }

    private static File jpeg(File file, long time) throws Exception {
        // Sets the file's modification time so each added photo carries a distinct time.
        AppHost.write(file, AppHost.jpeg(800, 600)).setLastModified(time);
        return file;
    }

    /** Adds a photo on step 4 from the camera or the picture chooser and waits for it in the grid. */
    private static void photo(MainActivity main, boolean camera, long time) throws Exception {
        AdapterView<?> grid = main.findViewById(R.id.gridview);
        // A grid with no adapter yet counts as holding zero photos.
        int before = grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
        click(main, camera ? R.id.btn_recipe_addphoto2 : R.id.btn_recipe_loadphoto2);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Camera requests use code 3 and the picture chooser uses code 4.
        assertEquals(camera ? 3 : 4, request.requestCode);
        Intent result = null;
        if (camera) {
            // For the camera the test writes the jpeg to the output uri the app put in the
            // request, and the result carries no data.
            jpeg(new File(request.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()), time);
        } else {
            // The chooser case writes a file in Downloads named after the time and returns its
            // file uri as the result data.
            File picked = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), time + ".jpg"), time);
            result = new Intent().setData(Uri.fromFile(picked));
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        // One more grid item proves the photo was stored and listed.
        AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == before + 1);
    }

    /**
     * Returns the adapter's row map for a private recipe, failing with the whole row list in the
     * message when it is missing.
     */
    private static Hashtable<?, ?> privateRow(MainActivity main, String title) {
        int i = AppHost.rows(main).indexOf(title + " (Private)");
        assertTrue(AppHost.rows(main).toString(), i >= 0);
        return (Hashtable<?, ?>) AppHost.list(main).getAdapter().getItem(i);
    }

    private static Bitmap shown(View view) {
        // Accepts either the image view itself or a row holding the recipe image view; returns
        // null when no bitmap is shown.
        ImageView image = view instanceof ImageView ? (ImageView) view : view.findViewById(R.id.iv_recipe_image);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /**
     * Private recipes show edit and discard; public ones show picture and share instead.
     */
    private static void assertMenu(MainActivity main, boolean isPrivate) {
        AppHost.waitFor(() -> menu(main).findItem(R.id.action_recipe_edit) != null);
        // Visibility is checked in a second wait because the item can exist before its visibility
        // is set for this recipe.
        AppHost.waitFor(() -> menu(main).findItem(R.id.action_recipe_edit).isVisible() == isPrivate);
        assertEquals(!isPrivate, menu(main).findItem(R.id.action_picture).isVisible());
        assertEquals(!isPrivate, menu(main).findItem(R.id.action_share).isVisible());
        assertEquals(isPrivate, menu(main).findItem(R.id.action_recipe_discard).isVisible());
    }

    @Test
    public void aPublicRecipeShowsItsTextAndSourceAndSharesIt() throws Exception {
        MainActivity main = start();
        open(main, "Tiramisu");
        // The seeded Tiramisu text, matched only at its start.
        assertTrue(AppHost.text(main, R.id.tv_recipe_detail_ingredients).startsWith("250 g mascarpone\n3 eggs"));
        assertTrue(AppHost.text(main, R.id.tv_recipe_detail_process).startsWith("Beat the yolks with the sugar"));
        // A public recipe shows its source line, here the app's own name, and the source row is
        // visible.
        assertEquals("VanKitchen", AppHost.text(main, R.id.tv_recipe_detail_suggest));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_recipe_detail_suggest).getVisibility());
        assertMenu(main, false);

        assertTrue(MenuItemCompat.getActionProvider(menu(main).findItem(R.id.action_share)) instanceof ShareActionProvider);
        // Reads the share intent from the chooser model the share provider keeps under its default
        // history file; reflection is needed because the class is not public library API.
        Object chooser = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"), "get",
                ClassParameter.from(android.content.Context.class, main),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the shown title, ingredients and process.
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        for (int id : new int[] {R.id.tv_recipe_detail_title, R.id.tv_recipe_detail_ingredients, R.id.tv_recipe_detail_process}) {
            assertTrue(sent, sent.contains(AppHost.text(main, id)));
        }
    }

    @Test
    public void aPrivateRecipeShowsItsPhotosAndTheGalleryPagesThroughThem() throws Exception {
        MainActivity main = start();
        create(main, "Panna cotta");
        // One camera photo and one chooser photo, with different file times.
        photo(main, true, 1_600_000_000_000L);
        photo(main, false, 1_700_000_000_000L);
        click(main, R.id.btn_recipe_accept2);
        backToList(main, 6);
        open(main, "Panna cotta");
        assertMenu(main, true);
        AdapterView<?> thumbs = main.findViewById(R.id.gridview);
        // Both photos appear in the detail grid of the saved recipe.
        assertEquals(2, thumbs.getAdapter().getCount());
        View cell = thumbs.getAdapter().getView(1, null, thumbs);
        AppHost.waitFor(() -> shown(cell) != null);
        // Grid cells show thumbnails 120 pixels wide, while the cover shows an image 640 pixels
        // wide, both made from the 800x600 source photos.
        assertEquals(120, shown(cell).getWidth());
        View cover = main.findViewById(R.id.iv_recipe_detail_image);
        AppHost.waitFor(() -> shown(cover) != null);
        assertEquals(640, shown(cover).getWidth());

        // Tapping the second thumb opens the gallery on page index 1, which the header shows as '2
        // of 2'.
        tap(thumbs, 1);
        AppHost.waitFor(() -> screen(main) instanceof RecipeGalleryFragment && AppHost.text(main, R.id.gallery_header_nav) != null);
        assertEquals("Panna cotta", AppHost.text(main, R.id.gallery_header_title));
        assertEquals("2 of 2", AppHost.text(main, R.id.gallery_header_nav));
        ViewPager pager = main.findViewById(R.id.gallery);
        assertEquals(1, pager.getCurrentItem());
        // Paging back changes the header to '1 of 2'.
        pager.setCurrentItem(0);
        AppHost.waitFor(() -> "1 of 2".equals(AppHost.text(main, R.id.gallery_header_nav)));

        // Back goes from the gallery to the detail, then from the detail to the list.
        main.onBackPressed();
        AppHost.waitFor(() -> screen(main) instanceof RecipeDetailFragment && "Panna cotta".equals(AppHost.text(main, R.id.tv_recipe_detail_title)));
        main.onBackPressed();
        backToList(main, 6);
    }

    @Test
    public void createSavesEachStepAndAsksBeforeLeavingUnsavedText() throws Exception {
        MainActivity main = start();
        pick(main, R.id.action_create);
        AppHost.waitFor(() -> main.findViewById(R.id.et_recipe_name) != null);
        assertEquals("New recipe", main.getSupportActionBar().getTitle());
        Spinner course = main.findViewById(R.id.sp_recipe_type);
        type(main, R.id.et_recipe_name, "Pannacotta");
        course.setSelection(2);
        AppHost.waitFor(() -> true);
        // Cancel on step 1 before any submit restores the stored values, an empty name and course
        // 0, dropping the typed ones.
        click(main, R.id.btn_recipe_cancel); // back to the stored name and course
        assertEquals(List.of("", 0), List.of(AppHost.text(main, R.id.et_recipe_name), course.getSelectedItemPosition()));
        type(main, R.id.et_recipe_name, "Panna cotta");
        course.setSelection(5);
        click(main, R.id.btn_recipe_submit);
        waitStep(main, 2);

        type(main, R.id.et_recipe_ingredients, "cream");
        // Jumping to step 1 with unsaved ingredients asks first; the negative answer stays on step
        // 2 and keeps the text.
        click(main, R.id.step1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitStep(main, 2);
        assertEquals("cream", AppHost.text(main, R.id.et_recipe_ingredients));
        click(main, R.id.step3);
        // The neutral answer leaves without saving, so step 2 later shows the field empty.
        answer(DialogInterface.BUTTON_NEUTRAL);
        waitStep(main, 3);
        assertEquals("", AppHost.text(main, R.id.et_recipe_ingredients));
        click(main, R.id.step2);
        waitStep(main, 2);
        type(main, R.id.et_recipe_ingredients, "cream, sugar");
        click(main, R.id.step3);
        // The positive answer saves the ingredients before moving to step 3.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitStep(main, 3);

        type(main, R.id.et_recipe_process, "Warm, set, chill.");
        // Accepting from step 3 and confirming stores the recipe and returns to a six-row list
        // with the new private row.
        click(main, R.id.btn_recipe_accept1);
        answer(DialogInterface.BUTTON_POSITIVE);
        backToList(main, 6);
        privateRow(main, "Panna cotta");
        open(main, "Panna cotta");
        // The action bar title shows the opened recipe's course.
        AppHost.waitFor(() -> "Desserts".equals(main.getSupportActionBar().getTitle()));
        assertEquals("cream, sugar", AppHost.text(main, R.id.tv_recipe_detail_ingredients));
        assertEquals("Warm, set, chill.", AppHost.text(main, R.id.tv_recipe_detail_process));
    }

    @Test
    public void photosAreSavedWithThumbnailsAndCanBecomeTheCoverOrBeDeleted() throws Exception {
        MainActivity main = start();
        create(main, "Panna cotta");
        photo(main, true, 1_500_000_000_000L);
        photo(main, false, 1_600_000_000_000L);
        photo(main, false, 1_700_000_000_000L);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VanKitchen");
        // The created recipe's three photos are named by id 100001 and positions 0 to 2, each with
        // a copy under .thumbs.
        for (String name : new String[] {"100001_0.jpg", "100001_1.jpg", "100001_2.jpg"}) {
            assertTrue(name, new File(pictures, name).isFile() && new File(pictures, ".thumbs/" + name).isFile());
        }
        AdapterView<?> grid = main.findViewById(R.id.gridview);
        tap(grid, 0);
        // Tapping a photo opens a list dialog; the asserts below show that item 0 on the first
        // photo deleted it and item 1 on the third photo made it the cover.
        dialog().getListView().performItemClick(null, 0, 0);
        tap(grid, 2);
        dialog().getListView().performItemClick(null, 1, 0);
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 2);
        // Deleting removes both the photo file and its thumbnail file.
        assertFalse(new File(pictures, "100001_0.jpg").exists() || new File(pictures, ".thumbs/100001_0.jpg").exists());

        click(main, R.id.btn_recipe_accept2);
        backToList(main, 6);
        // The list row's first image URL points at the third photo's thumb, the chosen cover.
        assertEquals("/.thumbs/100001_2.jpg", privateRow(main, "Panna cotta").get("imageURL0"));
    }

    /** A picker's provider that names its picture but has no file path column. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each query returns one row holding only a display name, whatever columns are asked for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"cake.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aPickedPictureWithoutAFilePathIsAdded() throws Exception {
        MainActivity main = start();
        create(main, "Panna cotta");
        // A content uri under the 'pictures' authority, served by the provider registered next,
        // with jpeg bytes registered as its input stream.
        Uri picked = Uri.parse("content://pictures/7");
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(AppHost.jpeg(800, 600)));
        click(main, R.id.btn_recipe_loadphoto2);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        AdapterView<?> grid = main.findViewById(R.id.gridview);
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 1);
        // The picture is copied into the app's picture folder under the recipe's first photo name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VanKitchen/100001_0.jpg").isFile());
    }

    @Test
    public void editLoadsAPrivateRecipeAndDiscardDeletesIt() throws Exception {
        MainActivity main = start();
        create(main, "Panna cotta");
        // Accepting on step 4 with no photos still saves the recipe as private.
        click(main, R.id.btn_recipe_accept2);
        backToList(main, 6);
        open(main, "Panna cotta");
        assertMenu(main, true);
        // Edit opens the create form filled from the stored recipe: name, course 5, ingredients
        // and process.
        pick(main, R.id.action_recipe_edit);
        AppHost.waitFor(() -> "Panna cotta".equals(AppHost.text(main, R.id.et_recipe_name)));
        assertEquals("Edit recipe", main.getSupportActionBar().getTitle());
        assertEquals(5, ((Spinner) main.findViewById(R.id.sp_recipe_type)).getSelectedItemPosition());
        assertEquals("cream, sugar", AppHost.text(main, R.id.et_recipe_ingredients));
        assertEquals("Warm, set, chill.", AppHost.text(main, R.id.et_recipe_process));

        // Back from edit returns to the same recipe's detail screen.
        main.onBackPressed();
        AppHost.waitFor(() -> screen(main) instanceof RecipeDetailFragment && "Panna cotta".equals(AppHost.text(main, R.id.tv_recipe_detail_title)));
        pick(main, R.id.action_recipe_discard);
        // Discarding asks for confirmation; the positive answer deletes the recipe and the list
        // returns to five rows.
        assertEquals("Discard this recipe?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        backToList(main, 5);
    }

    @Test
    public void backReturnsToTheListWhereItAsksToLeave() throws Exception {
        MainActivity main = start();
        // Create, profile and a public detail screen must each return to the list on one back
        // press.
        Runnable[] screens = {() -> pick(main, R.id.action_create), () -> pick(main, R.id.action_person), () -> open(main, "Spritz")};
        for (Runnable screen : screens) {
            screen.run();
            AppHost.waitFor(() -> !(screen(main) instanceof RecipesListFragment));
            main.onBackPressed();
            backToList(main, 5);
        }
        // Returning to the list resets the title to Latest.
        assertEquals("Latest", main.getSupportActionBar().getTitle());
        // Only on the list does back ask to leave, and the activity finishes only after the
        // positive answer.
        main.onBackPressed();
        assertEquals("Exit VanKitchen?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
