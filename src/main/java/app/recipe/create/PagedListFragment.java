/*
 * Base for list screens that load rows page by page as the user scrolls. onScroll decides when to
 * ask for the next page, the subclass's loadItems fetches it, and the fetched rows come back
 * through setItems. resetState must run once the view exists, since it looks up the progress
 * indicator through getView(). The loading flag ties these steps together: it starts true, so no
 * page is requested until setItems delivers the first rows. It is set again each time a further
 * page is requested, and hasMore stops further requests once a short page arrives.
 */
package app.recipe.create;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.controller.Logger;
import net.soltarel.vankitchen.R;
import app.recipe.RecipeController;
import app.recipe.RecipeManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * List fragment that loads further pages of items as the user scrolls
 */
public abstract class PagedListFragment extends Fragment implements AbsListView.OnScrollListener {
    
    private static final String  TAG           = PagedListFragment.class.getSimpleName();
    
    protected RecipeController   pageSource    = null;
    protected int                offset;
    protected int                pageSize;
    protected int                prefetchThreshold;
    protected ListView           listView      = null;
    protected View               rootView      = null;
    protected Vector<Hashtable<String,String>> items = null;
    
    protected int                previousTotal;
    protected boolean            loading       = true;
    protected boolean            hasMore       = true;
    
    private RelativeLayout       progressWrapper   = null;
    
    /**
     * setItems treats an offset different from the stored one as a further page, so results should
     * come back with the pos used here.
     */
    public abstract void loadItems( int pos, int limit );
    /**
     * Called from setItems after items has changed and before the scroll position is restored.
     */
    public abstract void onItemsUpdated();
    
    protected void resetState() {
        pageSource = RecipeManager.getInstance();
        offset = 0;
        pageSize = 40;
        prefetchThreshold = 5;
        previousTotal = 0;
        loading = true;
        hasMore = true;
    
        if( progressWrapper==null ) {
            progressWrapper = getView().findViewById(R.id.progress_wrapper);
        }
    }
    
    public void setItems( Vector<Hashtable<String,String>> recipes, int offset, int recordsReturned ) {
        // A different offset means a further page, which is appended; the same offset (e.g. 0
        // right after resetState) replaces the list with the given vector.
        if( offset != this.offset ) {
            items.addAll(recipes);
            this.offset = offset;
        } else {
            items = recipes;
        }
    
        // if we returned less than the page size then we must be at the end
        hasMore = ( recordsReturned == pageSize );
        
        hideProgress();
        // The first visible row and its pixel top are saved before the refresh and restored after
        // it, so appending rows does not move what the user is looking at.
        int pos = listView.getFirstVisiblePosition();
        View firstVisibleView = listView.getChildAt(0);
        int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
        
        onItemsUpdated();
        listView.setSelectionFromTop(pos, top);
        loading = false;
    }
    
    protected void showProgress() {
        if( progressWrapper == null ) return;
    
        if( rootView == null ) return;
        TextView label = rootView.findViewById(R.id.tv_progress_text);
    
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressWrapper.getLayoutParams();
        
        if( items==null || items.size() == 0 ) {
            label.setVisibility(View.VISIBLE);
            // addRule with 0 removes a rule and -1 (RelativeLayout.TRUE) sets it. An empty list
            // shows the label with the spinner centred vertically; otherwise the label is hidden
            // and the spinner sits at the bottom over the rows.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        } else {
            label.setVisibility(View.GONE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        progressWrapper.setLayoutParams(params);
        progressWrapper.setVisibility(View.VISIBLE);
    }
    
    protected void hideProgress() {
        if( progressWrapper == null ) return;
        
        progressWrapper.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }
    
    @Override
    public void onScroll(AbsListView view, int first_visible, int visible, int total) {
        if ( !hasMore ) {
            return;
        }
        
        // previousTotal only records the largest total seen while a load is pending; it does not
        // gate the request below.
        if ( loading && ( total > previousTotal ) ) {
            Logger.debug(TAG, "onScroll (totalItemCount = "+total+") (previousTotal = "+previousTotal+")");
            previousTotal = total;
        }
        
        // Fires when at most prefetchThreshold rows remain below the visible window. With total
        // 40, visible 10 and first 25, 30 <= 30 holds, so the page at offset 40 is requested.
        if ( !loading && ( total - visible ) <= ( first_visible + prefetchThreshold ) ) {
            Logger.debug(TAG, "onScroll (first = "+first_visible+") (visible = "+visible+") (total = "+total+")");
            showProgress();
            
            // loading more items at offset caused by user scrolling
            loadItems( offset + pageSize, pageSize );
            // Set right after the request so later scroll callbacks do not request the same page
            // again before setItems clears it.
            loading = true;
        }
    }
    
}
