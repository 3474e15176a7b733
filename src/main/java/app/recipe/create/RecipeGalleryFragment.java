/*
 * Shows a recipe's images in a swipeable pager, with a header giving the recipe name and the
 * current page number. onCreateView reads the image list, start position and name from the
 * arguments, fills the header and gives the pager an adapter over the images. GalleryPageListener
 * then refreshes the page number whenever a new page is selected. The header text reads pageCount,
 * so the count is stored before the first header update.
 */
package app.recipe.create;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;

import net.soltarel.vankitchen.R;

import app.controller.Logger;
import app.ui.ImagePagerAdapter;

public class RecipeGalleryFragment extends Fragment {

	private static final String TAG = RecipeGalleryFragment.class.getSimpleName();

	private View rootView = null;
	/**
	 * Number of images, used as the total in the header text.
	 */
	private int pageCount = 0;
	/**
	 * Created with the fragment and attached to the pager in onCreateView.
	 */
	private GalleryPageListener pageListener = new GalleryPageListener();

	public RecipeGalleryFragment() 
	{

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		// Needed so onPrepareOptionsMenu is called to hide the search, create and profile items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_recipe_gallery,container, false);
		
		//get the arguments passed in
		Bundle args = getArguments();
		// The image array must be present, since its length is read just below.
		String[] images = args.getStringArray("rgallery");
		int startPosition = args.getInt("rpos");

		//update the count
		this.pageCount = images.length;
		
	//display the recipe name
	TextView recipeNameTV = rootView.findViewById(R.id.gallery_header_title);
	recipeNameTV.setText(args.getString("rname"));

	//initialize the page indicator
	updateHeader(startPosition);
		
	//add the pager and listener
	ViewPager galleryPager = rootView.findViewById(R.id.gallery);
	galleryPager.setOnPageChangeListener(this.pageListener);

	ArrayList<String> imagesList = new ArrayList<String>(Arrays.asList(images));
	galleryPager.setAdapter(new ImagePagerAdapter(getActivity(),imagesList));
	// Set after the adapter, because a pager without an adapter has no pages to select; the header
	// already shows this position.
	galleryPager.setCurrentItem(startPosition);

		return rootView;
	}

	//on page change listener
	public class GalleryPageListener extends ViewPager.SimpleOnPageChangeListener
	{
		/**
		 * Fires on each newly selected page, keeping the header in step with swipes.
		 */
		@Override
		public void onPageSelected(int position) 
		{
			//update page number display
			updatePageIndicator(position);
		}
	}

	//update page indicator
	private void updatePageIndicator(int selectedPos)
	{
		// Forwards straight to updateHeader, which also fills the header at creation.
		this.updateHeader(selectedPos);		
	}

	//update the header
	private void updateHeader(int selectedPos)
	{
		TextView pageInfo = rootView.findViewById(R.id.gallery_header_nav);
		// Returns quietly when the layout has no page-number view.
		if (pageInfo == null) {
			return;
		}

		Resources res = getActivity().getResources();
		// Positions are zero-based, so the shown number is shifted by one: with 5 images and
		// position 2 the format receives 3 and 5.
		pageInfo.setText(String.format(res.getString(R.string.gallery_header_images), selectedPos+1, pageCount));
	}
	
	@Override	
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    
	    Logger.debug(TAG, "RG.onPrepareOptionsMenu");
	    
	    // hide SEARCH ACTION
	    MenuItem mi = menu.findItem(R.id.search_recipes_list);
	    // Hides the search item and collapses its search view, then hides the create and profile
	    // items.
	    mi.setVisible(false);

        SearchView sv = (SearchView) MenuItemCompat.getActionView(mi);
        sv.setIconified(true);
        sv.setVisibility(View.GONE);

        // hide CREATE AND PROFILE SECTION
        MenuItem create = menu.findItem(R.id.action_create);
        create.setVisible(false);

        MenuItem person = menu.findItem(R.id.action_person);
        person.setVisible(false);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // nothing to add here
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared because updateHeader looks its view up through rootView.
		rootView = null;
	}
}
