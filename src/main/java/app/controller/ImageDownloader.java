package app.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.recipe.RecipeDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows images in ImageViews, looking in a 10-entry memory LRU, then a soft-reference cache shared
 * by all instances, then the disk cache, then the network.
 */
public class ImageDownloader {

    private static final String TAG = "b";

    public enum DownloadMode {
        NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT
    }

    public interface ProgressListener {
        void onProgress(int count);
    }

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Download mode.
     */
    private DownloadMode mode = DownloadMode.CORRECT;

    private String cacheDir = "";
    private String fallbackDir = ""; // Directory searched with the URL as relative path when the image is not in the disk cache
    private ProgressListener listener = null;

    /**
     * First-level memory cache.
     */
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {

        // The map is access-ordered, so the eldest entry is the least recently used. The 11th
        // bitmap pushes that entry into softCache instead of dropping it, and the garbage
        // collector may reclaim it there under memory pressure.
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {

            // Move the eldest entry to the second-level cache
            if (size() > 10) {
                softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            }
            return false;
        }
    };

    /**
     * Second-level soft cache.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>(5);

    /**
     * The no-argument Handler binds to the creating thread's Looper, so an instance must be built
     * on a Looper thread such as the main thread. The clear timer then runs on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable clearCacheRunnable = new Runnable() {

        public void run() {
            clearCaches();
        }
    };

    private void resetClearTimer() {
        // Restart the timer that clears the caches.
        handler.removeCallbacks(clearCacheRunnable);
        // 1,000,000 ms is about 16.7 minutes. Each display call pushes the clear back, so the
        // caches are emptied only after that long without one.
        handler.postDelayed(clearCacheRunnable, 1000000L);
    }

    /**
     * URLs of images reported as not available.
     */
    private final HashMap<String, String> unavailableCache = new LinkedHashMap<String, String>(15, 0.75f, true) {

        // Access-ordered and capped at 30 URLs; the least recently touched URL is forgotten.
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {

            if (size() > 30) {
                return true;
            }
            return false;
        }
    };

