/*
 * Shows a recipe's name and picture and offers buttons to take or load a photo for it, forwarding
 * each click to the host activity through RecipeAddPictureListener. The recipe name and picture
 * arrive in the fragment's arguments, and the picture is shown through the image cache obtained
 * from AppController in onCreate. The layout has three photo sections: load, loading and loaded.
 * showPhotoLoading and showPhotoLoaded move between them and can only run while rootView is set,
 * between onCreateView and onDestroyView. Several host options menu items are hidden while this
 * screen is shown.
 */
package app.recipe.create;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.controller.AppController;
import app.controller.ImageDownloader;
import net.soltarel.vankitchen.R;

/**
 * Fragment for adding a photo to a recipe
 */
public class RecipeAddPictureFragment extends Fragment {
    
    private static final String  TAG     = RecipeAddPictureFragment.class.getSimpleName();

    /**
     * Interface to be implemented by host activities.
     * To handle add photo, load photo and exit button clicks
     */
    public interface RecipeAddPictureListener {
        public void onAddPhoto();
        public void onLoadPhoto();
        public void onAddPictureExit();
    }

    private View rootView = null;
    private RecipeAddPictureListener listener = null;
    private ImageDownloader imageLoader = null;
    private AppController appController = null;

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
    }
    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu(menu);
        // The host's search, create and person items are hidden for this screen; this fragment
        // never makes them visible again.
        menu.findItem(R.id.search_recipes_list).setVisible(false);
        menu.findItem(R.id.action_create).setVisible(false);
        menu.findItem(R.id.action_person).setVisible(false);
    }

    /**
     * Hides the loading section and shows the loaded photo section
     */
    public void showPhotoLoaded() {
        // Null checks allow the layout to lack either section; the loading section is hidden first
        // and then the loaded one is shown.
        LinearLayout photoLoading = rootView.findViewById(R.id.form_recipe_photo_loading);
        if( photoLoading != null )
            photoLoading.setVisibility(View.GONE);
        LinearLayout photoLoaded = rootView.findViewById(R.id.form_recipe_photo_loaded);
        if( photoLoaded != null )
            photoLoaded.setVisibility(View.VISIBLE);
    }
    
    /**
     * Moves from the load section to the loading one and previews the bitmap returned by
     * AppController.getPhoto(), so the photo shown depends on what AppController holds at call
     * time.
     */
    public void showPhotoLoading() {
        LinearLayout photoLoad = rootView.findViewById(R.id.form_recipe_photo_load);
        if( photoLoad != null )
            photoLoad.setVisibility(View.GONE);
        LinearLayout photoLoading = rootView.findViewById(R.id.form_recipe_photo_loading);
        if( photoLoading != null )
            photoLoading.setVisibility(View.VISIBLE);
        ImageView recipePhoto = rootView.findViewById(R.id.recipe_photo_loading);
        recipePhoto.setImageBitmap(AppController.getInstance().getPhoto());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        activity.setTitle(activity.getResources().getString(R.string.action_picture));

        // Every handler calls listener, which onAttach sets and onDetach clears.
        Button cancel = rootView.findViewById(R.id.btn_recipe_exit);
        cancel.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddPictureExit();
            }
        });
        // Both the exit button and the button in the loaded section end with onAddPictureExit.
        Button cancel2 = rootView.findViewById(R.id.btn_recipe_photo_loaded);
        cancel2.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddPictureExit();
            }
        });
        // Taking and loading a photo are both left to the host; this fragment only reports which
        // button was pressed.
        Button take = rootView.findViewById(R.id.btn_recipe_addphoto);
        take.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddPhoto();
            }
        });
        Button load = rootView.findViewById(R.id.btn_recipe_loadphoto);
        load.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLoadPhoto();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host activity does not implement the listener
            // interface.
            listener = (RecipeAddPictureListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RecipeAddPictureFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appController = AppController.getInstance();
        // Set here so the cache exists before onCreateView uses it to display the picture.
        imageLoader = AppController.getInstance().getCache();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recipe_add_picture, container, false);

        // Recipe name and picture passed as arguments
        Bundle bundle = this.getArguments();
        // Arguments are required here; a missing "RecipePicture" key gives null from getString and
        // simply skips the image below.
        String name = bundle.getString("RecipeName");
        String picture = bundle.getString("RecipePicture");

        TextView recipeName = rootView.findViewById(R.id.tv_recipe_detail_title);
        recipeName.setText(name);
        // An empty or absent picture leaves the ImageView showing whatever the layout defines.
        if (picture != null && !picture.equals("")) {
            ImageView recipePicture = rootView.findViewById(R.id.iv_recipe_detail_image);
            imageLoader.display(picture, recipePicture);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // showPhotoLoading and showPhotoLoaded read rootView, so they must not be called after
        // this point until the view is created again.
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

}
