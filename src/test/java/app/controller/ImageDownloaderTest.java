package app.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        fallback = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pub/VanKitchen");
        loader.setFallbackDir(fallback.getPath());
    }

    @Test
    public void localThumbsComeFromMemoryBeforeTheFallbackDirUntilRemoved() throws Exception {
        String path = "/.thumbs/100001_0.jpg";
        File file = write(new File(fallback, path), 12, 9);
        ImageView view = new ImageView(activity), again = new ImageView(activity);
        loader.displayCachedOrPlaceholder(path, view, R.drawable.dolce);
        assertEquals(12, shown(view).getWidth());

        file.delete(); // the memory copy is still shown
        loader.displayCachedOrPlaceholder(path, again, R.drawable.dolce);
        assertSame(shown(view), shown(again));

        loader.removeFromCache(path);
        loader.displayCachedOrPlaceholder(path, again, R.drawable.dolce);
        assertEquals(R.drawable.dolce, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedDownloadShowsThePlaceholderOrClearsTheViewWithoutOne() {
        String missing = server.url() + "/images/album/thumb/120x90_missing-";
        ImageView withPlaceholder = new ImageView(activity), without = new ImageView(activity);
        without.setImageResource(R.drawable.primo);
        loader.displayWithPlaceholder(missing + "a.jpg", withPlaceholder, R.drawable.secondo);
        loader.display(missing + "b.jpg", without);
        AppHost.waitFor(() -> !(withPlaceholder.getDrawable() instanceof ImageDownloader.DownloadedDrawable)
                && !(without.getDrawable() instanceof ImageDownloader.DownloadedDrawable));
        assertEquals(R.drawable.secondo, shadowOf(withPlaceholder.getDrawable()).getCreatedFromResId());
        assertNull(shown(without));
        assertNull(loader.getBitmapFromCache(missing + "a.jpg"));
    }

    @Test
    public void cachedOrPlaceholderNeverDownloadsAndPrefetchFetchesOnlyWhatIsMissing() throws Exception {
        String served = server.url() + "/images/album/thumb/120x90_served.jpg";
        upload("served.jpg");
        ImageView view = new ImageView(activity);
        loader.displayCachedOrPlaceholder(served, view, R.drawable.secondo);
        assertEquals(R.drawable.secondo, shadowOf(view.getDrawable()).getCreatedFromResId());
        long end = System.currentTimeMillis() + 300;
        AppHost.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(loader.getBitmapFromCache(served));

        File inMemory = write(new File(fallback, ".thumbs/inmemory.jpg"), 8, 6);
        write(new File(fallback, ".thumbs/ondisk.jpg"), 8, 6);
        assertNotNull(loader.getBitmapFromDisk("/.thumbs/inmemory.jpg"));
        inMemory.delete(); // now only in memory
        Vector<String> urls = new Vector<>(List.of("/.thumbs/inmemory.jpg", served, "/.thumbs/ondisk.jpg"));
        for (int i = 0; i < 11; i++) urls.add(server.url() + "/images/album/thumb/120x90_gone-" + i + ".jpg");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        loader.setProgressListener(progress::add);
        loader.prefetch(urls);
        AppHost.waitFor(() -> progress.contains(12));
        assertEquals(List.of(5, 10, 12), progress);
        loader.displayCachedOrPlaceholder(served, view, R.drawable.secondo);
        assertEquals(30, shown(view).getWidth());
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File write(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg(w, h));
        return file;
    }

    /** Another phone shares a recipe with this 30x20 picture, which the server then serves. */
    private void upload(String name) throws Exception {
        String form = "cmd=16&uniqueid=phone-2&id=1&title=T&type=2&ingredients=i&process=p&images=1&imgname[0]=" + name
                + "&imgdata[0]=" + URLEncoder.encode(Base64.getMimeEncoder().encodeToString(jpeg(30, 20)), StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) URI.create(server.url() + "/index.php").toURL().openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
