/*
 * Shows one recipe inside a host activity that implements RecipeDetailListener. After attach,
 * onActivityCreated reads the recipe id and type from the arguments, sets the title and asks the
 * host to load the recipe. showRecipeDetail then fills the inflated layout, the thumbnail grid,
 * the main image and the share intent. It also sets the private and publishable flags and
 * invalidates the options menu, so onCreateOptionsMenu rebuilds the menu with matching item
 * visibility and fetches the share provider that later calls fill. Grid taps go back to the host
 * through openGallery.
 */
package app.recipe.create;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.soltarel.vankitchen.R;
import net.soltarel.vankitchen.gui.VKGridView;

import app.controller.AppController;
import app.controller.ImageDownloader;
import app.controller.Logger;
import app.recipe.Picture;
import app.recipe.Recipe;
import app.ui.RecipeGridAdapter;

/**
 * Fragment showing the detail of a single recipe
 */
public class RecipeDetailFragment extends Fragment {

    /**
     * Tag passed to Logger for every log line from this fragment.
     */
    private static final String TAG = RecipeDetailFragment.class.getSimpleName();

    //root view of the detail
	private View detailView = null;

    /**
     * Set by showRecipeDetail and read by onCreateOptionsMenu to choose which items show; false
     * until a recipe is shown.
     */
    private boolean bIsPrivate = false;
    /**
     * True when the shown recipe reports itself complete; it controls only the recipe share menu
     * item.
     */
    private boolean bIsPublicable = false;

    // Share
    private ShareActionProvider shareProvider = null;

	
	/**
	 * We can only be hosted in a specific organizational activity - the hosting
	 * activity must implement this interface.
	 */
	public interface RecipeDetailListener {
		/**
		 * Asks the host to load the recipe whose id arrived in the "rid" argument.
		 */
		public void loadRecipe(int recipeID);//request to load the recipe with the given index
        /**
         * Asks the host to open the full-size gallery over the given images, starting at the
         * tapped grid position.
         */
        public void openGallery(String recipeName, String[] recipeImages, int requestedPos);//load the gallery activity
	}
		
	//listener for the parent activity
	private RecipeDetailListener listener;

    // Image loader
    private ImageDownloader imageLoader = null;
    private AppController appController = null;
	
	//creation
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		//get the index of the recipe to use
		Bundle args = getArguments();
		// Both values arrive as strings; a non-numeric or absent value makes Integer.parseInt
		// throw NumberFormatException.
		int recipeID = Integer.parseInt(args.getString("rid"));
		int recipeType = Integer.parseInt(args.getString("rtype"));

        FragmentActivity host = getActivity();
        // The title is set from the argument type before loading, and showRecipeDetail sets it
        // again from the loaded recipe.
        host.setTitle(AppController.actionLabel(recipeType));
        Logger.debug(TAG, "RID = "+ recipeID + " - RTYPE = " + recipeType + " --> " + AppController.actionLabel(recipeType));

