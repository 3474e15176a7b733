/*
 * Serves the app's recipe and picture data from a local SQLite database and answers numbered
 * requests off the calling thread. handleRequest takes the request number from the "URL" entry and
 * hands the remaining parameters to a RequestTask on the thread pool. dispatchRequest then routes
 * them to a query or update method, which returns an encoded string, or null after an SQLite
 * error. That outcome reaches the DbListener as onDbCompleted or onDbError, while storeRecipes
 * reports through onDbListLoaded. Text columns are written with single quotes doubled and read
 * back through unescapeText, and createDatabaseIfMissing copies a bundled database from assets
 * when none can be opened.
 */
package app.recipe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import app.controller.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import encoding.ResponseEncoder;

public class RecipeDatabase extends SQLiteOpenHelper {

    /**
     * The same name is used for the database file the helper opens and for the asset that
     * copyDatabaseFromAssets copies over it.
     */
    private static String DB_NAME = "VanKitchen";
    /**
     * Static, so every constructor call overwrites it; checkDatabaseExists and
     * copyDatabaseFromAssets both read it as the absolute file path.
     */
    private static String dbPath;
    /**
     * Holds the schema version last read from the file by checkDatabaseExists.
     */
    private int version;
    private Context context;

    /**
     * Every request result is delivered here, and dispatchRequest, respond and storeRecipes call
     * it without a null check, so it must be set through the constructor.
     */
    private DbListener listener = null;

    // variabili random
    private int recipeType = RecipeTypes.Course.ULTIME.getValue();
    /**
     * Pool of recipe ids for recipeType not yet handed out by getRandomRecipe; null means the pool
     * must be reloaded from the table, while an empty pool stays empty until the type changes.
     */
    private Vector<Integer> recipeIds = null;

    /**
     * Runs one request on a background thread and returns nothing to AsyncTask itself, so the
     * listener callbacks made inside dispatchRequest also run on that background thread.
     */
    private class RequestTask extends AsyncTask<Void, Void, Void> {

        private int requestType;
        private Hashtable<String, String> requestParams;

        public RequestTask(int requestType, Hashtable<String, String> requestParams) {
            this.requestType = requestType;
            this.requestParams = requestParams;
        }

        @Override
        protected Void doInBackground(Void... params) {
            dispatchRequest(requestType, requestParams);
            return null;
        }
    }

    public RecipeDatabase(Context context, DbListener listener) {
        // The helper is opened at version 2, so a file whose stored version is 1 goes through
        // onUpgrade with oldVersion 1 the first time it is opened.
        super(context, DB_NAME, null, 2);
        this.context = context;
        this.listener = listener;
        dbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
    }

    /**
     * Returns visible photo names for one album, with the main photo first and the rest by Pos;
     * numPics 0 means no limit, so numPics 1 yields at most the main or first-positioned photo.
     */
    private List<String> queryPhotoNames(String recipeID, int numPics) {
        String sql = "SELECT Photo FROM galleries WHERE IDAlbum=? AND ShowPhoto=1 ORDER BY Main DESC, Pos ";
        if (numPics != 0) {
            sql += " LIMIT " + numPics;
        }
        List<String> photoNames = new ArrayList<String>();
        // a null id never matches an album
        if (recipeID == null) {
            return photoNames;
        }

        // On an SQLiteException the error is logged and the names gathered so far are returned, so
        // callers get an empty or partial list rather than null.
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[] { recipeID });
            if (cursor.moveToFirst()) {
                do {
                    photoNames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
        }

        return photoNames;
    }

    /**
     * Builds addresses for up to numPictures photos of a recipe; searchRecipes uses it to fetch a
     * single thumbnail per row.
     */
    private List<String> queryPhotoUrls(String recipeId, int numPictures, String size, boolean shared) {
        List<String> photoNames = queryPhotoNames(recipeId, numPictures);
        return buildPhotoUrls(photoNames, size, shared);
    }

