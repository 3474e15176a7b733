/*
 * Robolectric tests for ImageDownloader against a stub recipe server. The memory cache answers
 * before the fallback folder, and failed downloads leave a placeholder or an empty view and write
 * nothing. Disk copies are read for both remote and local paths without leaking file handles.
 * Prefetching fetches only images found neither in memory nor on disk, and reports progress along
 * the way.
 */
package app.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.soltarel.vankitchen.AppHost;
import net.soltarel.vankitchen.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.RecipeServer;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private RecipeServer server;
    private Activity activity;
    private ImageDownloader loader = new ImageDownloader();
    private File fallback;

    @Before
    public void setUp() {
        server = AppHost.device(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppController.getInstance().setVisibleActivity(activity, 0);
        // Local paths such as /.thumbs/... resolve under this folder.
        fallback = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pub/VanKitchen");
        loader.setFallbackDir(fallback.getPath());
    }

    @Test
    public void localThumbsComeFromMemoryBeforeTheFallbackDirUntilRemoved() throws Exception {
        String path = "/.thumbs/100001_0.jpg";
        File file = AppHost.write(new File(fallback, path), AppHost.jpeg(12, 9));
        ImageView view = new ImageView(activity), again = new ImageView(activity);
        // The first display reads the file and keeps the bitmap in memory.
        loader.displayCachedOrPlaceholder(path, view, R.drawable.dolce);
        assertEquals(12, shown(view).getWidth());

        file.delete(); // the memory copy is still shown
        loader.displayCachedOrPlaceholder(path, again, R.drawable.dolce);
        // Both views show the very same bitmap, so the second one came from memory.
        assertSame(shown(view), shown(again));

        loader.removeFromCache(path);
        loader.displayCachedOrPlaceholder(path, again, R.drawable.dolce);
        // With neither a memory copy nor a file, the placeholder resource is shown.
        assertEquals(R.drawable.dolce, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedDownloadShowsThePlaceholderOrClearsTheViewWithoutOne() {
        // The server has no files under these names, so both downloads fail.
        String missing = server.url() + "/images/album/thumb/120x90_missing-";
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        cache.mkdirs();
        loader.setCacheDir(cache.getPath());
        ImageView withPlaceholder = new ImageView(activity), without = new ImageView(activity);
        // The view starts with an image so that its clearing can be seen.
        without.setImageResource(R.drawable.primo);
        loader.displayWithPlaceholder(missing + "a.jpg", withPlaceholder, R.drawable.secondo);
        loader.display(missing + "b.jpg", without);
        // Waits until neither view still holds the in-progress drawable.
        AppHost.waitFor(() -> !(withPlaceholder.getDrawable() instanceof ImageDownloader.DownloadedDrawable)
                && !(without.getDrawable() instanceof ImageDownloader.DownloadedDrawable));
        assertEquals(R.drawable.secondo, shadowOf(withPlaceholder.getDrawable()).getCreatedFromResId());
        assertNull(shown(without));
        // A failed download is not kept in memory either.
        assertNull(loader.getBitmapFromCache(missing + "a.jpg"));
        assertEquals(0, cache.list().length); // nothing saved that would hide the image once it is served
    }

    @Test
    public void diskCopiesAreReadBackForEitherSchemeAndTheFileIsClosed() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        AppHost.write(new File(cache, "120x90_saved.jpg"), AppHost.jpeg(8, 6));
        AppHost.write(new File(fallback, ".thumbs/local.jpg"), AppHost.jpeg(8, 6));
        loader.setCacheDir(cache.getPath());
        // The https URL is found on disk by its last path segment, which matches the file written
        // above.
        String secure = "https://media.example/images/album/thumb/120x90_saved.jpg";
        File fds = new File("/proc/self/fd");
        // Counts open file descriptors first: 40 reads follow, so one handle left open per read
        // would push the count far past the allowed growth of under 10.
        int open = fds.list().length;
        for (int i = 0; i < 20; i++) {
            for (String url : new String[] {secure, "/.thumbs/local.jpg"}) {
                // Dropping the memory copy forces each pass to read from disk.
                loader.removeFromCache(url);
                assertNotNull(url, loader.getBitmapFromDisk(url));
            }
        }
        assertTrue(fds.list().length < open + 10);
    }

    @Test
    public void cachedOrPlaceholderNeverDownloadsAndPrefetchFetchesOnlyWhatIsMissing() throws Exception {
        String served = server.url() + "/images/album/thumb/120x90_served.jpg";
        AppHost.share("T", 2, "served.jpg");
        ImageView view = new ImageView(activity);
        loader.displayCachedOrPlaceholder(served, view, R.drawable.secondo);
        assertEquals(R.drawable.secondo, shadowOf(view.getDrawable()).getCreatedFromResId());
        long end = System.currentTimeMillis() + 300;
        // Gives any stray download 300 ms to happen before checking that nothing was cached.
        AppHost.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(loader.getBitmapFromCache(served));

        File inMemory = AppHost.write(new File(fallback, ".thumbs/inmemory.jpg"), AppHost.jpeg(8, 6));
        AppHost.write(new File(fallback, ".thumbs/ondisk.jpg"), AppHost.jpeg(8, 6));
        assertNotNull(loader.getBitmapFromDisk("/.thumbs/inmemory.jpg"));
        inMemory.delete(); // now only in memory
        Vector<String> urls = new Vector<>(List.of("/.thumbs/inmemory.jpg", served, "/.thumbs/ondisk.jpg"));
        // Adds 11 missing images, for 14 URLs in all.
        for (int i = 0; i < 11; i++) urls.add(server.url() + "/images/album/thumb/120x90_gone-" + i + ".jpg");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        loader.setProgressListener(progress::add);
        loader.prefetch(urls);
        AppHost.waitFor(() -> progress.contains(12));
        // The inmemory and ondisk images are skipped, which leaves served plus the 11 missing
        // ones: 12 fetches, reported at 5, at 10 and at the final 12.
        assertEquals(List.of(5, 10, 12), progress);
        loader.displayCachedOrPlaceholder(served, view, R.drawable.secondo);
        // The prefetched image now shows at 64 pixels wide, with no new fetch.
        assertEquals(64, shown(view).getWidth());
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