    /**
     * Adds this Bitmap to the cache
     *
     * @param bitmap The newly downloaded bitmap
     */
    private void cacheInMemory(String url, Bitmap bitmap) {

        // Null results are never cached, so a failed load is tried again on the next request.
        if (bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(url, bitmap);
            }
        }
    }

    private void saveToDisk(String url, Bitmap bitmap) {

        // An empty cacheDir turns the disk cache off, and a failed load leaves nothing to save.
        if (cacheDir.equals("") || bitmap == null) {
            return;
        }

        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

        // Save in the disk cache
        File file = new File(cacheDir, fileName);
        // An existing file is kept and never overwritten.
        if (file.exists()) {
            return;
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Always JPEG at quality 100, whatever the file extension says. Errors are only
            // printed, and a failed write does not affect display.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the caller should start loading: either no task is bound to the view, or
     * the bound task is for another URL and is cancelled. Returns false while the same URL is
     * already loading.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {

        BitmapWorkerTask bitmapDownloaderTask = getTaskFromView(imageView);
        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // A task records its URL only when it starts running, so a queued task still has null
            // here and is cancelled.
            if (bitmapUrl == null || !bitmapUrl.equals(url)) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * @param url Image file remote reference
     * @return the downloaded bitmap
     */
    @Nullable
    private Bitmap downloadBitmap(String url) {

        // Build the request for the image URL
        final Request request = new Request.Builder().url(url).build();

        // Stays null unless a response is accepted and decodes; I/O and decode errors are only
        // logged.
        Bitmap bitmap = null;
        try {

            // Execute the request synchronously.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {

                // Always close the body
                try (ResponseBody body = response.body()) {

                    // Decode the bitmap from the response stream
                    bitmap = BitmapFactory.decodeStream(body.byteStream());

                } catch (Exception e) {
                    Logger.error("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            response.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Reports progress every 5 URLs, counted as each one starts, plus a final report. 12 URLs give
     * 5, 10, 12; 10 give 5, 10; an empty vector gives no report. Runs on the prefetch worker
     * thread.
     */
    private void downloadAll(Vector<String> imgUrls) {

        int nDownloaded = 0;

        // Loop through the list
        final Enumeration<String> enumeration = imgUrls.elements();
        while (enumeration.hasMoreElements()) {

            nDownloaded++;
            if (nDownloaded % 5 == 0) {
                Logger.debug(TAG, "Notifico progressivo " + nDownloaded);
                if (listener != null) {
                    listener.onProgress(nDownloaded);
                }
            }

            final String url = enumeration.nextElement();

            Bitmap bitmap = downloadBitmap(url);
            if (bitmap != null) {
                cacheInMemory(url, bitmap);
                saveToDisk(url, bitmap);
            }
        }

        if (listener != null) {

            // Complete progress notification
            // (if the latter was not sent in the last cycle).
            if (nDownloaded % 5 > 0) {

                Logger.debug(TAG, "Notifico progressivo fine " + nDownloaded);
                listener.onProgress(nDownloaded);
            }
        }
    }

    private void download(String loadUrl, @Nullable ImageView imageView, int placeholderResource) {

        if (loadUrl == null) {
            System.err.println("ImageDownloader.download  url == null");
            return;
        }

        // Check if the same title has already been dealt with and in case stop the current one.
        if (cancelPotentialDownload(loadUrl, imageView)) {

            switch (mode) {

                case NO_ASYNC_TASK: {

                    // Loads on the calling thread; the result goes to memory but not to disk.
                    Bitmap bitmap = loadBitmap(loadUrl);

                    cacheInMemory(loadUrl, bitmap);
                    if (imageView != null) {
                        showBitmap(imageView, bitmap);
                    }
                    break;
                }

                case NO_DOWNLOADED_DRAWABLE: {

                    // Reserves a 156 px minimum height while loading. This task is never bound to
                    // the view, so later requests cannot cancel it and its result is always shown.
                    setPlaceholderHeight(imageView, 156);

                    BitmapWorkerTask task = new BitmapWorkerTask(imageView, placeholderResource);
                    // execute() uses AsyncTask's default serial executor, so these loads run one
                    // at a time.
                    task.execute(loadUrl);
                    break;
                }

                case CORRECT: {

                    // Run the task on the thread pool
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, placeholderResource);

                    // Bind the task to the view through the placeholder drawable.
                    if (imageView != null) {
                        final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                        // Set through runOnUiThread: at once on the UI thread, otherwise queued,
                        // possibly after the task has started.
                        setPlaceholderDrawable(imageView, downloadedDrawable);
                    }
                    // The pool lets several images load in parallel.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadUrl);
                    break;
                }
            }
        }
    }

    /**
     * Black placeholder that links a view to its loading task. The task is held weakly; once it is
     * collected, getTask returns null and the view counts as having no task.
     */
    static class DownloadedDrawable extends ColorDrawable {

        private final WeakReference<BitmapWorkerTask> taskRef;

        public DownloadedDrawable(BitmapWorkerTask task) {
            super(Color.BLACK);
            taskRef = new WeakReference<>(task);
        }

        public BitmapWorkerTask getTask() {
            return taskRef.get();
        }
    }

    @Nullable
    private static BitmapWorkerTask getTaskFromView(ImageView view) {

        // A null view or any other drawable means no task.
        if (view != null) {
            final Drawable drawable = view.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                final DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * As in the other view setters, a null view or no current activity drops the update silently;
     * otherwise it runs on the UI thread.
     */
    private void setPlaceholderResource(@Nullable ImageView imageView, int resourceId) {

        if (imageView == null) {
            return;
        }
        Activity activity = AppController.getVisibleActivity();
        if (activity == null) {
            return;
        }

        // Views must be updated on the UI thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                imageView.setImageResource(resourceId);
            }
        });
    }

    private void setPlaceholderHeight(@Nullable ImageView imageView, int height) {

        if (imageView == null) {
            return;
        }
        Activity activity = AppController.getVisibleActivity();
        if (activity == null) {
            return;
        }

        // Views must be updated on the UI thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                imageView.setMinimumHeight(height);
            }
        });
    }

    private void setPlaceholderDrawable(@Nullable ImageView imageView, final DownloadedDrawable downloadedDrawable) {

        if (imageView == null) {
            return;
        }
        Activity activity = AppController.getVisibleActivity();
        if (activity == null) {
            return;
        }

        // Views must be updated on the UI thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                imageView.setImageDrawable(downloadedDrawable);
            }
        });
    }

    private void showBitmap(@Nullable ImageView imageView, Bitmap bitmap) {

        if (imageView == null) {
            return;
        }
        Activity activity = AppController.getVisibleActivity();
        if (activity == null) {
            return;
        }

        // Views must be updated on the UI thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * @param url Image file remote reference
     * @return Bitmap corresponding to the given URL or NULL if not accessible
     */
    @Nullable
    Bitmap loadBitmap(String url) {

        // A URL on the unavailable list returns null without a network request. Remove and put
        // keep it among the newest 30.
        if (unavailableCache.get(url) != null) {
            // This image has been reported as
            // NOT available.
            unavailableCache.remove(url);
            unavailableCache.put(url, url);
            Logger.debug(TAG, "ImageDownloader url in unavailable cache:" + url);
            return null;
        } else {
            return downloadBitmap(url);
        }
    }

    /**
     * The task that download, and keep in cache, a vector of images.
     */
    class PrefetchTask extends AsyncTask<Void, Void, Void> {

        private Vector<String> urls = null;

        public PrefetchTask(Vector<String> urls) {
            // Save the exact parameters
            this.urls = urls;
        }

        @Override
        protected Void doInBackground(Void... params) {

            downloadAll(this.urls);
            return null;
        }
    }

    /**
     * The task that downloads, and keeps in cache, an image.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private String url;
        private final WeakReference<ImageView> imageViewRef;
        private int placeholderRes;

        public BitmapWorkerTask(ImageView imageView, int placeholderResource) {
            imageViewRef = new WeakReference<>(imageView);
            placeholderRes = placeholderResource;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Set on the worker thread when the task starts, while cancelPotentialDownload reads
            // it from the caller's thread.
            url = params[0];
            return loadBitmap(url);
        }

        @Override
        protected void onPostExecute(@Nullable Bitmap bitmap) {

            if (isCancelled()) {
                bitmap = null;
            }

            cacheInMemory(url, bitmap);
            saveToDisk(url, bitmap);

            if (imageViewRef != null) {

                // The view may already be collected and null; nothing is then shown.
                final ImageView imageView = imageViewRef.get();
                final BitmapWorkerTask bitmapDownloaderTask = getTaskFromView(imageView);

                // Change bitmap only if this task is still bound to the view
                if (this == bitmapDownloaderTask || mode != DownloadMode.CORRECT) {
                    // With placeholder 0, a null result goes to showBitmap and clears the image.
                    if (bitmap == null && placeholderRes != 0) {
                        // Set intermediate placeholder
                        setPlaceholderResource(imageView, placeholderRes);

                    } else {

                        // Set the (final) image.
                        showBitmap(imageView, bitmap);
                    }
                }
            }
        }
    }

    private void deleteFromDisk(String url) {

        if (cacheDir.equals("")) {
            return;
        }

        // Uses the same file naming as saveToDisk, so it removes exactly what that method wrote.
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

        // Delete from the disk cache
        File file = new File(cacheDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 120x90 variants are removed from memory, the unavailable list and disk; 640x480 variants are
     * removed from disk only.
     */
    public void removeCachedSizes(List<String> photoNames) {

        for (String name : RecipeDatabase.buildPhotoUrls(photoNames, "120x90", true)) {
            String url = AppController.thumbnailUrl(name, true);
            removeFromCache(url);
            deleteFromDisk(url);
        }
        for (String url : RecipeDatabase.buildPhotoUrls(photoNames, "640x480", true)) {
            deleteFromDisk(url);
        }
    }

    public void setCacheDir(String cacheDir) {
        Logger.info(TAG, cacheDir);
        this.cacheDir = cacheDir;
    }

    public void setFallbackDir(String fallbackDir) {
        this.fallbackDir = fallbackDir;
    }

    /**
     * Set an object to receive notifications on the
     * progress of image loading.
     *
     * @param listener The listener set
     */
    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Clear caches.
     */
    public void clearCaches() {

        synchronized (memoryCache) {
            memoryCache.clear();
        }
        softCache.clear();

        unavailableCache.clear();
    }

    /**
     * This method is the one to use
     * to display the images: shows the image
     * from the caches if present, otherwise
     * downloads it.
     *
     * @param loadUrl   File URL address
     * @param imageView Image view to fill
     */
    public void display(String loadUrl, ImageView imageView) {
        // With placeholder 0, a failed load clears the view instead of showing a resource.
        displayWithCallback(loadUrl, imageView, 0, null);
    }

    public void displayWithPlaceholder(String loadUrl, ImageView imageView, int placeholderResource) {

        // Reset before the null check, so even rejected calls postpone the cache clear.
        resetClearTimer();

        if (loadUrl == null) {
            Logger.warn(TAG, "ImageDownloader.download  url == null");
            return;
        }

        // Memory first, then disk, then network; a disk hit is also put into memory.
        Bitmap bitmap = getBitmapFromCache(loadUrl);
        if (bitmap == null) {

            bitmap = getBitmapFromDisk(loadUrl);
            if (bitmap == null) {
                download(loadUrl, imageView, placeholderResource);
                return;
            }

        } else {
            // If it is also loaded in memory, cancel it
            // the loading task in progress.
            cancelPotentialDownload(loadUrl, imageView);
        }
        showBitmap(imageView, bitmap);
    }

    public void displayWithCallback(String loadUrl, ImageView imageView, int placeholderResource, Callback callback) {
        displayWithPlaceholder(loadUrl, imageView, placeholderResource);
    }

    /**
     * Download in background the vector passed as a parameter.
     *
     * @param imgUrls URLs of the images to download
     */
    synchronized public void prefetch(Vector<String> imgUrls) {

        // Upload images only when missing.
        Vector<String> notReadyImages = new Vector<>();
        // Cache checks, including disk decoding, run on the calling thread, and disk hits are
        // loaded into memory as a side effect. Only misses go to the background task, which starts
        // even when none are missing.
        final Enumeration<String> enumeration = imgUrls.elements();
        while (enumeration.hasMoreElements()) {

            String imgUrl = enumeration.nextElement();
            Logger.debug(TAG, "IMG URL: " + imgUrl);

            if (getBitmapFromCache(imgUrl) != null) {
                // In memory cache.

            } else if (getBitmapFromDisk(imgUrl) != null) {
                // On disk cache.

            } else {
                notReadyImages.add(imgUrl);
            }
        }

        Logger.debug(TAG, "IMG da scaricare: " + notReadyImages.size());

        // Download only those missing.
        final PrefetchTask task = new PrefetchTask(notReadyImages);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get the image from the cache (if present).
     *
     * @param url Original URL
     * @return NULL if not present in cache
     */
    @Nullable
    public Bitmap getBitmapFromCache(String url) {

        if (url == null) {
            Logger.debug(TAG, "getBitmapFromCache url null");
            return null;
        }

        // Try the first-level cache first
        synchronized (memoryCache) {
            // Checking the presence of the element
            // in the cache.
            final Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                // Move the entry to the most recent position
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }

        // ...if not present (or if null) check it in the second-level cache
        if (softCache == null) {
            Logger.debug(TAG, "getBitmapFromCache sSoftBitmapCache null");
        }
        final SoftReference<Bitmap> softBitmap = softCache.get(url);
        if (softBitmap != null) {
            // Get the Bitmap again from the soft SoftReference
            final Bitmap bitmap = softBitmap.get();
            if (bitmap != null) {
                return bitmap;
            } else {
                // This element has become null, it must be eliminated
                // from the map
                softCache.remove(url);
            }
        }
        return null;
    }

    /**
     * Gets the image from disk if present.
     *
     * @param loadUrl URL used to download
     * @return The memory loaded bitmap or Null if it does not exist
     */
    @Nullable
    public Bitmap getBitmapFromDisk(String loadUrl) {

        if (loadUrl == null || loadUrl.equals("")) {
            return null;
        }

        if (!cacheDir.equals("") && (loadUrl.startsWith("http://") || loadUrl.startsWith("https://"))) {

            String fileName = loadUrl.substring(loadUrl.lastIndexOf('/') + 1, loadUrl.length());

            File file = new File(cacheDir, fileName);
            if (file.exists()) {

                Bitmap bitmap;
                try (FileInputStream in = new FileInputStream(file)) {
                    // decodeStream returns null for undecodable data; that null is returned and
                    // not cached.
                    bitmap = BitmapFactory.decodeStream(in);
                    cacheInMemory(loadUrl, bitmap);
                    return bitmap;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!fallbackDir.equals("")) {
            File file = new File(fallbackDir, loadUrl);
            if (file.exists()) {

                Bitmap bitmap;
                try (FileInputStream in = new FileInputStream(file)) {
                    bitmap = BitmapFactory.decodeStream(in);
                    cacheInMemory(loadUrl, bitmap);
                    return bitmap;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public void removeFromCache(String url) {
        // Clears memory and unavailable entries only; the soft cache and the disk file are left as
        // they are.
        synchronized (memoryCache) {
            memoryCache.remove(url);
        }
        unavailableCache.remove(url);
    }

    /**
     * Display a bitmap if present in cache or
     * on disk, otherwise shows the placeholder.
     */
    public void displayCachedOrPlaceholder(String url, ImageView imageView, int placeholderResource) {

        // Never downloads and does not reset the clear timer.
        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap == null) {
            bitmap = getBitmapFromDisk(url);
        }
        if (bitmap == null) {
            setPlaceholderResource(imageView, placeholderResource);

        } else {
            showBitmap(imageView, bitmap);
        }
    }

    public interface Callback {

    }
}
