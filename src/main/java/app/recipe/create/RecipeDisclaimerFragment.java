/*
 * Shows a disclaimer with cancel, share and exit buttons for one recipe, whose id comes from the
 * "recipeid" argument. Each button reports to the host through RecipeDisclaimerListener, and
 * pressing share also swaps the disclaimer and buttons for a loading form. The host moves the
 * screen on by calling showDisclaimerWithButtons to return to the choice, or showLoadedForm to
 * show the result. onCreate reads the arguments, onCreateView keeps the root view and
 * onActivityCreated wires the buttons, so the view helpers work only while that root view exists.
 */
package app.recipe.create;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.soltarel.vankitchen.R;

public class RecipeDisclaimerFragment extends Fragment {

	private static final String TAG = RecipeDisclaimerFragment.class.getSimpleName();
	/**
	 * Host activity, set in onAttach and cleared in onDetach.
	 */
	private RecipeDisclaimerListener listener;
	/**
	 * Stays 0 when the fragment is created without arguments.
	 */
	private long recipeId = 0L;
	private View rootView = null;

	public interface RecipeDisclaimerListener {
		/**
		 * Receives the stored recipe id when the user confirms sharing.
		 */
		public void onShare(long recipeId);
		public void onCancel();
        public void onExit();
	}

	public RecipeDisclaimerFragment () {
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    try {
	        // Fails fast when the host does not implement the listener, rethrowing with a message
	        // that names the required interface.
	        listener = (RecipeDisclaimerListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnRecipeDisclaimerFragmentListener");
	    }
	}
	
	@Override	
	public void onDetach() {
	    super.onDetach();
	    
	    listener = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Change the Action Bar NAME
    	FragmentActivity host = getActivity();
    	// Title comes from a string resource, not from the recipe.
    	host.setTitle(host.getResources().getString(R.string.title_fragment_disclaimer));

		Button cancelBtn = rootView.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});

		Button shareBtn = rootView.findViewById(R.id.btn_share);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShare(recipeId);
				// The host is told first, then the disclaimer and buttons are hidden and the
				// loading form is shown, so share cannot be pressed again while the host works.
				setDisclaimerVisible(false);
				setButtonWrapperVisible(false);
				setLoadingFormVisible(true);
			}
		});

        Button exitBtn = rootView.findViewById(R.id.btn_recipe_exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExit();
            }
        });


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		if (bundle!=null)
		{
			// getLong returns 0 when the key is absent, so recipeId stays 0 in that case too.
			this.recipeId = bundle.getLong("recipeid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_recipe_disclaimer,container,false);
		return rootView;
	}

	/**
	 * Left empty so this fragment adds no items of its own; setHasOptionsMenu is still needed so
	 * onPrepareOptionsMenu runs.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // nothing to add here
	}

	@Override	
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    
	    // hide SEARCH ACTION
	    MenuItem mi = menu.findItem(R.id.search_recipes_list);
	    // Hides the search, create and profile items while the disclaimer is shown.
	    mi.setVisible(false);

        // hide CREATE/PROFILE
        MenuItem create = menu.findItem(R.id.action_create);
        create.setVisible(false);

        MenuItem person = menu.findItem(R.id.action_person);
        person.setVisible(false);
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Cleared because every helper below looks its view up through rootView.
	    rootView = null;
	}

    private void setButtonWrapperVisible(final boolean show) {
        // Each helper looks its view up on every call and maps true to VISIBLE and false to GONE,
        // so hidden parts take no layout space.
        LinearLayout buttonWrapper = rootView.findViewById(R.id.buttonWrapper);
        buttonWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    private void setDisclaimerVisible(final boolean show) {
        ScrollView disclaimer = rootView.findViewById(R.id.disclaimer);
        disclaimer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setLoadedFormVisible(final boolean show) {
        LinearLayout loadedForm = rootView.findViewById(R.id.form_recipe_loaded);
        loadedForm.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setLoadingFormVisible(final boolean show) {
        RelativeLayout loadingForm = rootView.findViewById(R.id.form_recipe_loading);
        loadingForm.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns to the choice state: the loading form is hidden and the disclaimer and buttons are
     * shown again.
     */
    public void showDisclaimerWithButtons(int state) {
        setLoadingFormVisible(false);
        setDisclaimerVisible(true);
        setButtonWrapperVisible(true);
    }

    /**
     * The disclaimer keeps its current visibility here, which after a share press is GONE, so only
     * the loaded form remains.
     */
    public void showLoadedForm() {
        setLoadingFormVisible(false);
        setButtonWrapperVisible(false);
        setLoadedFormVisible(true);
    }
}
