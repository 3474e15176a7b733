package app.recipe.create;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import net.soltarel.vankitchen.R;

import app.controller.AppController;
import app.controller.ImageDownloader;
import app.controller.Logger;
import app.recipe.RecipeTypes;
import app.ui.RecipeListAdapter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A paged recipe list with debounced search and prefetching of each recipe's first image.
 */
public class RecipesListFragment extends PagedListFragment implements AdapterView.OnItemClickListener, ImageDownloader.ProgressListener {

    private RecipesListListener listener;
    private RecipeListAdapter adapter = null;
    private String query = "";
    /**
     * Lists start sorted by ULTIME until setSortType changes it.
     */
    private int sortType = RecipeTypes.Course.ULTIME.getValue();
    /**
     * URLs already handed to the prefetcher. The set is never cleared here, so a later reload or
     * search skips images prefetched earlier.
     */
    private Vector<String> seenImageUrls = new Vector<String>();
    private RecipeSearchThread searchThread = null;

    //creation
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Customize TITLE and ICON
        FragmentActivity host = getActivity();
        ActionBar actionBar = ((AppCompatActivity) host).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        searchThread = null;

        listView = getView().findViewById(R.id.list_recipes);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        //notify listener
        if (listener != null)
            listener.onListReady();
        // The listener is told the list is ready before the first load is requested.
        reloadRecipes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //load more recipes
    @Override
    public void loadItems(int skip, int take)
    {
        // Further pages keep the current query and sort. Only skip and take change.
        if(listener!=null)
            listener.requestRecipes(this.query,this.sortType,skip,take);
    }

    //show the loaded recipes in the list
    @Override
    public void onItemsUpdated()
    {
        //display no recipes message if appropriate and set the list adapter using the recipes
        TextView noRecipesView = rootView.findViewById(R.id.list_recipes_none);
        // The "no recipes" message is shown only when the loaded items are empty.
        int viewVis = (items.size()==0)? View.VISIBLE : View.GONE;
        noRecipesView.setVisibility(viewVis);

        // The adapter is created once and then fed new items. It is set on the list again each
        // time.
        if (adapter == null) {
            adapter = new RecipeListAdapter(getActivity(),items);
        }
        else {
            adapter.setRecipes(items);
            adapter.notifyDataSetChanged();
        }
        listView.setAdapter(adapter);

        // prefetch only NEW records
        Vector<String> prefetchurls = new Vector<String>();
        Hashtable<String, String> nextRecipe = null;
        Enumeration<Hashtable<String, String>> recipeEnum = items.elements();
        while (recipeEnum.hasMoreElements()) {
            nextRecipe = recipeEnum.nextElement();
            // Only recipes whose "imageNum" is present and not "0" are considered, and only their
            // "imageURL0" is prefetched.
            if(nextRecipe.get("imageNum")!=null && !nextRecipe.get("imageNum").equals("0"))
            {
                String thisImage = nextRecipe.get("imageURL0");
                // For items with first images A, B and A, only A and B are queued. A repeat of A
                // in a later page is skipped too.
                if (!seenImageUrls.contains(thisImage)) {
                    prefetchurls.add(thisImage);
                    seenImageUrls.add(thisImage);
                }
            }
        }

        ImageDownloader loader = AppController.getInstance().getCache();
        loader.prefetch(prefetchurls);
        // The progress listener is registered only after the adapter exists, which onProgress
        // relies on.
        loader.setProgressListener(this);
    }

