/*
 * Runs the app's single screen: one fragment container whose content is swapped through
 * showFragment (recipe list, detail, gallery, add picture, create/edit, disclaimer, chef profile),
 * with a left drawer that picks the recipe category. Fragments report events through the listener
 * interfaces this class implements, and most are forwarded to the RecipeManager singleton; the
 * public methods such as showFragmentItems, onCoreRecipeDetail and onServiceError pass results
 * back into whichever fragment instance was opened last. The AppController singleton holds the
 * shared state: current fragment name, back-stacked screen count, recipe id, photo URI and the
 * pending discard. Every back-stacked showFragment is undone by one resetNavigation, which
 * restores the list and unlocks the drawer when the count returns to zero. Camera and picker
 * results come back to onActivityResult under request codes 1 to 4.
 */
package net.soltarel.vankitchen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import alert.AlertHelper;
import app.controller.AppController;
import app.controller.Logger;
import drawer.DrawerAdapter;
import drawer.GroupItem;
import drawer.HeaderItem;
import app.recipe.create.ChefFragment;
import app.recipe.create.RecipeAddPictureFragment;
import app.recipe.create.RecipeCreateFragment;
import app.recipe.create.RecipeDetailFragment;
import app.recipe.create.RecipeDisclaimerFragment;
import app.recipe.create.RecipeGalleryFragment;
import app.recipe.create.RecipesListFragment;
import app.recipe.Chef;
import app.recipe.Picture;
import app.recipe.Recipe;
import app.recipe.RecipeManager;
import app.recipe.RecipeTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Implementing every fragment listener here makes this activity the one place where screen events
 * are handled and navigation is decided; AlertListener delivers the confirm-dialog choice back to
 * onAlertAction.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        RecipesListFragment.RecipesListListener,
        RecipeDetailFragment.RecipeDetailListener,
        RecipeAddPictureFragment.RecipeAddPictureListener,
        ChefFragment.OnChefFragmentListener,
        RecipeCreateFragment.RecipeCreateListener,
        RecipeDisclaimerFragment.RecipeDisclaimerListener,
        AlertHelper.AlertListener {

    private static final String TAG = "MainActivity";
    /**
     * Set in onCreate and dereferenced without a check by most navigation methods, so those must
     * not run before onCreate.
     */
    private AppController uiManager = null;
    /**
     * RecipeManager singleton set in onCreate; onDestroy clears its view and onActivityResult may
     * fetch it again.
     */
    private RecipeManager appCore = null;
    /**
     * Shows the discard confirm, the exit confirm and the service error alerts; the confirm result
     * comes back through onAlertAction with the id passed to showConfirm.
     */
    private AlertHelper alertHelper = new AlertHelper();

    // UI
    private RecipesListFragment mainFragment = null;
    /**
     * Each of these is replaced by a new instance every time its screen is opened, so the core
     * callbacks always reach the latest one; a field stays null until its screen has been opened
     * once.
     */
    private RecipeDetailFragment detailFragment = null;
    private RecipeGalleryFragment galleryFragment = null;
    private RecipeAddPictureFragment addPictureFragment = null;
    private RecipeCreateFragment createFragment = null;
    private RecipeDisclaimerFragment disclaimerFragment = null;
    private ChefFragment personFragment = null;

    /**
     * Course id for the chosen drawer category, not the drawer index; it starts at ULTIME, is
     * remapped by AppController.courseIdForIndex on a drawer click and is applied as the list sort
     * type.
     */
    private int recipeType = RecipeTypes.Course.ULTIME.getValue();

    private DrawerLayout drawerLayout;
    private ExpandableListView leftDrawer;
    private DrawerAdapter drawerAdapter = null;
    /**
     * One group at position 0 (a header), whose children are stored under key 0 in drawerChildren.
     */
    private List<GroupItem> drawerGroups = new ArrayList<GroupItem>();
    private HashMap<Integer, List<String>> drawerChildren = new HashMap<Integer, List<String>>();

    private ActionBarDrawerToggle drawerToggle;
    /**
     * currentTitle is restored when the drawer closes; originalTitle is shown while the drawer is
     * open.
     */
    private CharSequence currentTitle;
    private CharSequence originalTitle;

    /**
     * Opens the URI through the content resolver, decodes the whole image and scales it to exactly
     * w by h. Returns null when the stream can't be opened or read, or when the data doesn't
     * decode as an image.
     */
    private Bitmap loadBitmap(Uri uri, int w, int h) {
        Bitmap original = null;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            original = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
            in.close();
            if (original == null) return null; // not an image
            return scaleBitmap(original, w, h);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With filtering off and both sizes forced, the aspect ratio is not kept: a 1000x1000 source
     * becomes a stretched 640x480 image.
     */
    private Bitmap scaleBitmap(Bitmap source, int w, int h) {
        return Bitmap.createScaledBitmap(source, w, h, false);
    }

    /**
     * Quality 100 JPEG, built fully in memory; the resulting bytes are what addRecipeImage
     * uploads.
     */
    private byte[] toJpegBytes(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }

    private void showFragment(Fragment fragment, String tag, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Any screen other than the list locks the drawer closed; only resetNavigation unlocks it,
        // and only once the count is back to zero.
        if (drawerLayout != null) {
            if (!tag.equals(RecipesListFragment.class.getSimpleName())) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        // Only back-stacked screens are counted by pushScreen, and resetNavigation reads the
        // count back from popScreen, so the two must stay paired. onCreate calls this before
        // drawerToggle exists. That works only because it passes false and drawerLayout is still
        // null.
        if (addToBackstack) {
            uiManager.pushScreen();
            drawerToggle.setDrawerIndicatorEnabled(false);
            transaction.replace(R.id.fragment_container, fragment, tag).addToBackStack(tag);
        } else {
            // The list is added without a tag and without a back-stack entry, so popping every
            // entry always leaves it on screen.
            transaction.replace(R.id.fragment_container, fragment, null);
        }

        // set the current displayed fragment
        transaction.commit();
        // This recorded name is what onBackPressed, refreshRecipeList and onCoreRecipeDetail
        // compare against to decide what to do.
        uiManager.setCurrentFragment(tag);
    }

    /**
     * Builds the drawer model: a header group at position 0 whose children are the category names
     * from the string array; a child position is later mapped to a course id. Calling it a second
     * time would add a second header.
     */
    private void initDrawerData() {
        drawerGroups.add(new HeaderItem(getString(R.string.select_category)));
        String[] array = getResources().getStringArray(R.array.recipes_action_list);
        List<String> objects = Arrays.asList(array);
        drawerChildren.put(Integer.valueOf(0), objects);
    }

    public void showMainList() {
        if (mainFragment != null) {
            mainFragment.refresh();
        } else {
            Logger.error(TAG, "mainFrag null");
        }
    }

    /**
     * If another screen is showing, the search query is cleared and one screen is popped; if the
     * list is showing, recipeType is applied as its sort type. The argument isn't read; recipeType
     * is used in both cases.
     */
    public void refreshRecipeList(int type) {

        if (mainFragment == null) {
            Logger.error(TAG, "unable to find fragment (2)");
            return;
        }

        String currentFrag = uiManager.getCurrentFragmentName();
        if (!currentFrag.equals(RecipesListFragment.class.getSimpleName())) {
            mainFragment.clearQuery();
            // Only one level is popped, so from two screens deep the detail screen becomes current
            // rather than the list.
            resetNavigation();
        } else {
            mainFragment.setSortType(recipeType);
        }
    }

    private void refreshDrawerList() {
        if (drawerAdapter == null) {
            // The adapter exists only after onCreate has built the drawer.
            return;
        }
        drawerAdapter.notifyDataSetChanged();
    }

    public void refreshAddPicture() {
        addPictureFragment.showPhotoLoaded();
    }

    public void showDisclaimer() {
        if (disclaimerFragment != null) {
            disclaimerFragment.showLoadedForm();
        } else {
            Logger.error(TAG, "disclaimerFrag null");
        }
    }

    public void showCreateRecipe(Recipe r) {
        if (createFragment != null) {
            createFragment.onRecipeUpdated(r);
        } else {
            Logger.error(TAG, "createFrag null");
        }
    }

    private void hideKeyboard() {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide from, so nothing is done.
        View focus = getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The discard is deferred: the recipe id is parked in pendingDiscardId and discardPending is
     * set. The request is sent from onListReady once the list is back on screen.
     */
    private void discardRecipe() {
        Logger.info(TAG, "onActionRecipeDiscard (id = " + uiManager.getRecipeId() + ")");
        uiManager.discardPending = true;
        uiManager.pendingDiscardId = uiManager.getRecipeId();
        hideKeyboard();
        resetNavigation();
    }

    /**
     * A fresh create fragment is used for editing; the recipe data it receives later is routed to
     * it by onCoreRecipeDetail because its name is then the current fragment.
     */
    private void editRecipe() {
        Logger.info(TAG, "onActionRecipeEdit (id = " + uiManager.getRecipeId() + ")");
        createFragment = new RecipeCreateFragment();
        showFragment(createFragment, RecipeCreateFragment.class.getSimpleName(), true);
    }

    /**
     * The disclaimer screen gets the current recipe id under "recipeid"; when the user agrees,
     * onShare comes back with that id and sends addPrivateRecipe.
     */
    private void shareRecipe() {
        Logger.debug(TAG, "onActionRecipeShare (id = " + uiManager.getRecipeId() + ")");
        Bundle args = new Bundle();
        args.putLong("recipeid", uiManager.getRecipeId());
        disclaimerFragment = new RecipeDisclaimerFragment();
        disclaimerFragment.setArguments(args);
        showFragment(disclaimerFragment, RecipeDisclaimerFragment.class.getSimpleName(), true);
    }

    /**
     * Turns each Recipe into a map of strings for the list fragment, with booleans written as
     * "true" or "false", and passes firstIndex and total through unchanged for paging. The title
     * is set from the current category index. Hashtable rejects null values, so a recipe with a
     * null id, title or process makes this throw.
     */
    public void showFragmentItems(Recipe[] recipes, int firstIndex, int total) {
        if (mainFragment == null) {
            Logger.error(TAG, "unable to find fragment (1)");
            return;
        }
        setTitle(getRecipeTypeTitle(uiManager.getCurrentCategoryIndexValue()));

        Vector<Hashtable<String, String>> myRecipes = new Vector<Hashtable<String, String>>();
        for (Recipe r : recipes) {
            Hashtable<String, String> detail = new Hashtable<String, String>();
            detail.put("id", r.id);
            detail.put("name", r.title);
            // Whitespace around the process text is trimmed before it reaches the list.
            detail.put("process", r.process.trim());
            detail.put("type", String.valueOf(r.type));
            detail.put("shared", String.valueOf(r.shared));
            detail.put("publicable", String.valueOf(r.isComplete()));
            // Images are stored as imageNum plus imageURL0..imageURL(n-1). With 2 thumbs that is
            // imageNum "2", imageURL0 and imageURL1. imageNum is absent when thumbs is null.
            if (r.thumbs != null) {
                detail.put("imageNum", String.valueOf(r.thumbs.length));
                for (int i = 0; i < r.thumbs.length; i++) {
                    detail.put("imageURL" + i, AppController.thumbnailUrl(r.thumbs[i], r.shared));
                }
            }
            detail.put("remoteid", String.valueOf(r.remoteId));
            myRecipes.add(detail);
        }
        mainFragment.setItems(myRecipes, firstIndex, total);
        // The drawer is redrawn after every page so its state matches the category just loaded.
        refreshDrawerList();
    }

    /**
     * The add-picture screen receives the current recipe's name and first image from uiManager.
     */
    public void onRecipeAddPicture() {
        Logger.info(TAG, "onRecipeAddPicture");
        addPictureFragment = new RecipeAddPictureFragment();

        Bundle args = new Bundle();
        String name = uiManager.getRecipeName();
        args.putString("RecipeName", name);
        args.putString("RecipePicture", uiManager.getFirstImage());
        addPictureFragment.setArguments(args);
        showFragment(addPictureFragment, RecipeAddPictureFragment.class.getSimpleName(), true);
    }

    /**
     * Launches the camera with request code 1, writing to external storage root as
     * VanKitchen_<recipeId>_<millis>.jpg, for example VanKitchen_42_<millis>.jpg for recipe 42.
     * The URI is kept in uiManager because onActivityResult reads it from there for code 1 instead
     * of from the result intent.
     */
    @Override
    public void onAddPhoto() {
        if (uiManager == null) {
            Logger.error(TAG, "ui manager null in onPhotoClicked");
            return;
        }

        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String timeStamp = String.valueOf(System.currentTimeMillis());

        File photoFile = new File(Environment.getExternalStorageDirectory(),
                "VanKitchen_" + String.valueOf(uiManager.getRecipeId()) + "_" + timeStamp + ".jpg");
        Uri imageUri = Uri.fromFile(photoFile);

        if (uiManager != null)
            uiManager.setPhotoUri(imageUri);

        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(photoIntent, 1);

    }

    /**
     * Opens a chooser for any image type with request code 2; onActivityResult takes the chosen
     * URI from the result intent.
     */
    @Override
    public void onLoadPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(intent, getResources().getString(R.string.select_picture)),
                2);
    }

    /*
     * Drawer Navigation
     */
    private void initPlaceholder() {
    }

    /**
     * uiManager must be set before the first showFragment, which records the current fragment name
     * through it. The drawer, its child click handler and the toggle are built after the list is
     * shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        initPlaceholder();

        uiManager = AppController.getInstance();
        uiManager.setVisibleActivity(this, R.layout.activity_main);
        // The public pictures path is given to uiManager only when external storage is reported
        // ready.
        if (AppController.isExternalStorageReady()) {
            uiManager.setPublicPath(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath());
        }

        appCore = RecipeManager.getInstance();
        mainFragment = new RecipesListFragment();
        showFragment(mainFragment, RecipesListFragment.class.getSimpleName(), false);

        currentTitle = originalTitle = getTitle();
        drawerLayout = findViewById(R.id.drawer_layout);

        initDrawerData();

        leftDrawer = findViewById(R.id.left_drawer);
        leftDrawer.setGroupIndicator(null);
        drawerAdapter = new DrawerAdapter(this, drawerGroups, drawerChildren);
        leftDrawer.setAdapter(drawerAdapter);
        // Group 0 is expanded so the categories are visible as soon as the drawer opens.
        leftDrawer.expandGroup(0);

        leftDrawer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                                        int groupPosition, int childPosition, long id) {

                Logger.debug(TAG, "CHILD = " + childPosition + " GROUP = " + groupPosition);
                drawerLayout.closeDrawer(leftDrawer);

                // Only children of group 0 are categories: the index is stored, mapped to a course
                // id and the list is reloaded; returning true marks the click as handled.
                if (groupPosition == 0) {
                    uiManager.setCurrentCategoryIndex(childPosition);
                    recipeType = AppController.courseIdForIndex(childPosition);
                    Logger.debug(TAG, "RECYPE TYPE = " + recipeType);
                    refreshRecipeList(recipeType);
                    return true;
                }
                return false;
            }
        });

        // Opening shows originalTitle and closing restores currentTitle; both invalidate the menu
        // so onPrepareOptionsMenu can hide the actions while the drawer is open.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(originalTitle);
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(currentTitle);
                MainActivity.this.invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }


    // utility function for managing page navigation
    private void resetNavigation() {
        getSupportFragmentManager().popBackStack();
        int nr_fragments = uiManager.popScreen();
        String name = nr_fragments == 0 ? RecipesListFragment.class.getSimpleName() : RecipeDetailFragment.class.getSimpleName();
        uiManager.setCurrentFragment(name);
        // The indicator is off on deeper screens so the home button acts as up, handled in
        // onOptionsItemSelected.
        drawerToggle.setDrawerIndicatorEnabled(nr_fragments == 0);
        if (nr_fragments == 0) {
            // going back to main fragment: enable drawer
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG, "ROCCO onConfigurationChanged");
        // pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    // set the search options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // Text changes and submits from the search view go to onQueryTextChange and
        // onQueryTextSubmit on this activity.
        MenuItem searchItem = menu.findItem(R.id.search_recipes_list);
        SearchView searchViewText = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchViewText.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // called when the action expands, use to implement actions that should occur when search opens
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // called when the action collapses, use to implement actions that should occur when search closes
                Logger.debug(TAG, "onMenuItemActionCollapse  ... ricarico?!");
                // Collapsing the search reloads the list with the current category, dropping any
                // filter typed while searching.
                refreshRecipeList(recipeType);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Undoes the registrations made in onCreate and onResume: the core's view and the visible
     * activity are cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appCore.setView(null);
        AppController.getInstance().setVisibleActivity(null, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // pass the event to mDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // handle your other item selection events
        switch (item.getItemId()) {
            case android.R.id.home: {
                hideKeyboard();
                resetNavigation();
                return true;
            }
            case R.id.action_person:
                personFragment = new ChefFragment();
                showFragment(personFragment, ChefFragment.class.getSimpleName(), true);
                return true;
            case R.id.action_create:
                createFragment = new RecipeCreateFragment();
                showFragment(createFragment, RecipeCreateFragment.class.getSimpleName(), true);
                return true;
            case R.id.action_picture:
                onRecipeAddPicture();
                return true;
            case R.id.action_recipe_edit:
                editRecipe();
                return true;
            case R.id.action_recipe_discard:
                // Discard only asks for confirmation here; the dialog answers through
                // onAlertAction with this same id, which calls discardRecipe.
                alertHelper.showConfirm(this, R.id.action_recipe_discard,
                        R.string.alert_recipe_discard, R.string.delete);
                return true;
            case R.id.action_recipe_share:
                shareRecipe();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Called when invalidateOptionsMenu() is triggered
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // if nav drawer is opened, hide the action items
        boolean drawerOpen = drawerLayout.isDrawerOpen(leftDrawer);
        // These three items are hidden while the drawer is open and shown again when it closes.
        menu.findItem(R.id.action_person).setVisible(!drawerOpen);
        menu.findItem(R.id.action_create).setVisible(!drawerOpen);
        menu.findItem(R.id.search_recipes_list).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps currentTitle in step so the drawer-close callback restores this title rather than an
     * older one.
     */
    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        getSupportActionBar().setTitle(currentTitle);
    }

    /**
     * Receives the drawer category index from showFragmentItems. The ULTIME value is treated as
     * index 0, and an index outside the array falls back to the app name: with 5 categories, index
     * 7 gives the app name.
     */
    public String getRecipeTypeTitle(int type) {
        // ULTIME is shown with the title of the first entry
        if (type == RecipeTypes.Course.ULTIME.getValue()) {
            type = 0;
        }
        String array[] = getResources().getStringArray(R.array.recipes_action_list);
        if (type >= 0 && type < array.length) {
            return array[type];
        }
        return getResources().getString(R.string.app_name);
    }

    /**
     * The flags arrive as strings; parseBoolean yields true only for "true" in any case, so null
     * or any other text becomes false.
     */
    @Override
    public void onRecipeSelected(String rid, String name, String type, String shared, String publicable) {
        Logger.info(TAG, "onRecipeDetail (id = " + rid + ")");

        Bundle args = new Bundle();
        args.putString("rid", rid);
        args.putString("rname", name);
        args.putString("rtype", type);
        args.putBoolean("rshared", Boolean.parseBoolean(shared));
        args.putBoolean("rpublicable", Boolean.parseBoolean(publicable));
        detailFragment = new RecipeDetailFragment();
        detailFragment.setArguments(args);
        showFragment(detailFragment, RecipeDetailFragment.class.getSimpleName(), true);
    }

    /**
     * Each keystroke runs a search in the list; returning false when there is no list leaves the
     * search view's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (mainFragment != null) {
            mainFragment.searchRecipes(query);
        } else {
            Logger.error(TAG, "unable to find fragment (4)");
            return false;
        }
        return true;
    }

    /**
     * Submitting filters the list rather than searching it; the same false fallback applies.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mainFragment != null) {
            mainFragment.filterRecipes(query);
        } else {
            Logger.error(TAG, "unable to find fragment (3)");
            return false;
        }
        return true;
    }

    /**
     * Forwards the paging request as given to the core: search text, type, start offset and page
     * size.
     */
    @Override
    public void requestRecipes(String search, int type, int start, int number) {
        Logger.info(TAG, "onRecipeGetList (search = " + search + ") (type = " +
                type + ") (s = " + start + ") (n = " + number + ")");

        if (appCore == null) {
            Logger.error(TAG, "appcore null");
            return;
        }
        appCore.listRecipes(search, type, start, number);
    }

    @Override
    public void openGallery(String name, String[] pictures, int selected) {
        Logger.info(TAG, " (recipe = " + name + ")");

        Bundle args = new Bundle();
        args.putString("rname", name);
        args.putStringArray("rgallery", pictures);
        args.putInt("rpos", selected);
        galleryFragment = new RecipeGalleryFragment();
        galleryFragment.setArguments(args);
        showFragment(galleryFragment, RecipeGalleryFragment.class.getSimpleName(), true);
    }

    /**
     * Offers the private gallery actions for one picture: position 0 sets it as profile picture,
     * position 1 deletes it, any other position does nothing.
     */
    @Override
    public void selectImage(final long imgid) {
        // private gallery action
        final Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.app_name)).setItems(
                R.array.private_gallery_action_list,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        if (pos == 0) { // set profile
                            appCore.setPictureProfile(imgid);
                        } else if (pos == 1) { // delete
                            appCore.deletePicture(imgid);
                        }
                    }
                }
        );
        builder.show();
    }

    @Override
    public void loadRecipe(int id) {
        Logger.info(TAG, " (id = " + id + ")");
        appCore.getRecipe(id);
    }

    /**
     * The create/edit screen gets the recipe only while it is the current fragment; otherwise the
     * detail screen gets it, so detailFragment must have been opened before this path is taken.
     */
    public void onCoreRecipeDetail(Recipe r) {
        String currentFrag = uiManager.getCurrentFragmentName();
        Logger.debug(TAG, "onCoreRecipeDetail: " + currentFrag + " ID = " + r.id);
        if (currentFrag.equals(RecipeCreateFragment.class.getSimpleName())) {
            createFragment.showRecipeDetail(r);
        } else {
            detailFragment.showRecipeDetail(r);
        }
    }

    public void requestPictures(long id) {
        loadPictures(id);
    }

    public void onCreateRecipeItems(Picture[] pictures) {
        if (createFragment != null) {
            createFragment.showImages(pictures);
        } else {
            Logger.error(TAG, "createFrag null");
        }
    }

    public void resetCreateForm() {
        if (createFragment != null) {
            createFragment.onPictureAdded();
        } else {
            Logger.error(TAG, "createFrag null");
        }
    }

    /**
     * Sent once the user accepts the disclaimer; the id is the one shareRecipe passed in.
     */
    @Override
    public void onShare(long recipeid) {
        Logger.debug(TAG, "onRecipeDisclaimerPublic (id = " + recipeid + ")");
        appCore.addPrivateRecipe(recipeid);
    }

    @Override
    public void onListReady() {
        // Sends the pending discard at most once. A pendingDiscardId of 0 means no recipe is pending,
        // so a recipe id of 0 can never be discarded this way.
        if (uiManager.discardPending) {
            // The flag is cleared before the request, so a second onListReady sends nothing.
            uiManager.discardPending = false;
            if (uiManager.pendingDiscardId != 0) {
                appCore.discardRecipe(uiManager.pendingDiscardId);
                uiManager.pendingDiscardId = 0;
            }
        }
    }

    /**
     * Same image chooser as onLoadPhoto but with request code 4, which saves the picture locally
     * instead of uploading it; recipeid is only logged.
     */
    @Override
    public void loadPhoto(long recipeid) {
        Logger.info(TAG, "onPrivateRecipeLoadPicture (id = " + recipeid + ")");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(intent, getResources().getString(R.string.select_picture)),
                4);
    }

    /**
     * Launches the camera with request code 3, saving into DCIM/Camera when that folder exists,
     * otherwise into DCIM. The name is an eight-digit date, an underscore and six time digits plus
     * ".jpg", so two photos taken in the same second share one name.
     */
    @Override
    public void addPhoto(long recipeid) {
        Logger.info(TAG, "onPrivateRecipeTakePicture (id = " + recipeid + ")");

        File m_PublicPicturePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        String m_RealPicturePath = m_PublicPicturePath.getAbsolutePath();
        String m_CameraPath = m_RealPicturePath + "/Camera";
        File f = new File(m_CameraPath);
        if (f.isDirectory())
            m_RealPicturePath = m_CameraPath;

        Logger.debug(TAG, "PATH = " + m_RealPicturePath);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date Today = new Date();
        String currentDateAndTime = formatter.format(Today);
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = new File(m_RealPicturePath, currentDateAndTime + ".jpg");
        Uri imageUri = Uri.fromFile(photoFile);

        if (uiManager != null)
            uiManager.setPhotoUri(imageUri);

        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(photoIntent, 3);
    }

    // Get the image path on the device, falling back to the URI path
    private String getImagePath(Uri uri) {
        String imagePath = null;
        String imageUrl = uri.toString();

        Logger.debug(TAG, "URI = " + imageUrl);

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Context m_Context = getApplicationContext();

        Cursor cursor = m_Context.getContentResolver().query(uri, filePathColumn,
                null, null, null);
        if (cursor == null) {
            Logger.warn(TAG, "null cursor for URI = " + uri.toString());
        } else {
            // a provider may have no path column or no row; the URI path is used then
            int m_ColumnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && m_ColumnIndex >= 0) imagePath = cursor.getString(m_ColumnIndex);
            cursor.close();
        }

        if (imagePath == null) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Any result other than RESULT_OK is ignored, which leaves the URI set before a cancelled
     * camera launch in uiManager. Codes 1 and 3 are camera captures that read the URI stored
     * before launch; codes 2 and 4 are picker results whose URI comes from the result intent.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        if (requestCode == 2 || requestCode == 4) {
            uiManager.setPhotoUri(data.getData());
        }

        // Add-picture flow: the photo is scaled to 640x480, stored in uiManager and, if the screen
        // exists, uploaded as JPEG for the current recipe. Without the fragment the bitmap is
        // still stored but nothing is uploaded.
        if (requestCode == 1 || requestCode == 2) {
            final Bitmap bmp = loadBitmap(uiManager.getPhotoUri(), 640, 480);
            if (bmp == null) {
                Logger.error(TAG, "unable to load the picture (1)");
                return;
            }
            uiManager.setPhoto(bmp);

            if (addPictureFragment == null) {
                Logger.error(TAG, "unable to find fragment (1)");
                return;
            }

            addPictureFragment.showPhotoLoading();
            if (appCore != null) {
                appCore.addRecipeImage(uiManager.getRecipeId(), toJpegBytes(bmp));
            }

            return;
        }

        // Private gallery flow: a 640x480 copy and a 120x90 thumbnail are saved, the same 4:3
        // ratio reduced by a factor of 5.33. Only the first save's result decides whether the
        // picture is registered with the core.
        if (requestCode == 3 || requestCode == 4) {
            Bitmap bmp = loadBitmap(uiManager.getPhotoUri(), 640, 480);
            if (bmp == null) {
                Logger.error(TAG, "unable to load the picture (2)");
                return;
            }
            uiManager.setPhoto(bmp);
            boolean saved = uiManager.saveRecipeBitmap(bmp, false);
            Logger.debug(TAG, "SAVED = " + saved);
            Bitmap scaledBmp = scaleBitmap(bmp, 120, 90);
            uiManager.saveRecipeBitmap(scaledBmp, true);

            if (saved) {
                // Defaults to the current time; replaced by the file's last-modified time when a
                // path is known. File.lastModified returns 0 for a missing file, which gives the
                // start of the epoch.
                Date timeStamp = new Date();
                String m_RealPath = getImagePath(uiManager.getPhotoUri());
                if (m_RealPath == null) {
                    Logger.error(TAG, "unable to locate image real path on device");
                    return;
                }

                if (!m_RealPath.equals("")) {
                    Logger.debug(TAG, "REAL PATH = " + m_RealPath);
                    File f = new File(m_RealPath);
                    timeStamp = new Date(f.lastModified());

                    Logger.debug(TAG, "Date Photo : " + timeStamp.toString());

                    // The core is fetched again only inside the non-empty path branch; with an
                    // empty path the existing appCore is used as is.
                    if (appCore == null) {
                        Logger.debug(TAG, "appcore null .. asegno di nuovo");
                        appCore = RecipeManager.getInstance();
                        if (appCore == null) {
                            Logger.error(TAG, "appcore null something bad");
                            return;
                        }

                    }

                }

                appCore.addPicture(uiManager.getCurrentRecipeId(),
                        uiManager.lastSavedFileName, timeStamp, m_RealPath);

            }
            return;
        }
    }

    // err is the code of the failed core service request
    public void onServiceError(int err, String res) {
        Logger.error(TAG, " (err = " + err + ")");

        int rid = R.string.alert_service_not_avail;
        switch (err) {
            case 2:
                if (mainFragment == null) {
                    Logger.error(TAG, "unable to find fragment (1)");
                    return;
                }
                mainFragment.showLoadError();
                return;
            case 3:
            case 11:
            case 17:
                alertHelper.showAlert(this, res != null ? R.string.alert_on_recipedetail : rid, 5, false);
                resetNavigation();
                return;
            case 4:
                if (res != null) {
                    rid = R.string.alert_on_recipesuggest;
                }
                break;
            case 5:
                if (res != null) {
                    rid = R.string.alert_on_recipeaddimage;
                }
                break;
            case 6:
                if (res != null) {
                    rid = R.string.alert_on_getrecent;
                }
                break;
            case 9:
                if (disclaimerFragment != null) {
                    // A failed share also puts the disclaimer's buttons back so the user can act
                    // again.
                    disclaimerFragment.showDisclaimerWithButtons(err);
                }
                if (res != null) {
                    rid = R.string.alert_on_privaterecipeadd;
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                break;
            default:
                return;
        }
        alertHelper.showAlert(this, rid, 5, false);
    }

    /**
     * Finishing, cancelling or saving on a pushed screen all go back one level through
     * resetNavigation, keeping the screen count in step; some hide the keyboard first.
     */
    @Override
    public void onFinish() {
        hideKeyboard();
        resetNavigation();
    }

    @Override
    public void onChefCancel() {
        hideKeyboard();
        resetNavigation();
    }

    @Override
    public void onCancel() {
        resetNavigation();
    }

    @Override
    public void updateRecipe(Recipe recipe) {
        Logger.info(TAG, "onPrivateRecipeUpdate");
        appCore.updateRecipe(recipe);
    }

    @Override
    public void onSave(Chef chef) {
        Logger.info(TAG, "onChefSave");
        // The profile is sent to the core before leaving the chef screen.
        appCore.updateProfile(chef);

        hideKeyboard();
        resetNavigation();
    }

    @Override
    public void onAddPictureExit() {
        resetNavigation();
    }

    @Override
    public void onExit() {
        resetNavigation();
    }

    @Override
    public void onAlertAction(int action) {
        // Only the discard confirmation is wired to an action; any other id is logged.
        switch (action) {
            case R.id.action_recipe_discard:
                discardRecipe();
                break;
            default:
                Logger.error(TAG, "unkown action (action = " + action + ")");
                break;
        }
    }

    /**
     * At the list an exit confirm is shown; on any other screen one level is popped through
     * resetNavigation instead of the default back handling, so the screen count stays in step with
     * the back stack.
     */
    @Override
    public void onBackPressed() {
        String currentFrag = uiManager.getCurrentFragmentName();

        Logger.debug(TAG, "onBackPressed (frag = " + currentFrag + ")");
        if (currentFrag.equals(RecipesListFragment.class.getSimpleName())) {
            alertHelper.showExit(this, R.string.alert_exit, true);
        } else {
            resetNavigation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the activity, since onDestroy clears the registration.
        AppController.getInstance().setVisibleActivity(this, R.layout.activity_main);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.debug(TAG, "onPostCreate");
        // Called after state restore so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void loadPrivateRecipe(long recipeid) {
        Logger.info(TAG, "onPrivateRecipeGetDetails (id = " + recipeid + ")");
        // The id is narrowed to int, so values above Integer.MAX_VALUE wrap: 2147483648L becomes
        // -2147483648.
        appCore.getRecipe((int) recipeid);
    }

    @Override
    public void loadPictures(long recipeid) {
        Logger.info(TAG, "onPrivateRecipeGetPictures (id = " + recipeid + ")");
        // Asks the core for the recipe's pictures; requestPictures reaches the same call.
        appCore.getPictures(recipeid);
    }
}
