/*
 * ViewPager adapter that shows one ImageView per URL. Each image is loaded through the
 * ImageDownloader taken from AppController when the adapter is constructed. instantiateItem
 * creates the view, adds it to the pager and returns it as the page key. isViewFromObject matches
 * pages by that identity, and destroyItem removes the same view. Returning POSITION_NONE makes
 * every page be rebuilt whenever the data set changes.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.controller.AppController;
import app.controller.ImageDownloader;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context = null;
    private ArrayList<String> imageUrls = null;
    private ImageDownloader imageLoader = null;

    public ImagePagerAdapter(Context context, ArrayList<String> imageUrls) {
        // minimize context
        this.context = context.getApplicationContext();
        // The list is kept by reference, and getCount reads its size on each call. After changing
        // the list, call notifyDataSetChanged.
        this.imageUrls = imageUrls;
        imageLoader = AppController.getInstance().getCache();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem always returns an ImageView.
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Views when notifyDataSetChanged is called
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View view, int position) {
        ViewGroup.LayoutParams params = new ViewPager.LayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewPager) view).addView(imageView);
        imageLoader.displayWithPlaceholder(imageUrls.get(position), imageView, 0);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
