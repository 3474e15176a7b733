package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.controller.AppController;
import app.controller.ImageDownloader;

import app.recipe.Picture;

import net.soltarel.vankitchen.R;

/**
 * Grid of Picture cells, each loading picture.path through the downloader from AppController.
 */
public class RecipeGridAdapter extends BaseAdapter {

	private final Context context;
	private Picture[] pictures;
	private ImageDownloader imageLoader = null;

	public RecipeGridAdapter(final Context context, final Picture[] pictures) {
		// minimize context
		this.context = context.getApplicationContext();
		this.pictures = pictures;
		imageLoader = AppController.getInstance().getCache();
	}

	@Override
	public int getCount() {
		// pictures must not be null, or this throws.
		return pictures.length;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int i) {
		return 0;
	}

	@Override
	public View getView(final int i, View view, final ViewGroup viewGroup) {
		View v = view;
		// Inflate and build a holder only for new cells; recycled views already carry a ViewHolder
		// tag.
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// attachToRoot is false because the AdapterView adds the cell itself.
			v = inflater.inflate(R.layout.gridview_image, viewGroup, false);

			// Construct the data model from the view
			final ViewHolder viewHolder = new ViewHolder();
			// findViewById runs once per inflated cell; later binds reuse the tagged holder.
			viewHolder.image = v.findViewById(R.id.iv_recipe_image);

			// Tag the view with this data model
			v.setTag(viewHolder);

		}

		// Get the data item for this position
		final Picture picture = pictures[i];

		// Extract the data from this model within any view lookups (it's okay, they are cached)
		final ViewHolder holder = (ViewHolder) v.getTag();

		// Cache et telecharger
		imageLoader.display(picture.path, holder.image);

		return v;
	}

	// ViewHolder pattern to improve performances
	static class ViewHolder {
		public ImageView image;
	}
}
