/*
 * A process-wide singleton that holds shared app state (the visible activity and its layout, the
 * current and draft recipes, photo data, the user profile, a screen counter) and serves as the
 * RecipeListener for recipe callbacks. Most callbacks copy the visible activity, check that its
 * layout is the main or splash layout, and then call into MainActivity or SplashActivity, mostly
 * through runOnUiThread. Static helpers map courses to list indices, build thumbnail URLs and
 * check storage and connectivity. setVisibleActivity must be called before newRecipe or
 * nextRecipeId, and setPublicPath before saving photos.
 */
package app.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.recipe.Chef;
import app.recipe.Picture;
import app.recipe.Recipe;
import app.recipe.RecipeListener;
import app.recipe.RecipeManager;
import app.recipe.RecipeTypes;
import app.recipe.UserSession;

import app.recipe.create.RecipesListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.soltarel.vankitchen.MainActivity;
import net.soltarel.vankitchen.R;
import net.soltarel.vankitchen.SplashActivity;

public class AppController implements RecipeListener {

    private static final String TAG = "d";

    /**
     * Created on the first getInstance call and then kept in this static field for the life of the
     * process.
     */
    private static AppController instance;
    /**
     * Set together with visibleLayout by setVisibleActivity. Callbacks compare the layout with
     * R.layout.activity_main or activity_splash before casting this activity to MainActivity or
     * SplashActivity.
     */
    private Activity visibleActivity = null;
    private int visibleLayout = 0;
    /**
     * Created in the constructor. setPublicPath gives it a fallback directory, and
     * onPhotoNamesListed removes cached sizes from it.
     */
    private ImageDownloader cache = null;
    /**
     * Set by setRecipe, onRecipeCreated and onRecipeLoaded, and cleared when the recipe list
     * fragment becomes current. Its id is the prefix of saved photo file names.
     */
    private Recipe recipe = null;
    private Uri photoUri = null;
    private Bitmap photo = null;

    private String androidId = null;

    private Chef user = null;

    /**
     * Changed only by pushScreen and popScreen.
     */
    private int stackedScreens = 0;

    private String currentFragment = "";
    private int currentCategoryIndex = 0;

    public boolean discardPending = false;
    public long pendingDiscardId = 0;

    /**
     * Null until setPublicPath, which appends "/VanKitchen". While it is null or empty, saveBitmap
     * and deleteImage do nothing.
     */
    private String publicPath = null;
    /**
     * Name of the last full-size image written by saveBitmap. Thumbnails do not update it.
     */
    public String lastSavedFileName = null;

    /**
     * Reused by newRecipe until it is null or a new recipe is requested.
     */
    public Recipe draftRecipe = null;

    /**
     * Copied into UserSession.loggedIn by createSession.
     */
    private boolean autoSync = false;


    public AppController() {
        cache = new ImageDownloader();
    }

    /**
     * With thumbnail true, joins the server base (system property vankitchen.server or the default
     * host), "/images/album/thumb/", the width and height integer resources and the name. For
     * example, 200 and 150 with "a.jpg" give ".../images/album/thumb/200x150_a.jpg". Returns the
     * bare name when thumbnail is false or no activity is visible.
     */
    public static String thumbnailUrl(String photoName, boolean thumbnail) {
        String thumbnailUrl = "";
        if (thumbnail) {
            Activity currentActivity = AppController.getVisibleActivity();
            if (currentActivity == null) return photoName;

            thumbnailUrl = System.getProperty("vankitchen.server", "https://www.media-host.example") + "/images/album/thumb/";
            thumbnailUrl += currentActivity.getResources().getInteger(R.integer.thumb_width_px);
            thumbnailUrl += "x";
            thumbnailUrl += currentActivity.getResources().getInteger(R.integer.thumb_height_px);
            thumbnailUrl += "_";
            thumbnailUrl += photoName;
        } else {
            thumbnailUrl = photoName;
        }
        return thumbnailUrl;
    }

