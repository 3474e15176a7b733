package net.soltarel.vankitchen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import app.controller.AppController;
import app.recipe.RecipeManager;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.RecipeServer;

/**
 * The host that Robolectric stands for: sets the device up as a phone has it (android id, mounted
 * storage, named networks), runs the recipe server stand-in, and starts the app from its launcher
 * intent as the system does.
 */
public final class AppHost {

    public static final String DEVICE_ID = "device-1";
    private static RecipeServer server;

    private AppHost() {}

    /** A new device: no app singletons left from an earlier start, and a new server at the app's address. */
    public static RecipeServer device(boolean online) {
        ReflectionHelpers.setStaticField(AppController.class, "instance", null);
        ReflectionHelpers.setStaticField(RecipeManager.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", online));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        if (server != null) server.stop();
        server = RecipeServer.start(0);
        System.setProperty("vankitchen.server", server.url());
        return server;
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Starts the launcher activity and follows it to the main screen once loading has finished. */
    public static MainActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo start = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<?> startClass = Class.forName(start.activityInfo.name);
        var splash = Robolectric.buildActivity(startClass.asSubclass(android.app.Activity.class), launcher).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitFor(() -> list(main).getAdapter() != null);
        return main;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.list_recipes);
    }

    /** The text of a view on the screen, or null when the screen doesn't show it. */
    public static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Each row of the recipe list as the user reads it: name, then the private marker if any. */
    public static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String status = ((TextView) row.findViewById(R.id.tv_recipe_status)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.tv_recipe_name)).getText() + (status.isEmpty() ? "" : " (" + status + ")"));
        }
        return rows;
    }

    /** A JPEG picture of that size, as a camera or another phone makes one. */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static SQLiteDatabase database(int flags) {
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("VanKitchen").getPath(), null, flags);
    }

    /** Changes the app's database file behind its back. */
    public static void sql(String... statements) {
        try (SQLiteDatabase db = database(SQLiteDatabase.OPEN_READWRITE)) {
            for (String statement : statements) db.execSQL(statement);
        }
    }

    /** A query on the app's database file: columns joined by '|', rows by ';'. */
    public static String query(String sql) {
        try (SQLiteDatabase db = database(SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(sql, null)) {
            StringJoiner rows = new StringJoiner(";");
            while (c.moveToNext()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 0; i < c.getColumnCount(); i++) row.add(String.valueOf(c.getString(i)));
                rows.add(row.toString());
            }
            return rows.toString();
        }
    }

    /** A form post to the server at the app's address, as a phone sends it; the answer. */
    public static String post(String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url(System.getProperty("vankitchen.server") + "/index.php").post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return response.body().string();
        }
    }

    /** Another phone shares a recipe with these 64x48 photos; its id on the server. */
    public static String share(String title, int type, String... photos) throws IOException {
        List<String> form = new ArrayList<>(List.of("cmd", "16", "uniqueid", "phone-2", "id", "100001", "title", title,
                "type", String.valueOf(type), "ingredients", "-", "process", "-", "images", String.valueOf(photos.length)));
        for (int i = 0; i < photos.length; i++) {
            form.addAll(List.of("imgname[" + i + "]", photos[i], "imgdata[" + i + "]", Base64.getEncoder().encodeToString(jpeg(64, 48))));
        }
        return JsonParser.parseString(post(form.toArray(new String[0]))).getAsJsonObject().get("remoteid").getAsString();
    }
}