    //attach activity as search listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            listener = (RecipesListListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnRecipesListFragmentListener");
        }
    }

    //remove search listener
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    //set the type of list to display
    public void setSortType(int type) {
        // Changing the sort drops any search text before reloading.
        this.query = "";
        this.sortType = type;
        reloadRecipes();
    }

    public void refresh() {
        reloadRecipes();
    }

    //allow parent to pass search query so that the current thread can check it
    public void searchRecipes(String query)
    {
       // The first call starts the debounce thread. Later calls replace the pending query and
       // restart the idle countdown, so only the last query typed is applied.
       if(searchThread == null)
       {
           searchThread = new RecipeSearchThread(this);
           searchThread.setPendingQuery(query);

           searchThread.start();
       }
        else
       {
           searchThread.setPendingQuery(query);
           searchThread.resetIdleCount();

       }
    }

    //fetch recipes to filter the list
    public void filterRecipes(String query) {
        this.query = query;
        reloadRecipes();
    }

    //load the recipes using the current search query
    private void reloadRecipes() {
        //reset list data in case of new search query
        resetState();

        // The empty message stays hidden while a reload is in progress.
        if(items != null && items.size() == 0)
        {
            //hide empty view
            TextView emptyView = rootView.findViewById(R.id.list_recipes_none);
            emptyView.setVisibility(View.GONE);
        }

        //show progress bar
        showProgress();

        //fetch recipes with new query on thread
        if(listener!=null)
            listener.requestRecipes(this.query,this.sortType,this.offset,this.pageSize);
    }

    //display error to user if retrieval was unsuccessful
    public void showLoadError()
    {
        hideProgress();

        String errMsg = getActivity().getResources().getString(R.string.err_on_getrecipelist);
        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
    }

    //selecting an recipe - try to load it
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //retrieve the recipe associated with the selected view
        Hashtable<String, String> recipe = items.elementAt(position);
        // position is used directly as an index into items, so the list must show items in the
        // same order.
        Logger.debug(TAG, "on CLICK ... PUBLIC: "+ recipe.get("publicable") + " - shared: " + recipe.get("shared"));

            //call the interface method to summon the recipe's details
                listener.onRecipeSelected(recipe.get("id"), recipe.get("name"), recipe.get("type"), recipe.get("shared"), recipe.get("publicable"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_recipes_list , container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search thread is stopped together with the view, since applying a query reloads into
        // this view.
        rootView = null;

        //stop the search thread
        if (searchThread != null)
            searchThread.stopSearching();
    }

    public void clearQuery() { this.query= ""; }

    /**
     * We can only be hosted in a specific organizational activity - the hosting activity must implement this interface.
     */
    public interface RecipesListListener
    {
        public void requestRecipes(String query, int sortType, int offset, int pageSize);
        public void onRecipeSelected(String id, String name, String type, String shared, String publicable);
        public void onListReady();
    }


    /**
     * Polls every 100 ms and applies the pending query once typing has paused.
     */
    private static class RecipeSearchThread  extends Thread
    {
        private RecipesListFragment owner = null;
        private volatile boolean running = true;
        private volatile int idleTicks = 0;
        private volatile String pendingQuery = null;

        public RecipeSearchThread(RecipesListFragment owner)
        {
            this.owner = owner;
        }

        public void stopSearching()
        {
            this.running = false;
        }

        public void resetIdleCount() { this.idleTicks = 0; }

        public synchronized void setPendingQuery(String pendingQuery)
        {
            this.pendingQuery = pendingQuery;
        }

        @Override
        public void run()
        {
            while(running)
            {
                //wait
                SystemClock.sleep(100); //100 millis

                if(pendingQuery!=null) //the pending query is not null, meaning that there was a request to perform a search
                {
                    idleTicks++; //idle for another 100 ms

                    // idleTicks must reach 11, so a query is applied about 1100 ms after the last
                    // call to resetIdleCount.
                    if(idleTicks > 10) //10 < == 1000ms --> no key pressing detect for 1 second
                    {
                        this.idleTicks = 0; //reset idle count
                        if (owner != null && pendingQuery != null)
                        {
                            // Applied and cleared under the lock, so a query typed meanwhile waits
                            // for the next ticks.
                            synchronized (this) {
                                //perform the search
                                owner.applyQuery(pendingQuery);
                                // Clearing the query stops the same text from being applied again on
                                // later ticks.
                                pendingQuery = null;
                            }
                        }
                    }
                }
            }
        }
    }

    private void applyQuery(final String query) {
        // The thread calls this off the UI thread, so the query change and reload are posted to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecipesListFragment.this.query = query;
                reloadRecipes();
            }
        });
    }
    private static final String TAG = RecipesListFragment.class.getSimpleName();

    @Override
    public void onProgress(int progress) {

        // Progress can arrive when the fragment has no activity. It is then logged and dropped.
        final Activity activity = getActivity();
        if (activity == null) {
            Logger.error(TAG, "activity null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is non-null here because this listener is registered only after
                // onItemsUpdated created it.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