    /**
     * shared carries a recipe's Shared flag. When it is true, every size except "120x90" turns
     * the name into an absolute remote address ending in thumb/<size>_<name>, and "120x90" keeps
     * the bare name. When it is false, only "120x90" gets the "/.thumbs/" prefix. For example,
     * "a.jpg" at "640x480" ends in thumb/640x480_a.jpg when shared is true. size must not be null
     * when the list has names.
     */
    public static List<String> buildPhotoUrls(List<String> photoNames, String size,
            boolean shared) {
        List<String> photoUrls = new ArrayList<String>();
        for (String name : photoNames) {
            if (shared) {
                if (!size.equals("120x90")) {
                    // The server base comes from the vankitchen.server system property, with a
                    // built-in default used when the property is unset.
                    name = System.getProperty("vankitchen.server", "https://recipes.example") + "/images/album/thumb/" + size + '_' + name;
                }
            } else {
                if (size.equals("120x90")) {
                    name = "/.thumbs/" + name;
                }
            }
            photoUrls.add(name);
        }

        return photoUrls;
    }

    /*********************************************************************************************/
    // REQUESTS

    private String syncRecipeIn(long rID, long remoteID) {
        // Stores remoteID in the RemoteID column of the local row and answers with a Recipe
        // holding only id, remoteId and images; an id with no row changes nothing but still
        // produces an answer.
        Logger.debug("DBRequest", "DB.privateRecipeSyncIn (rID = " + rID + ") (remoteID = " + remoteID + ")");

        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("RemoteID", remoteID);
            db.update("recipes", cv, "_id=?",
                    new String[] { String.valueOf(rID) });

            Recipe recipe = new Recipe();
            recipe.id = String.valueOf(rID);
            recipe.remoteId = remoteID;
            // shared is false and the size is not "120x90", so each image entry is the bare stored
            // photo name with no prefix.
            List<String> images = buildPhotoUrls(queryPhotoNames(recipe.id, 0), "640x480", false);
            recipe.images = images.toArray(new String[images.size()]);

            return new ResponseEncoder().encode(recipe);
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
    }

    /**
     * Maps the null-on-error convention of the request methods onto the two listener callbacks;
     * the write-style request types go through here.
     */
    private void respond(int requestType, String response) {
        if (response == null) {
            listener.onDbError(requestType);
        } else {
            listener.onDbCompleted(requestType, response);
        }
    }

    /**
     * Doubles each single quote, so "it's" becomes "it''s"; since the values then go through
     * ContentValues, the doubled quotes are what is stored, and unescapeText reverses them on
     * read.
     */
    private static String escapeQuotes(String text) {
        return text.replace("'", "''");
    }

    private String getMostRecentDate() {
        // Returns the DateMod of the most recently modified visible, shared recipe, "" when no
        // such row exists and null after an SQLite error; dispatchRequest reports "" as a
        // completed request.
        Logger.info("DBRequest", "DB.vkGetTheMostRecent");

        String sql = "SELECT _id, DateMod FROM recipes WHERE ShowRecipe=1 AND Shared=1 ORDER BY DateMod DESC LIMIT 1";
        Logger.debug("DBRequest", "DB.vkGetTheMostRecent " + sql);

        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                String date = cursor.getString(1);
                cursor.close();
                return date;
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }

