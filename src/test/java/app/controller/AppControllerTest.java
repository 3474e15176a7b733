/*
 * Robolectric tests for AppController. They cover mapping courses to list indexes and labels,
 * choosing the file name when a recipe photo is saved, and the recipe id counter across a new
 * controller. They also cover the storage and network checks, and which error codes raise an alert
 * while the splash screen is shown.
 */
package app.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Bitmap;
import android.net.*;
import android.os.Environment;
import android.widget.TextView;

import app.recipe.Recipe;
import app.recipe.RecipeTypes.Course;

import java.io.File;
import java.util.Arrays;

import net.soltarel.vankitchen.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    /**
     * Registers a real activity as the visible one, which the label lookups need.
     */
    private static Activity show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppController.getInstance().setVisibleActivity(activity, 0);
        return activity;
    }

    @Test
    public void coursesMapToIndexesAndBackAndToTheirLabelsWithFallbacks() {
        AppHost.device(true);
        // Every course survives the trip to an index and back, so the two maps invert each other.
        for (Course c : Course.values()) assertEquals(c.name(), c.getId(), AppController.courseIdForIndex(AppController.indexForCourse(c.getId())));
        // Type ids with no course fall back to index 0.
        for (int unknown : new int[] {0, 6, -2}) assertEquals(0, AppController.indexForCourse(unknown));
        // Indexes past either end map back to ULTIME's id.
        for (int outside : new int[] {-1, 6}) assertEquals(Course.ULTIME.getId(), AppController.courseIdForIndex(outside));
        // no screen yet: no label, and the bare photo name
        assertEquals("", AppController.actionLabel(Course.DOLCI.getId()));
        assertEquals("a.jpg", AppController.thumbnailUrl("a.jpg", true));

        show();
        // Once a screen is shown, type 1 has a label, while -1 and the unknown 9 stay empty.
        assertEquals(Arrays.asList("", "Aperitifs", ""),
                Arrays.asList(AppController.actionLabel(-1), AppController.actionLabel(1), AppController.actionLabel(9)));
    }

    @Test
    public void saveRecipeBitmapRefusesWithoutRecipeIdOrPathAndTakesTheFirstFreeName() throws Exception {
        AppHost.device(true);
        AppController c = AppController.getInstance();
        Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        Recipe recipe = new Recipe();
        recipe.id = "100007";
        c.setRecipe(recipe);
        assertFalse(c.saveRecipeBitmap(bmp, false)); // no public path yet

        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pub");
        c.setPublicPath(root.getPath());
        File dir = new File(root, "VanKitchen");
        c.setRecipe(null);
        // Without a recipe the save is refused.
        assertFalse(c.saveRecipeBitmap(bmp, false));
        c.setRecipe(recipe);
        // A null, empty or "0" id is refused as well.
        for (String id : new String[] {null, "", "0"}) {
            recipe.id = id;
            assertFalse(id, c.saveRecipeBitmap(bmp, false));
        }
        // None of the refused saves created the folder.
        assertFalse(dir.exists());

        recipe.id = "100007";
        dir.mkdirs();
        // Names _0 and _2 are taken, so the first free name is _1.
        new File(dir, "100007_0.jpg").createNewFile();
        new File(dir, "100007_2.jpg").createNewFile();
        assertTrue(c.saveRecipeBitmap(bmp, false));
        assertEquals("100007_1.jpg", c.lastSavedFileName);
        assertTrue(new File(dir, "100007_1.jpg").length() > 0);
        assertTrue(c.saveRecipeBitmap(bmp, true)); // the thumbs folder is probed on its own
        assertTrue(new File(dir, ".thumbs/100007_0.jpg").length() > 0);
        // Saving a thumb leaves the last saved name at the full image's name.
        assertEquals("100007_1.jpg", c.lastSavedFileName);
    }

    @Test
    public void recipeIdsStartAt100001AndSurviveANewController() {
        AppHost.device(true);
        Activity activity = show();
        Recipe draft = AppController.getInstance().newRecipe(false);
        // The first id is 100001, and a second call hands back the same unsaved draft.
        assertEquals("100001", draft.id);
        assertSame(draft, AppController.getInstance().newRecipe(false));
        // The next id after the draft is 100002.
        assertEquals(100002, AppController.getInstance().nextRecipeId());

        ReflectionHelpers.setStaticField(AppController.class, "instance", null);
        AppController.getInstance().setVisibleActivity(activity, 0);
        // After the singleton is dropped, numbering continues at 100003, so the counter outlives
        // the instance.
        assertEquals("100003", AppController.getInstance().newRecipe(false).id);
    }

    @Test
    public void storageMustBeWritableAndAnyConnectedWifiOrMobileIsOnline() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only mounted, writable storage counts as ready; read-only and removed storage do not.
        assertTrue(AppController.isExternalStorageReady());
        for (String state : new String[] {Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED}) {
            ShadowEnvironment.setExternalStorageState(state);
            assertFalse(state, AppController.isExternalStorageReady());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row is wifi connected, mobile connected, expected result: either network alone is
        // enough to be online.
        for (boolean[] wifiMobileOnline : new boolean[][] {{true, false, true}, {false, true, true}, {false, false, false}}) {
            network(ConnectivityManager.TYPE_WIFI, "WIFI", wifiMobileOnline[0]);
            network(ConnectivityManager.TYPE_MOBILE, "MOBILE", wifiMobileOnline[1]);
            assertEquals(Arrays.toString(wifiMobileOnline), wifiMobileOnline[2], AppController.isOnline(activity));
        }
    }

    private static void network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name); // as AppHost does
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
    }

    /** The main screen's side is in MainActivityRulesTest. */
    @Test
    public void onTheSplashOnlyCodes7And50Alert() {
        AppHost.device(true);
        // Building the splash runs its onCreate, which starts loading.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppController c = AppController.getInstance();
        c.onError(7, "");
        assertEquals(splash.getString(R.string.alert_on_login), message(ShadowDialog.getLatestDialog()));
        // Code 7 shows the sign-in alert and code 50 the no-storage alert.
        c.onError(50, null);
        assertEquals(splash.getString(R.string.alert_no_storage), message(ShadowDialog.getLatestDialog()));
        Dialog last = ShadowDialog.getLatestDialog();
        for (int code : new int[] {13, 8, 10}) c.onError(code, ""); // main-screen codes, and unlisted ones
        AppHost.waitFor(splash::isFinishing); // loading done: nothing left running
        // None of those other codes added a dialog.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    static String message(Dialog dialog) {
        // An AlertDialog shows its text in the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