    /**
     * synchronized so that two threads making the first call at once still share a single
     * instance.
     */
    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }

        return instance;
    }


    /**
     * Returns null before any setVisibleActivity call, or after one with a null activity.
     */
    public static Activity getVisibleActivity() {
        return AppController.getInstance().visibleActivity;
    }

    /**
     * Removes the file from publicPath and the file of the same name from its .thumbs folder.
     */
    private void deletePhoto(String filename) {
        deleteImage(publicPath, filename);
    }

    /**
     * Maps a course id to its list position, 1 to 5. ULTIME and any unknown id give 0.
     * courseIdForIndex is the inverse for 0 to 5, so PRIMI maps to 3 and back, while any other
     * index gives the ULTIME id.
     */
    public static int indexForCourse(int course) {
        int out = 0;
        if (course == RecipeTypes.Course.APERITIVI.getId()) out = 1;
        else if (course == RecipeTypes.Course.ANTIPASTI.getId()) out = 2;
        else if (course == RecipeTypes.Course.PRIMI.getId()) out = 3;
        else if (course == RecipeTypes.Course.SECONDI.getId()) out = 4;
        else if (course == RecipeTypes.Course.DOLCI.getId()) out = 5;
        return out;
    }

    public static int courseIdForIndex(int index) {
        RecipeTypes.Course course = RecipeTypes.Course.ULTIME;
        switch (index) {
            case 0:
                course = RecipeTypes.Course.ULTIME;
                break;
            case 1:
                course = RecipeTypes.Course.APERITIVI;
                break;
            case 2:
                course = RecipeTypes.Course.ANTIPASTI;
                break;
            case 3:
                course = RecipeTypes.Course.PRIMI;
                break;
            case 4:
                course = RecipeTypes.Course.SECONDI;
                break;
            case 5:
                course = RecipeTypes.Course.DOLCI;
                break;
        }
        return course.getId();
    }

    /**
     * Looks up the label at indexForCourse(course) in recipes_action_list. Index 0 (ULTIME or an
     * unknown course), an index past the array's end, or no visible activity all give "".
     */
    public static String actionLabel(int course) {
        Activity currentActivity = AppController.getVisibleActivity();
        if (currentActivity == null) {
            Logger.error(TAG, "context null");
            return "";
        }

        String[] labels = currentActivity.getResources().getStringArray(R.array.recipes_action_list);
        int index = indexForCourse(course);
        if (index >= 1 && index < labels.length) return labels[index];

        return "";
    }

    /**
     * Both paths must be non-empty. The full image and its thumbnail share a file name, and a file
     * that does not exist is skipped.
     */
    private void deleteImage(String fullFilePath, String fileName) {
        if (fileName == null) return;
        if (fileName.equals("")) return;
        if (fullFilePath == null) return;
        if (fullFilePath.equals("")) return;

        File image = new File(fullFilePath, fileName);
        if (image.exists()) image.delete();

        File thumbnail = new File((fullFilePath + "/.thumbs"), fileName);
        if (thumbnail.exists()) thumbnail.delete();
    }

    /**
     * Writes a JPEG at quality 100 named "<recipe id>_<i>.jpg", where i is the first number whose
     * file does not yet exist. With id 100001 and files _0 and _1 present, it writes 100001_2.jpg.
     * Full images and thumbnails probe different folders, so they are numbered separately. The
     * caller must make sure recipe is set, as saveRecipeBitmap does.
     */
    private boolean saveBitmap(Bitmap bitmap, boolean thumbnail) {
        if (publicPath == null) return false;
        if (publicPath.equals("")) return false;

        String path = publicPath;
        if (thumbnail) {
            path += "/.thumbs";
        }

        int i = 0;
        String photoFileName = "";

        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        if (dir.mkdirs() || dir.isDirectory()) {
            // pick the first file name not yet taken
            do {
                photoFileName = recipe.id + "_" + i + ".jpg";
                i = i + 1;

            } while (new File(path, photoFileName).exists());

            File file = new File(path, photoFileName);

            try (FileOutputStream fOutputStream = new FileOutputStream(file)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);

                fOutputStream.flush();

                if (!thumbnail) {
                    lastSavedFileName = photoFileName;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write removes the partly written file, so the next call can reuse its
                // number.
                file.delete();
                return false;
            }
        }

        return false;
    }

    /**
     * True only when the state is MEDIA_MOUNTED. A read-only mount counts as available but not
     * writable, so it gives false.
     */
    public static boolean isExternalStorageReady() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Goes through every network the manager reports and skips null entries. Returns true if any
     * network of type WIFI or MOBILE is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] networks = manager.getAllNetworkInfo();
        boolean is3g;
        boolean isWifi;

        isWifi = false;
        is3g = false;

        for (NetworkInfo network : networks) {
            if (network != null && network.getTypeName().equalsIgnoreCase("WIFI")
                    && network.isConnected()) {

                isWifi = true;
            }

            if (network != null && network.getTypeName().equalsIgnoreCase("MOBILE")
                    && network.isConnected()) {

                is3g = true;
            }
        }

        Logger.debug(TAG, "WIFI = " + isWifi + " - MOBILE = " + is3g);

        return isWifi || is3g;
    }

    /**
     * Returns the existing draft unless it is null or create is true. A new draft starts as
     * ULTIME, unshared, at step 1, with a fresh id from nextRecipeId.
     */
    public Recipe newRecipe(boolean create) {
        if (draftRecipe == null || create) {
            draftRecipe = new Recipe();
            draftRecipe.type = RecipeTypes.Course.ULTIME.getId();
            draftRecipe.shared = false;
            draftRecipe.step = 1;
            draftRecipe.id = String.valueOf(nextRecipeId());

        }
        return draftRecipe;
    }

    /**
     * Builds a session from androidId, with autoSync as the logged-in flag and a fixed version
     * string.
     */
    public UserSession createSession() {
        UserSession userSession = new UserSession();
        userSession.uniqueId = androidId;
        userSession.loggedIn = autoSync;
        userSession.version = "4.0.0";
        return userSession;
    }

    public ImageDownloader getCache() {
        return cache;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    /**
     * Keeps a counter in the default shared preferences that starts at 100000, increments it and
     * stores it, so the first call returns 100001 and later calls go on from there. It needs
     * visibleActivity as the Context, and a null activity is only logged.
     */
    public long nextRecipeId() {

        if (visibleActivity == null) {
            Logger.debug(TAG, "CAZZO this.visibleActivity NULL");
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(visibleActivity);
        SharedPreferences.Editor editor = preferences.edit();

        long nextId = preferences.getLong("NextRecipePrivateID", 100000);
        nextId++;

        editor.putLong("NextRecipePrivateID", nextId);
        // commit writes synchronously, so the new value is saved before the id is handed out.
        editor.commit();
        return nextId;
    }

    public long getCurrentRecipeId() {
        return getRecipeId();
    }

    /**
     * Returns 0 when no recipe is set. A recipe id that is not numeric makes parseLong throw
     * NumberFormatException.
     */
    public long getRecipeId() {
        if (recipe == null) {
            return 0;
        } else {
            return Long.parseLong(recipe.id);
        }
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Returns the count of screens still stacked after this one. Calls must pair with
     * pushScreen(), or the count drifts and can go negative.
     */
    public int popScreen() {
        return --stackedScreens;
    }

    public void pushScreen() {
        ++stackedScreens;
    }

    /**
     * True only when a recipe is set and its isLocal returns true.
     */
    public boolean isRecipeReady() {
        if (recipe == null) return false;

        return recipe.isLocal();
    }

    public String getRecipeName() {
        if (recipe == null) return "";
        return recipe.title;
    }

    /**
     * Returns "" when there is no recipe, no image array or an empty array.
     */
    public String getFirstImage() {
        if (recipe == null) return "";

        String images[] = recipe.images;
        if (images != null &&
                images.length > 0) return images[0];

        return "";
    }

    /**
     * Refuses a missing recipe and an id that is null, "" or "0", because the id becomes the file
     * name prefix in saveBitmap.
     */
    public boolean saveRecipeBitmap(Bitmap bitmap, boolean thumbnail) {
        if (recipe == null) return false;
        if (recipe.id == null) return false;

        String recipeId = recipe.id;

        if (recipeId.equals("")) return false;
        if (recipeId.equals("0")) {
            return false;
        }

        return saveBitmap(bitmap, thumbnail);
    }

    public void setAndroidId(String androidId) {
        Logger.debug(TAG, "setAndroidID = " + androidId);
        this.androidId = androidId;
    }

    public void setCurrentCategoryIndex(int index) {
        Logger.debug(TAG, "setCurrentCategoryIndex " + index);
        this.currentCategoryIndex = index;
    }

    public String getCurrentFragmentName() {
        return currentFragment;
    }

    /**
     * Making the recipe list fragment current clears the current recipe, so later getRecipeId
     * calls return 0.
     */
    public void setCurrentFragment(String currentFragment) {
        this.currentFragment = currentFragment;
        if (currentFragment.equals(RecipesListFragment.class.getSimpleName())) {
            setRecipe(null);
        }
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }

    /**
     * Appends "/VanKitchen" to the given base, so "/storage/emulated/0" becomes
     * "/storage/emulated/0/VanKitchen". The image cache gets the same folder as its fallback.
     */
    public void setPublicPath(String publicPath) {
        this.publicPath = publicPath;
        this.publicPath += "/VanKitchen";

        Logger.debug(TAG, "PUBLIC PATH = " + this.publicPath);
        cache.setFallbackDir(this.publicPath);
    }

    /**
     * Also passes the activity to RecipeManager as its context. A null activity clears the target
     * for every UI callback.
     */
    public void setVisibleActivity(Activity activity, int layout) {
        if (activity != null) {
            Logger.debug(TAG, "setVisibleActivity " + activity.toString());
        }

        visibleActivity = activity;
        visibleLayout = layout;

        RecipeManager.getInstance().setContext(activity);
    }

    /**
     * A null profile is ignored, and the previous user is kept.
     */
    @Override
    public void onProfileUpdated(final Chef user) {
        if (user == null) return;

        this.user = user;

        Logger.debug(TAG, "ID: " + this.user.id);
        Logger.debug(TAG, "Firstname: " + this.user.firstName);
        Logger.debug(TAG, "Lastname: " + this.user.lastName);
        Logger.debug(TAG, "Email: " + this.user.email);
    }


    @Override
    public void onRecipesListed(final Recipe[] recipes, final int offset, final int pageSize) {
        // The activity is copied into a local first, so a later setVisibleActivity cannot change
        // which activity the posted Runnable casts. Nothing happens unless the main layout is
        // showing, and the update runs on that activity's UI thread whatever thread delivered the
        // callback.
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.showFragmentItems(recipes, offset, pageSize);
            }
        });
    }

    @Override
    public void onPicturesListed(final Picture[] photos) {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.onCreateRecipeItems(photos);
            }
        });
    }

    @Override
    public void onPictureAdded() {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.resetCreateForm();
            }
        });
    }

    @Override
    public void onPictureUploaded() {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.refreshAddPicture();
            }
        });
    }

    /**
     * The recipe is stored only when the main layout is showing, and it is stored before the UI
     * update is posted, so the screen sees it as current.
     */
    @Override
    public void onRecipeCreated(final Recipe recipe) {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        setRecipe(recipe);
        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.showCreateRecipe(recipe);
            }
        });
    }

    @Override
    public void onPictureProfileChanged(Picture picture) {
    }

    /**
     * A null recipe is dropped, and the current recipe stays as it was.
     */
    @Override
    public void onRecipeLoaded(final Recipe recipe) {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;
        if (recipe == null) return;

        setRecipe(recipe);
        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.onCoreRecipeDetail(recipe);
            }
        });
    }

    /**
     * Removes the cached size entries for each listed name.
     */
    @Override
    public void onPhotoNamesListed(List<String> resources) {
        if (cache == null) return;

        cache.removeCachedSizes(resources);
    }

    /**
     * The local image and thumbnail are deleted before the layout checks, so deletion happens even
     * when the main screen is not showing.
     */
    @Override
    public void onPictureDeleted(final Picture picture) {
        deletePhoto(picture.path);

        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.requestPictures(picture.recipeId);
            }
        });
    }

    @Override
    public void onError(final int code, final String error) {
        // codes 7 and 50 go to the splash screen, the others listed to the main screen
        switch (code) {
            case 7:
            case 50:
                // Unlike the main-screen branch, this call is made on the calling thread and not
                // through runOnUiThread. It is skipped unless the splash layout is showing. Codes
                // not listed in either group are ignored.
                if (visibleActivity == null) return;
                if (visibleLayout != R.layout.activity_splash) return;
                SplashActivity activity = (SplashActivity) visibleActivity;
                activity.handleResult(code, error);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                final Activity shown = visibleActivity;
                if (shown == null) return;
                if (visibleLayout != R.layout.activity_main) return;

                shown.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity activity = (MainActivity) shown;
                        activity.onServiceError(code, error);
                    }
                });
                break;
        }
    }

    @Override
    public void onRecipeViewRefreshed() {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.showDisclaimer();
            }
        });
    }

    @Override
    public void onRecipeDiscarded() {
        final Activity shown = visibleActivity;
        if (shown == null) return;
        if (visibleLayout != R.layout.activity_main) return;

        shown.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) shown;
                activity.showMainList();
            }
        });
    }

    /**
     * Calls markReady on the calling thread, and only while the splash layout is the visible one.
     */
    @Override
    public void onLoadingFinished() {
        if (visibleActivity == null) return;
        if (visibleLayout != R.layout.activity_splash) return;

        SplashActivity activity = (SplashActivity) visibleActivity;
        activity.markReady();
    }

    public String getAndroidId() {
        return androidId;
    }

    public Chef getUser() {
        return user;
    }

    public int getCurrentCategoryIndexValue() {
        return currentCategoryIndex;
    }

}