        return "";
    }

    /**
     * Adds a visible photo to a recipe's album, first creating the recipe row when it is absent,
     * and answers with an encoded 0 or null on error.
     */
    private String addPicture(long rID, String name, String date, String path) {
        Logger.info("DBRequest", "DB.vkPictureAdd (recipeID = " + rID + ") (name = " + name + ") (date = " + date + ") (path = " + path + ")");

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            String query = "SELECT _id FROM recipes WHERE _id=" + rID;
            Logger.debug("DBRequest", query);
            Cursor cursor = db.rawQuery(query, null);
            // With step 0, updateRecipe finds no row to update and inserts one with this id,
            // Shared 0, ShowRecipe 1 and the current DateMod, so the new photo always has a parent
            // recipe row.
            if (!cursor.moveToFirst()) {
                boolean shared = false;
                updateRecipe(rID, 0, "", 0, shared, "", "");
            }
            cursor.close();

            cv = new ContentValues();
            cv.put("IDAlbum", rID);
            // Name and path are stored quote-doubled; getPictures and deletePicture pass them back
            // through unescapeText.
            cv.put("Photo", escapeQuotes(name));
            cv.put("Path", escapeQuotes(path));
            cv.put("ShowPhoto", "1");
            cv.put("DateIns", date);
            cv.put("DateMod", date);
            db.insert("galleries", null, cv);

            return new ResponseEncoder().encode(0);
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
    }

    /**
     * Deletes one gallery row and answers with the removed photo's album id, its main flag and its
     * name, so the caller knows which file went and whether it was the profile picture; an unknown
     * id deletes nothing and answers with an encoded 0.
     */
    private String deletePicture(long photoID) {
        Logger.info("DBRequest", "DB.vkPictureDelete (picID = " + photoID + ")");

        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT IDAlbum, Main, Photo FROM galleries WHERE _id=" + photoID;
        Logger.debug("DBRequest", query);

        try {
            Cursor cursor = db.rawQuery(query, null);
            // The row is read before the delete because after the DELETE its album, flag and name
            // could no longer be reported.
            if (cursor.moveToFirst()) {
                Picture op = new Picture();
                op.recipeId = cursor.getLong(0);
                op.isProfile = false;
                if (cursor.getInt(1) == 1) {
                    op.isProfile = true;
                }
                // path here carries the Photo column, the stored file name, not the Path column.
                op.path = unescapeText(cursor.getString(2));
                cursor.close();

                query = "DELETE FROM galleries WHERE _id=" + photoID;
                Logger.debug("DBRequest", query);
                db.execSQL(query);

                return new ResponseEncoder().encode(op);
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }

        return new ResponseEncoder().encode(0);
    }

    /**
     * Makes one photo the album's main picture and answers with its album id and name; an unknown
     * id changes nothing and answers with an encoded 0.
     */
    private String setProfilePicture(long photoID) {
        Logger.info("DBRequest", "DB.vkPictureProfile (picID = " + photoID + ")");

        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT IDAlbum, Photo FROM galleries WHERE _id=" + photoID;
        Logger.debug("DBRequest", query);

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                Picture op = new Picture();
                op.recipeId = cursor.getLong(0);
                op.path = unescapeText(cursor.getString(1));
                cursor.close();

                ContentValues cv = new ContentValues();
                cv.put("Main", "0");
                // Clearing Main on the whole album must come before setting the chosen row, since
                // the reverse order would reset the new main photo to 0 as well; afterwards
                // queryPhotoNames lists this photo first.
                db.update("galleries", cv, "IDAlbum=?",
                        new String[] { String.valueOf(op.recipeId) });

                // Reusing cv replaces the "0" put above, so only Main is written to the chosen
                // row.
                cv.put("Main", "1");
                db.update("galleries", cv, "_id=?",
                        new String[] { String.valueOf(photoID) });

                return new ResponseEncoder().encode(op);
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }

        return new ResponseEncoder().encode(0);
    }

    /**
     * Lists every visible photo of a recipe, newest DateMod first; with thumb true a Photo value
     * "a.jpg" gives path "/.thumbs/a.jpg", while name holds the unescaped Path column.
     */
    private String getPictures(long recipeID, boolean thumb) {
        Logger.info("DBRequest", "DB.vkPicturesGetList (recipeID = " + recipeID + ")");

        List<Picture> pictures = new ArrayList<Picture>();

        String sql = "SELECT _id, Photo, Path, Main, DateMod FROM galleries  WHERE IDAlbum=" + recipeID
                + " AND ShowPhoto=1  ORDER BY DateMod DESC ";
        Logger.debug("DBRequest", sql);

        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    Picture picture = new Picture();
                    picture.recipeId = recipeID;
                    picture.id = cursor.getInt(0);
                    picture.path = "";
                    if (thumb) {
                        picture.path += "/.thumbs/";
                    }
                    picture.path += unescapeText(cursor.getString(1));
                    picture.name = unescapeText(cursor.getString(2));
                    picture.isProfile = false;
                    if (cursor.getInt(3) == 1) {
                        picture.isProfile = true;
                    }
                    picture.date = cursor.getString(4);

                    pictures.add(picture);
                } while (cursor.moveToNext());
            }
            cursor.close();

            PictureListResponse response = new PictureListResponse();
            response.pictures = pictures.toArray(new Picture[pictures.size()]);

            return new ResponseEncoder().encode(response);
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
    }

    /**
     * Removes the recipe row by id and answers with an encoded 0; gallery rows with this IDAlbum
     * are not touched by this method.
     */
    private String discardRecipe(long recipeID) {
        Logger.info("DBRequest", "DB.vkRecipeDiscard (id = " + recipeID + ")");

        SQLiteDatabase db = getWritableDatabase();
        try {
            String query = "DELETE FROM recipes WHERE _id=" + recipeID;
            db.execSQL(query);
            return new ResponseEncoder().encode(0);
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
    }

    /**
     * step selects the columns to write: 0 writes only Shared=0, 1 writes Type, Title and Shared,
     * 2 writes Ingredients, 3 writes Process. Any other step writes only DateMod.
     */
    private String updateRecipe(long rID, int step, String title, int type, boolean shared, String ingredients, String process) {
        // When the update matches no row, a new row is inserted with this _id, ShowRecipe 1 and
        // DateIns, and its RemoteID is set to the row id returned by the insert; an existing row
        // answers with remoteId equal to rID rather than its stored RemoteID.
        Logger.info("DBRequest", "DB.vkRecipeUpdate (id = " + rID + ") (step = " + step + ") (title = " + title + ") (type = " + type +
                ") (shared = " + shared + ") (ingredients = " + ingredients + ") (process = " + process + ")");

        SQLiteDatabase db = getWritableDatabase();
        try {
            Recipe recipe = new Recipe();
            recipe.step = step;
            recipe.type = type;
            recipe.title = title;
            recipe.shared = shared;
            recipe.ingredients = ingredients;
            recipe.process = process;

            ContentValues cv = new ContentValues();
            switch (recipe.step) {
                case 0:
                    // Step 0 also forces shared false in the answer, whatever value the caller
                    // passed.
                    recipe.shared = false;
                    cv.put("Shared", "0");
                    break;
                case 1:
                    cv.put("Type", recipe.type);
                    cv.put("Title", escapeQuotes(recipe.title));
                    cv.put("Shared", (recipe.shared ? "1" : "0"));
                    break;
                case 2:
                    cv.put("Ingredients", escapeQuotes(recipe.ingredients));
                    break;
                case 3:
                    cv.put("Process", escapeQuotes(recipe.process));
                    break;
            }
            // DateMod is written for every step, including unknown ones, and the zero-padded
            // year-first format sorts as text in time order, which getMostRecentDate's ORDER BY
            // DateMod DESC depends on.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = new Date();
            cv.put("DateMod", dateFormat.format(d));

            long recipe_ID = rID;
            int changes = db.update("recipes", cv, "_id=?",
                    new String[] {String.valueOf(rID)});
            if (changes == 0)
            {
                Logger.debug("DBRequest", "insert recipe: " + recipe_ID);
                cv.put("_id", rID);
                cv.put("ShowRecipe", "1");
                cv.put("DateIns", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                // insert returns -1 when the row cannot be written, in which case id, remoteId and
                // the RemoteID update all carry -1.
                recipe_ID = db.insert("recipes", null, cv);
                Logger.debug("DBRequest", "recipe ID: " + recipe_ID);
                recipe.remoteId = recipe_ID;
                recipe.id = String.valueOf(recipe_ID);
                cv.clear();
                cv.put("RemoteID", recipe_ID);
                db.update("recipes", cv, "_id=?",
                        new String[] {String.valueOf(recipe_ID)});
            }
            else
            {
                recipe.remoteId = rID;
                recipe.id = String.valueOf(rID);
            }

            return new ResponseEncoder().encode(recipe);
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
    }
    /**
     * Returns true whenever the direct read-only open of dbPath succeeded, even if a later step
     * threw; it also opens the helper's own connection, which runs onCreate or onUpgrade when
     * needed.
     */
    private boolean checkDatabaseExists() {
        SQLiteDatabase db = null;
        try {
            Logger.debug("DBRequest", "checking database if exists: " + dbPath);
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            getReadableDatabase();
            version = db.getVersion();
            Logger.info("DBRequest", "DB current version = " + version);
        } catch(SQLiteException ex) {
            Logger.warn("DBRequest", "exception in checkDBExists");
        }
        if(db != null) db.close();
        return db != null;
    }

    /**
     * Reverses the stored encoding: the two-character sequences backslash-r and backslash-n become
     * a real carriage return and line feed, and doubled quotes become single, so "it''s\n" typed
     * literally reads back as "it's" followed by a newline; null gives "".
     */
    private static String unescapeText(String text) {
        if (text == null) {
            return "";
        }

        String regexNewline = "\\r", regexLineFeed = "\\n", regexQuote = "''";
        String newline = "\r", lineFeed = "\n", singleQuote = "'";
        text = text.replace(regexNewline, newline);
        text = text.replace(regexLineFeed, lineFeed);
        text = text.replace(regexQuote, singleQuote);
        return text;
    }

    /**
     * Numbers are parsed from the string parameters here, and a missing or non-numeric value
     * throws a NumberFormatException that is not caught, so no listener callback is made for that
     * request.
     */
    private void dispatchRequest(int type, Hashtable<String, String> vars) {
        String resp = null;
        switch (type) {
            // search recipes
            case 1:
                resp = searchRecipes(vars.get("q"),
                        Integer.parseInt(vars.get("type")),
                        Integer.parseInt(vars.get("startPos")),
                        Integer.parseInt(vars.get("numRows")));
                if (resp == null) {
                    listener.onDbError(type);
                    return;
                }
                break;

            // recipe detail
            case 2:
                // Case 2 parses the id as an int and relies on widening to long, so ids outside
                // int range fail here, while case 16 parses them as long.
                resp = getRecipeDetail(Integer.parseInt(vars.get("id")));
                if (resp == null) {
                    listener.onDbError(type);
                    return;
                }
                break;

            // random recipe
            case 9:
                // Draws from the per-type id pool; a null answer only comes from a failed pool
                // query.
                resp = getRandomRecipe(Integer.parseInt(vars.get("type")));
                if (resp == null) {
                    listener.onDbError(type);
                    return;
                }
                break;

            // recipe discard
            case 11:
                resp = discardRecipe(Long.parseLong(vars.get("id")));
                respond(type, resp);
                return;

            // recipe update
            case 10:
                resp = updateRecipe(Long.parseLong(vars.get("id")),
                        Integer.parseInt(vars.get("step")),
                        vars.get("title"),
                        Integer.parseInt(vars.get("type")),
                        Boolean.parseBoolean(vars.get("shared")),
                        vars.get("ingredients"),
                        vars.get("process"));
                respond(type, resp);
                return;

            // picture add
            case 12:
                resp = addPicture(Long.parseLong(vars.get("id")),
                        vars.get("name"),
                        vars.get("date"),
                        vars.get("path"));
                respond(type, resp);
                return;

            // recipe pictures list
            case 13:
                // The list is always built with thumb true, so each path carries the "/.thumbs/"
                // prefix.
                resp = getPictures(Long.parseLong(vars.get("id")), true);
                respond(type, resp);
                return;

            // picture delete
            case 14:
                resp = deletePicture(Long.parseLong(vars.get("picid")));
                respond(type, resp);
                return;

            // profile picture
            case 15:
                resp = setProfilePicture(Long.parseLong(vars.get("picid")));
                respond(type, resp);
                return;

            // recipe detail, reported through respond
            case 16:
                resp = getRecipeDetail(Long.parseLong(vars.get("id")));
                respond(type, resp);
                return;

            // most recent recipe date
            case 7:
                resp = getMostRecentDate();
                if (resp == null) {
                    listener.onDbError(type);
                    return;
                }
                break;

            // private recipe sync in
            case 17:
                resp = syncRecipeIn(Long.parseLong(vars.get("id")),
                        Long.parseLong(vars.get("remoteid")));
                respond(type, resp);
                return;
            default:
                // Unknown request numbers end the task with no listener callback at all.
                return;
        }
        // Reached only by the break cases, whose null results have already been reported as errors
        // above.
        listener.onDbCompleted(type, resp);
    }

    // fine REQUESTS
    /*********************************************************************************************/


    /*********************************************************************************************/
    // OTHER
    public void storeRecipes(RecipeListResponse results) {
        // Holds the photo names of recipes whose rows were updated, so the listener can remove the
        // old files; with null results no database work happens and the listener receives an empty
        // list.
        List<String> replacedPhotos = new ArrayList<String>();
        if(results != null) {
            SQLiteDatabase db = getWritableDatabase();
            // Iterates results.count entries, so count must not exceed the length of
            // results.recipes.
            for (int i = 0; i < results.count; i++) {
                Recipe r = results.recipes[i];
                ContentValues cv = new ContentValues();
                cv.put("_id", r.id);
                cv.put("Type", r.type);
                cv.put("Title", escapeQuotes(r.title));
                cv.put("Ingredients", escapeQuotes(r.ingredients));
                cv.put("Process", escapeQuotes(r.process));
                cv.put("Source", escapeQuotes(r.source));
                cv.put("Email", r.email);
                cv.put("DateIns", r.dateInserted);
                cv.put("DateMod", r.dateModified);

                // The update only matches rows with Shared=1, so a local unshared row with this id
                // is never overwritten. When nothing matched, an insert is tried instead; if that
                // fails too, the recipe and its thumbs are skipped.
                int changes = db.update("recipes", cv, "_id=? "
                        + "AND Shared=1", new String[] {r.id});
                if(changes == 0) {
                    Logger.debug("DBRequest", "insert recipe: " + r.id);
                    cv.put("ShowRecipe", "1");
                    if (db.insert("recipes", null, cv) == -1) continue;
                }
                else
                {
                    Logger.debug("DBRequest", "updated recipe: " + r.id);
                    // Old photo names are read before the album is deleted because the names are
                    // gone once the delete runs.
                    List<String> photos = queryPhotoNames(r.id, 0);
                    replacedPhotos.addAll(photos);
                    db.delete("galleries", "IDAlbum=?",
                            new String[] {r.id});
                }

                // r.thumbs must be non-null; each thumb is reinserted with Pos equal to its index,
                // so queryPhotoNames returns them in server order.
                int photoLength = r.thumbs.length;
                for(int j = 0; j < photoLength; j++) {
                    cv.clear();
                    cv.put("IDAlbum", r.id);
                    cv.put("Photo", r.thumbs[j]);
                    cv.put("Descri", "");
                    cv.put("Pos", String.valueOf(j));
                    cv.put("ShowPhoto", "1");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d = new Date();
                    // Only DateIns is stamped with the local time for these gallery rows; DateMod
                    // is left unset.
                    cv.put("DateIns", dateFormat.format(d));
                    db.insert("galleries", null, cv);
                }
            }
            // Closes the helper's connection after the batch; later calls reopen it through
            // getReadableDatabase or getWritableDatabase.
            close();
        }
        listener.onDbListLoaded(replacedPhotos);
    }

    // fine OTHERS
    /*********************************************************************************************/


    /*********************************************************************************************/
    // GETTERS

    public String getRecipeDetail(long id) {
        // Answers with the encoded full recipe plus 120x90 thumbs and 640x480 images, "" when no
        // visible row has this id, and null after an SQLite error.
        Logger.info("DBRequest", "DB.vkGetRecipeDetail (recipeID = " + id + ")");

        String query = "SELECT _id, RemoteID, Title, Ingredients, Process, Type, Source, Shared, DateIns, DateMod  FROM recipes WHERE ShowRecipe=1 AND _id="
                + id;
        Logger.debug("DBRequest", query);

        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                Recipe r = new Recipe();
                r.id = String.valueOf(cursor.getLong(0));
                r.remoteId = cursor.getLong(1);
                r.title = unescapeText(cursor.getString(2));
                r.ingredients = unescapeText(cursor.getString(3));
                r.process = unescapeText(cursor.getString(4));
                r.type = cursor.getInt(5);
                r.source = unescapeText(cursor.getString(6));
                // shared holds the Shared column, which buildPhotoUrls uses to choose remote or
                // local addresses.
                r.shared = cursor.getInt(7) == 1;
                r.dateInserted = cursor.getString(8);
                r.dateModified = cursor.getString(9);
                cursor.close();

                // Photo names are read once and then turned into both sizes, so thumbs and images
                // share one order.
                List<String> photoNames = queryPhotoNames(r.id, 0);
                List<String> thumbs = buildPhotoUrls(photoNames, "120x90", r.shared);
                List<String> images = buildPhotoUrls(photoNames, "640x480", r.shared);

                r.thumbs = thumbs.toArray(new String[thumbs.size()]);
                r.images = images.toArray(new String[images.size()]);

                return new ResponseEncoder().encode(r);
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
        return "";
    }

    /**
     * Synchronized because requests run concurrently on the thread pool and all share recipeType
     * and recipeIds.
     */
    public synchronized String getRandomRecipe(int type) {
        if (type != recipeType) {
            recipeType = type;
            recipeIds = null;
        }
        if (recipeIds == null) {
            recipeIds = new Vector<Integer>();
            String mQuery = "SELECT _id"
                    + " FROM recipes"
                    + " WHERE Type = " + recipeType;
            SQLiteDatabase mDB = getReadableDatabase();
            try {
                Cursor mCursor = mDB.rawQuery(mQuery, null);
                if (mCursor.moveToFirst()) {
                    do {
                        recipeIds.add(mCursor.getInt(0));
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
            } catch (SQLiteException ex) {
                Logger.warnAndRecord("DBRequest", "exception on query", ex);
                return null;
            }
        }

        int size = recipeIds.size();
        // An exhausted pool answers with a recipe whose id is "-1" and is not reloaded, because
        // recipeIds stays non-null until a different type is requested.
        if (size == 0) {
            Recipe r = new Recipe();
            r.id = "-1";
            return new ResponseEncoder().encode(r);
        } else {
            // Math.random lies in [0, 1), so i ranges over 0 to size-1; with pool [5, 8, 9] and
            // 0.5 this gives i 1 and id 8, and the pool becomes [5, 9], so no id repeats before
            // the pool is empty.
            int i = (int) (Math.random() * size);
            int ID = recipeIds.elementAt(i);
            recipeIds.remove(i);
            Logger.debug("DBRequest", "ID = " + ID + " size = " + recipeIds.size());
            return getRecipeDetail(ID);
        }
    }

    /**
     * search must be non-null, and "" applies no text filter; otherwise each space-separated word
     * must match at least one of Title, Ingredients or Process, so "egg flour" adds two AND-ed
     * groups of three LIKE tests.
     */
    public String searchRecipes (String search, int type, int startPos, int numRows) {
        Logger.info("DBRequest", "DB.vkGetRecipesList (q = " + search + ") (t = " + type + ") (s = " + startPos + ") (n = " + numRows + ")");

        List<Recipe> recipes = new ArrayList<Recipe>();

        String searchExt = "";
        if(!search.equals("")) {
            String[] words = search.split(" ");
            String[] columns = { "Title",
                    "Ingredients",
                    "Process" };
            for(int i = 0; i < words.length; i++) {
                String tmp = "";
                for(int j = 0; j < columns.length; j++) {
                    if(!tmp.equals("")) {
                        tmp += " OR ";
                    }
                    // Quotes are doubled twice because the stored text already holds doubled
                    // quotes: "it's" matches the stored "it''s" only when written in the SQL
                    // literal as 'it''''s'.
                    tmp += columns[j] + " LIKE '%" + escapeQuotes(escapeQuotes(words[i])) + "%' ";
                }
                searchExt += " AND (" + tmp + ")";
            }
        }

        // Process is cut to its first 200 characters for list display; the full text comes from
        // getRecipeDetail.
        String query = "SELECT _id, Title, SUBSTR(Process, 1, 200) AS Process, Ingredients, Type, Shared, RemoteID FROM recipes WHERE ShowRecipe=1"
                + searchExt;

        // A negative type means recipes of every type.
        if(type >= 0) {
            query += " AND Type=" + type;
        }

        query += " ORDER BY DateIns DESC ";

        // A numRows of 0 or less adds no LIMIT; with a negative type the page size is fixed at 20,
        // so type -1, startPos 40 and numRows 50 give "LIMIT 40, 20".
        if (numRows > 0) {
            int rows = 20;
            if(type >= 0) {
                rows = numRows;
            }
            query += " LIMIT " + startPos + ", " + rows;
        }
        Logger.debug("DBRequest", query);

        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    Recipe r = new Recipe();
                    r.id = cursor.getString(0);
                    r.title     = unescapeText(cursor.getString(1));
                    r.process   = unescapeText(cursor.getString(2));
                    r.ingredients = unescapeText(cursor.getString(3));
                    r.type      = cursor.getInt(4);
                    r.shared    = (cursor.getInt(5) == 1);
                    r.remoteId = cursor.getLong(6);

                    List<String> thumbs = queryPhotoUrls(r.id, 1, "120x90", r.shared);
                    r.thumbs = thumbs.toArray(new String[thumbs.size()]);
                    recipes.add(r);
                } while (cursor.moveToNext());
            }
            cursor.close();

            RecipeListResponse response = new RecipeListResponse();
            response.recipes = recipes.toArray(new Recipe[recipes.size()]);
            // offset echoes the requested start position and count is the number of rows actually
            // returned.
            response.offset = startPos;
            response.count = recipes.size();

            return new ResponseEncoder().encode(response);

        } catch (SQLiteException ex) {
            Logger.warnAndRecord("DBRequest", "exception on query", ex);
            return null;
        }
    }

    // fine GETTERS
    /*********************************************************************************************/


    /*********************************************************************************************/
    // DATABASE CREATION & UPDATE

    public void copyDatabaseFromAssets() throws IOException {
        // Overwrites the file at dbPath with the bundled asset named DB_NAME, copying in 1024-byte
        // chunks.
        Logger.info("DBRequest", "DB copying ...");

        InputStream in =  context.getAssets().open(DB_NAME);
        OutputStream out = new FileOutputStream(dbPath);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop through the greater-than-zero
        // test.
        while ((length = in.read(buffer))>0){
            out.write(buffer, 0, length);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Returns true only when the asset copy ran; a failed copy surfaces as an Error rather than an
     * IOException.
     */
    public boolean createDatabaseIfMissing() throws IOException {
        boolean isCopying = false;
        if (checkDatabaseExists()) {
            Logger.info("DBRequest", "DB already exists");
        } else {
            Logger.info("DBRequest", "DB does not exist");
            // Opening through the helper first creates the database file and its directory, so the
            // FileOutputStream in copyDatabaseFromAssets has a place to write.
            this.getReadableDatabase();
            try {
                isCopying = true;
                copyDatabaseFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
        return isCopying;
    }

    /**
     * Only logs; the tables come from the asset copy made by createDatabaseIfMissing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("DBRequest", "onOpen");
    }

    /**
     * Overriding with a log call means opening a file whose stored version is newer than 2
     * proceeds instead of the helper's default downgrade failure.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("DBRequest", "Downgrading database from version " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Logger.debug("DBRequest", "onOpen");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("DBRequest", "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Only version 1 has upgrade steps; Shared defaults to 1, so recipes already present count
        // as shared, and RemoteID defaults to 0.
        switch(oldVersion) {
            case 1:
                Logger.info("DBRequest", "Upgrading database logic from version 1 to 2");
                db.execSQL("ALTER TABLE recipes ADD Shared NUMERIC(1) DEFAULT 1");
                db.execSQL("ALTER TABLE recipes ADD RemoteID INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE galleries ADD Path TEXT");
                db.execSQL("ALTER TABLE galleries ADD Main INTEGER(1) NOT NULL DEFAULT 0");
        }

        Logger.info("DBRequest", "Upgrading database completed");
    }

    // FINE DATABASE CREATION & UPDATE
    /*********************************************************************************************/


    /*********************************************************************************************/
    // CALL

    public void handleRequest(Hashtable<String, String> vars) {
        // The request number travels in the "URL" entry and is removed before dispatch; a missing
        // or non-numeric value throws here, on the caller's thread.
        int type = Integer.valueOf(vars.get("URL"));
        vars.remove("URL");
        // The thread pool executor lets several requests run at once instead of one after another.
        new RequestTask(type, vars).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // FINE CALL
    /*********************************************************************************************/
}