		// listener is assigned in onAttach and cleared in onDetach(). It must be non-null when this
		// runs.
		listener.loadRecipe(recipeID);
	}

	//attach listener to parent activity
	@Override	
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    try 
	    {
	        // Fails fast when the host does not implement the listener, rethrowing with a message
	        // that names the required interface.
	        listener = (RecipeDetailListener) activity;
	    } 
	    catch (ClassCastException e) 
	    {
	        throw new ClassCastException(activity.toString() + " must implement OnRecipeDetailFragmentListener");
	    }
	}
	
	//remove listener
	@Override	
	public void onDetach() 
	{
	    super.onDetach();
	    
	    // Cleared so the fragment keeps no reference to the detached host.
	    listener = null;
	}	
	
	public void showRecipeDetail(final Recipe recipe) 
	{
        // Ids above 100000 count as private: id "100001" gives true, so picture and share are
        // hidden and edit and discard shown, while "42" gives false. recipe.id must parse as a
        // long or this throws NumberFormatException.
        bIsPrivate = Long.parseLong(recipe.id) > 100000;
        // Both flags must be set before the options menu is invalidated below, because the rebuild
        // in onCreateOptionsMenu reads them.
        bIsPublicable = recipe.isComplete();

        Logger.info(TAG, "onCoreRecipeDetail " + recipe.id + " type = " + recipe.type + " - isPrivate = " + bIsPrivate + " - isPublicable = " + bIsPublicable + " - isPublished = " + recipe.isLocal());

        // We need to adjust the menu
        getActivity().invalidateOptionsMenu();

        // Change the Action Bar NAME to action type

        FragmentActivity host = getActivity();
        host.setTitle(AppController.actionLabel(recipe.type));

        //get title text view and set it

	      TextView titleDetailTV = detailView.findViewById(R.id.tv_recipe_detail_title);
	      // detailView is set in onCreateView and cleared in onDestroyView, so this method can
	      // only run while the view exists.
	      titleDetailTV.setText(recipe.title);

	      TextView ingredientsDetailTV = detailView.findViewById(R.id.tv_recipe_detail_ingredients);
	      ingredientsDetailTV.setText(recipe.ingredients);

	      TextView processDetailTV = detailView.findViewById(R.id.tv_recipe_detail_process);
	      processDetailTV.setText(recipe.process);

          String sSource = recipe.source;
	      // The suggestion block is shown only for a non-empty source; otherwise it keeps the
	      // visibility the layout gives it.
	      if (sSource != null && !sSource.equals(""))
          {
              LinearLayout suggestWrapperDetailLL = detailView.findViewById(R.id.ll_recipe_detail_suggest);
              suggestWrapperDetailLL.setVisibility(View.VISIBLE);

              TextView suggestDetailTV = detailView.findViewById(R.id.tv_recipe_detail_suggest);
              suggestDetailTV.setText(recipe.source);
              suggestDetailTV.setVisibility(View.VISIBLE);
          }

          // With no images the whole images section is hidden, though the grid below still gets an
          // adapter built from the thumbs.
          if (recipe.images.length == 0)
          {
              LinearLayout imagesWrapper = detailView.findViewById(R.id.ll_recipe_detail_images);
              imagesWrapper.setVisibility(View.GONE);
          }

          VKGridView gridview = detailView.findViewById(R.id.gridview);
          List<Picture> pics = new ArrayList<Picture>();
          // Each thumbnail name becomes a Picture whose path also depends on the shared flag, in
          // the same order as recipe.thumbs.
          for (String thumb: recipe.thumbs)
          {
              Picture pic = new Picture();
              // The thumbnail URL also depends on the recipe's shared flag.
              pic.path = AppController.thumbnailUrl(thumb, recipe.shared);
              pics.add(pic);
          }
          Picture[] thumbnails = pics.toArray(new Picture[pics.size()]);

          gridview.setAdapter(new RecipeGridAdapter(getActivity(), thumbnails));

          gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                  // The tapped position is used as an index into recipe.images, so thumbs and
                  // images are expected to line up one to one; the third thumbnail opens the
                  // gallery at position 2.
                  listener.openGallery(recipe.title, recipe.images, i);
              }
          });

          ImageView iv = detailView.findViewById(R.id.iv_recipe_detail_image);
          String[] images = recipe.images;
          // Only the first image is shown large, loaded through the image cache; with none the
          // view is hidden.
          if (null != images && images.length > 0)
              imageLoader.display(images[0], iv);
          else
              iv.setVisibility(View.GONE);

          //scroll to the top of the detail
        final ScrollView scrollView = detailView.findViewById(R.id.scroll_recipe_detail);  
        // Posted so the scroll runs after the new content is laid out; scrolling at once could use
        // the old content height.
        scrollView.post(new Runnable() 
      	{   
      	    @Override 
      	    public void run() 
      	    {   
      	    	scrollView.fullScroll(ScrollView.FOCUS_UP);
      	    } 
      	});

        // Share intent
        if (null != shareProvider)
        {
            // The share intent is filled only when onCreateOptionsMenu has already run and found a
            // provider.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VanKitchen");

            // The text is built as title, ingredients heading and list, process heading and steps,
            // then a web link carrying recipe.id, with blank lines between sections.
            String recipeShare = "";

            // Titolo
            recipeShare += recipe.title + "\n\n";

            // Ingredienti
            Resources res = getResources();
            // Headings come from string resources and are skipped if resources are unavailable;
            // the recipe text is added either way.
            if (res != null)
                recipeShare += res.getString(R.string.recipe_detail_ingredients) + "\n";
            recipeShare += recipe.ingredients + "\n\n";

            // Procedimento
            if (res != null)
                recipeShare += res.getString(R.string.recipe_detail_process) + "\n";
            recipeShare += recipe.process + "\n\n";

            // WebLink
            recipeShare += "web: https://app.recipes.example/recipes.php?id=" + recipe.id;

            shareIntent.putExtra(Intent.EXTRA_TEXT, recipeShare);
            // Replaces any earlier intent, so the provider shares the most recently shown recipe.
            shareProvider.setShareIntent(shareIntent);
        }
	}
	
	//on resume
    @Override
    public void onResume()
    {
        super.onResume();
    }

    // On pause
    @Override
    public void onPause()
    {
        super.onPause();
    }  
	
	//creation
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        appController = AppController.getInstance();
        // Image cache from the controller singleton, used by showRecipeDetail to load the main
        // image.
        imageLoader = AppController.getInstance().getCache();

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
	}

 	//create fragment view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // With a null parent the attach flag has no effect and the inflated layout root is
        // returned; the reference is kept for showRecipeDetail.
        detailView = inflater.inflate(R.layout.fragment_recipe_detail, null, true);
 	    return detailView;
 	}

    // Menu selected
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //menu
        inflater.inflate(R.menu.recipe_detail, menu);

        // picture and share only on public recipes
        menu.findItem(R.id.action_picture).setVisible(!bIsPrivate);
        // Visibility follows the flags from the last showRecipeDetail; before any recipe is shown
        // both are false, so picture and share show while edit, discard and recipe share stay
        // hidden.
        menu.findItem(R.id.action_share).setVisible(!bIsPrivate);

        // Share can be available only if the recipe is "complete"
        menu.findItem(R.id.action_recipe_share).setVisible(bIsPublicable);

        // Edit and Discard need to be aviable only on Local recipes
        menu.findItem(R.id.action_recipe_edit).setVisible(bIsPrivate);
        // Edit and discard are tied to the same private flag, the opposite of picture and share.
        menu.findItem(R.id.action_recipe_discard).setVisible(bIsPrivate);

        // Creazione
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the search, create and profile items each time the menu is prepared; the search
        // view is also collapsed so it does not stay expanded while hidden.
        super.onPrepareOptionsMenu(menu);

        // hide SEARCH ACTION
        MenuItem mi = menu.findItem(R.id.search_recipes_list);
        mi.setVisible(false);

        SearchView sv = (SearchView)MenuItemCompat.getActionView(mi);
        sv.setIconified(true);
        sv.setVisibility(View.GONE);

        // Hide CREATE / PROFILE
        menu.findItem(R.id.action_create).setVisible(false);
        menu.findItem(R.id.action_person).setVisible(false);
    }

    //destroy fragment view
    @Override
	public void onDestroyView() 
    {
        Logger.debug(TAG, "RD.onDestroyView");
    	super.onDestroyView();
    	
    	// Released so the fragment does not hold the destroyed view; showRecipeDetail needs a new
    	// onCreateView before it can run again.
    	detailView = null;
    }
}
