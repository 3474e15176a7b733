package app.recipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import app.controller.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import hash.Hasher;

/**
 * routes each request either to the local SQLite database or to the server and reports back to the
 * view; both paths answer with the CMD_ code the request was built with, so every callback is a
 * switch on that code
 */
public class RecipeManager implements RecipeController, HttpListener, DbListener {
    //singleton de la clase
    private static RecipeManager instance;
    //vistas donde se mostraran los resultados
    private RecipeListener view = null;
    //contexto de la applicacion
    private Context context;
    //cliente http
    private RequestSender client;
    //administrador de la base de datos sqlite
    private RecipeDatabase database;
    //flag que indica si se pudo abrir o crear la DB
    private boolean databaseReady;
    //mantiene el unique id de la sesion
    private String uniqueId;
    //flag de estado para saber si hay internet
    private boolean connected;
    //estructura que tiene los datos de la sesion
    private UserSession session;
    //perfil del usuario
    private Chef profile;

    //tipos de pedido (al servidor o a la base de datos local)
    private static final int CMD_LIST_RECIPES = 1;
    /**
     * one code keys the HTTP, database-result and database-error switches alike, so a value must
     * keep the same meaning in all three
     */
    private static final int CMD_GET_RECIPE = 2;
    private static final int CMD_RECIPE_IMG_ADD = 4;
    private static final int CMD_LOGIN = 5;
    private static final int CMD_RECIPES_SYNC = 7;
    private static final int CMD_UPDATE_PROFILE = 8;
    private static final int CMD_LOAD_RECIPE = 9;
    private static final int CMD_UPDATE_RECIPE = 10;
    private static final int CMD_DISCARD_RECIPE = 11;
    private static final int CMD_PICTURE_ADD = 12;
    private static final int CMD_PICTURES_LIST = 13;
    private static final int CMD_PICTURE_DELETE = 14;
    private static final int CMD_PICTURE_PROFILE = 15;
    private static final int CMD_PRIVATE_RECIPE_ADD = 16;
    private static final int CMD_UPDATE_REMOTE_ID = 17;
    private static final int CMD_SET_PUSH_TOKEN = 19;

    //codigos de error que se informan a la vista
    private static final int ERROR_READ_RECIPES_LIST = 2;
    /**
     * these values reach the view through onError; none may be 0, because onHttpError treats 0 as
     * nothing to report
     */
    private static final int ERROR_READ_RECIPE = 3;
    private static final int ERROR_RECIPE_IMG_ADD = 5;
    private static final int ERROR_RECIPES_SYNC = 6;
    private static final int ERROR_LOGIN = 7;
    private static final int ERROR_UPDATE_PROFILE = 8;
    private static final int ERROR_PRIVATE_RECIPE_ADD = 9;
    private static final int ERROR_LOAD_RECIPE = 10;
    private static final int ERROR_UPDATE_RECIPE = 11;
    private static final int ERROR_DISCARD_RECIPE = 12;
    private static final int ERROR_PICTURE_ADD = 13;
    private static final int ERROR_PICTURES_LIST = 14;
    private static final int ERROR_PICTURE_DELETE = 15;
    private static final int ERROR_PICTURE_PROFILE = 16;
    private static final int ERROR_UPDATE_REMOTE_ID = 17;
    private static final int ERROR_NO_STORAGE = 50;

    //singleton
    public static synchronized RecipeManager getInstance() {
        // synchronized so two first calls cannot build two instances
        if (instance == null) instance = new RecipeManager();
        return instance;
    }

    //constructor por defecto
    public RecipeManager() {
        context = null;
        // the sender calls back into this object, so server replies arrive in onHttpCompleted or
        // onHttpError on a pool thread, since every send here is asynchronous
        client = new RequestSender(this);
        database = null;
        databaseReady = false;
        uniqueId = null;
        connected = false;
        session = null;
        profile = null;
    }

    //se setea el contexto
    public void setContext(Context context) {
        // only the application context is kept, so this static singleton never holds an activity;
        // a null argument keeps the previous context
        if (context != null) this.context = context.getApplicationContext();
    }

    //setea los parametros minimos, todos los pedidos van a llevar esto
    private void addCommonParams(int type, Hashtable<String, String> params) {
        // signature c hashes version, time, command and salt joined with no separator; with an
        // empty version, time 1234 and command 5, the hashed text is "12345" followed by the salt
        StringBuffer curTimeStr = new StringBuffer();
        StringBuffer check = new StringBuffer();
        //agregar la hora actual en milisegundos en un string
        curTimeStr.append(Long.valueOf(new Date().getTime()));
        //la firma sera un hash de version + la hora + el tipo + SALT
        String version = "";
        if (session != null) {
            // without a session or a version, an empty version is both signed and sent
            if (session.version != null) version = session.version;
        }
        check.append(version).append(curTimeStr).append(type).append(RecipeTypes.SALT);
        //agrego los parametros mínimos
        params.put("version", version);
        params.put("uk", curTimeStr.toString());
        params.put("cmd", String.valueOf(type));
        params.put("c", digest(check.toString()));
        // URL repeats the command for RequestSender, which parses it as the request id and removes
        // it before posting; database requests receive it as well
        params.put("URL", String.valueOf(type));
    }

    //genera el hash del texto
    private String digest(String d) {
        Hasher hasher = new Hasher();
        hasher.init();
        hasher.update(d);
        return hasher.hexDigest();
    }

    public void updateProfile(Chef profile) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_UPDATE_PROFILE, params);
        // uniqueId is null until setSession, and Hashtable rejects null values, so all these
        // fields must be set or put throws NullPointerException
        params.put("uniqueid", uniqueId);
        params.put("id", String.valueOf(profile.id));
        params.put("firstname", profile.firstName);
        params.put("lastname", profile.lastName);
        params.put("email", profile.email);
        client.send(params, null, true);
    }

    //trae la lista de recetas off-line, funciona sin internet
    public void listRecipes(String query, int type, int from, int count) {
        Logger.debug("VanKitchen", "vkGetRecipesList (search = " + query + ") (type = " + type + ") (start = " + from + ") (num = " + count + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        //agregar a los parametros los datos que definen al pedido
        addCommonParams(CMD_LIST_RECIPES, params);
        // query must be non-null, as Hashtable rejects null values
        params.put("q", query);
        params.put("type", String.valueOf(type));
        params.put("numRows", String.valueOf(count));
        params.put("startPos", String.valueOf(from));
        //los parametros (query) se usan para poder leer la base de datos
        if (database == null) Logger.error("VanKitchen", "DB null !!");
        else {
            // unlike the other local calls, this one runs even when the database is not ready; the
            // warning is only logged afterwards
            database.handleRequest(params);
            if (!databaseReady) Logger.error("VanKitchen", "DB not ready!!");
        }
    }

    //trae una receta off-line, funciona sin internet
    public void getRecipe(int id) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_GET_RECIPE, params);
        params.put("id", String.valueOf(id));
        // before init has opened the database this does nothing, and no callback or error follows;
        // the other local requests behave the same way
        if (databaseReady) database.handleRequest(params);
    }

    //actualiza la foto, necesita internet
    public void addRecipeImage(long id, byte[] image) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_RECIPE_IMG_ADD, params);
        params.put("uniqueid", uniqueId);
        params.put("id", String.valueOf(id));
        // DEFAULT encoding wraps lines with newlines, and these end up inside the form value
        params.put("image", Base64.encodeToString(image, Base64.DEFAULT));
        client.send(params, null, true);
    }

    //marca la receta como descartable, funciona sin internet
    public void discardRecipe(long id) {
        Logger.debug("VanKitchen", "vkRecipeDiscard (ID = " + id + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_DISCARD_RECIPE, params);
        params.put("id", String.valueOf(id));
        if (databaseReady) database.handleRequest(params);
    }

    //actualiza los datos la receta, funciona sin internet
    public void updateRecipe(Recipe recipe) {
        Logger.debug("VanKitchen", "vkRecipeUpdate (step = " + recipe.step + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_UPDATE_RECIPE, params);
        params.put("id", recipe.id);
        params.put("step", String.valueOf(recipe.step));
        // nullable texts go through nonNull because Hashtable rejects null; id is not wrapped, so
        // recipe.id must be set
        params.put("title", nonNull(recipe.title));
        params.put("type", String.valueOf(recipe.type));
        // the shared flag is sent as "true" or "false"
        params.put("shared", String.valueOf(recipe.shared));
        params.put("ingredients", nonNull(recipe.ingredients));
        params.put("process", nonNull(recipe.process));
        if (databaseReady) database.handleRequest(params);
    }

    //genera un valor predeterminado en caso de string nulo
    private String nonNull(String text) {
        if (text == null) return "";
        else return text;
    }

    //pide al servidor las recetas modificadas desde lastMod, necesita internet
    private void syncRecipes(String lastMod) {
        Logger.debug("VanKitchen", "Recipe last mod at: " + lastMod);
        // an empty date ends loading without a server request; otherwise the sync reply goes on to
        // onRecipesCached
        if (lastMod.equals("")) finishLoading();
        else {
            Hashtable<String, String> params = new Hashtable<String, String>();
            addCommonParams(CMD_RECIPES_SYNC, params);
            params.put("datemod", lastMod);
            client.send(params, null, true);
        }
    }

    //indica a la vista que ya termino la carga, funciona sin internet
    private void finishLoading() {
        if (view == null) return;
        else {
            view.onLoadingFinished();
        }
    }

    //lee la receta privada de la base de datos para subirla al servidor
    public void addPrivateRecipe(long id) {
        // the private upload takes four hops: database read (CMD_PRIVATE_RECIPE_ADD), then
        // onPrivateRecipeRead posts it, then onPrivateRecipeAdded stores the remote id
        // (CMD_UPDATE_REMOTE_ID), then onRecipeViewRefreshed
        Logger.debug("VanKitchen", "VK.vkPrivateRecipeAdd (id = " + id + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_PRIVATE_RECIPE_ADD, params);
        params.put("id", String.valueOf(id));
        if (databaseReady) database.handleRequest(params);
    }

    //actualiza el token push, necesita de internet
    @Override
    public void setPushToken(String token) {
        // null or empty tokens are ignored, and offline the token is dropped here rather than
        // queued
        if (token == null || token.equals("")) return;
        if (!connected) {
            Logger.info("VanKitchen", "no internet connection available, token push not updated");
            return;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_SET_PUSH_TOKEN, params);
        params.put("device", "a");
        params.put("uniqueid", uniqueId);
        params.put("token", token);
        client.send(params, null, true);
    }

    //agrega una nueva imagen a la base de datos del movil
    public void addPicture(long id, String picname, Date pictime, String path) {
        Logger.debug("VanKitchen", "VK.vkPictureAdd (recipeID = " + id + ") (name = " + picname + ") (date = " + pictime + ") (path = " + path + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_PICTURE_ADD, params);
        params.put("id", String.valueOf(id));
        params.put("name", picname);
        // formatted in the device's default time zone on a 24-hour clock; pictime must be non-null
        params.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pictime));
        params.put("path", path);
        if (databaseReady) database.handleRequest(params);
    }

    //borra una imagen de la base de datos del movil
    public void deletePicture(long picId) {
        Logger.debug("VanKitchen", "VK.vkPictureDel (id = " + picId + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_PICTURE_DELETE, params);
        params.put("picid", String.valueOf(picId));
        if (databaseReady) database.handleRequest(params);
    }

    //actualiza la foto de portada dentro del descriptor en el movil, funciona sin internet
    public void setPictureProfile(long id) {
        Logger.debug("VanKitchen", "VK.vkPictureProfile (id = " + id + ")");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_PICTURE_PROFILE, params);
        params.put("picid", String.valueOf(id));
        if (databaseReady) database.handleRequest(params);
    }

    //trae la lista de imagenes del recetario dentro del movil
    public void getPictures(long id) {
        Logger.debug("VanKitchen", "VK.vkPicturesGetList");
        Hashtable<String, String> params = new Hashtable<String, String>();
        addCommonParams(CMD_PICTURES_LIST, params);
        params.put("id", String.valueOf(id));
        if (databaseReady) database.handleRequest(params);
    }

    //callback de la receta privada leida de SQLite, la sube al servidor con sus imagenes
    private void onPrivateRecipeRead(String result) {
        try {
            Gson decoder = new Gson();
            Recipe recipe = decoder.fromJson(result, Recipe.class);
            //fijar los datos para el pedido
            Hashtable<String, String> params = new Hashtable<String, String>();
            addCommonParams(CMD_PRIVATE_RECIPE_ADD, params);
            params.put("uniqueid", uniqueId);
            params.put("id", recipe.id);
            params.put("title", recipe.title);
            params.put("type", String.valueOf(recipe.type));
            params.put("ingredients", recipe.ingredients);
            params.put("process", recipe.process);
            //datos del autor
            if (profile != null) {
                String name = "";
                if (profile.firstName != null) name += profile.firstName;
                // source joins first and last name with a space, and trim removes it when one is
                // missing, e.g. a last name "X" alone gives "X", not " X"
                if (profile.lastName != null) name += " " + profile.lastName;
                params.put("source", nonNull(name.trim()));
                params.put("email", nonNull(profile.email));
            }
            //datos de lotes de imagen
            String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/VanKitchen";
            // images is the number of names in the recipe, so it can exceed the number of
            // imgname/imgdata pairs actually sent
            params.put("images", String.valueOf(recipe.images.length));
            int count = 0;
            //enviar las imagenes de la receta que existan en el movil
            for (String picname : recipe.images) {
                File imgfile = new File(folder, picname);
                if (imgfile.exists()) {
                    Bitmap image;
                    try (FileInputStream in = new FileInputStream(imgfile)) {
                        //leo la imagen
                        image = BitmapFactory.decodeStream(in);
                        if (image == null) continue; // not an image: not sent
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        //comprimo la imagen en JPG con calidad 100
                        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        //guardo el nombre y los datos de la imagen para enviarlos al servidor
                        params.put("imgname[" + count + "]", picname);
                        params.put("imgdata[" + count + "]", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // count advances for every existing file that is not skipped as no image, even
                    // one that failed to open, so the indexes can have gaps
                    count++;
                }
            }
            //mando el mensaje
            client.send(params, null, true);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "onPrivateRecipeAddCompleted (responce = " + result + ")");
        }
    }

    //callback agregar imagen en el descriptor sqlite
    private void onPictureAdded(String result) {
        try {
            if (view != null) view.onPictureAdded();
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "onRecipePictureAddCompleted (responce = " + result + ")");
        }
    }

    //callback borrado imagrn en el descriptor sqlite
    private void onPictureDeleted(String result) {
        try {
            Gson decoder = new Gson();
            // an empty result decodes to null, and the view then receives a null picture
            Picture picture = decoder.fromJson(result, Picture.class);
            if (view != null) view.onPictureDeleted(picture);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "onPictureDeleteCompleted (responce = " + result + ")");
        }
    }

    //callback actualizar foto de portada sqlite
    private void onPictureSetProfile(String result) {
        try {
            Gson decoder = new Gson();
            Picture picture = decoder.fromJson(result, Picture.class);
            if (view != null) view.onPictureProfileChanged(picture);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "vkOnPictureProfileChanged (responce = " + result + ")");
        }
    }

    //callback traer lista de imagenes dentro de una receta en la base de datos
    private void onPicturesListed(String result) {
        try {
            Gson decoder = new Gson();
            // pictures is null when the reply has no rows key
            PictureListResponse response = decoder.fromJson(result, PictureListResponse.class);
            if (view == null) return;
            else view.onPicturesListed(response.pictures);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "onPicturesGetListCompleted (responce = " + result + ")");
        }
    }

    //callback crear una receta en local en sqlitedb
    private void onRecipeCreated(String result) {
        try {
            Gson decoder = new Gson();
            Recipe recipe = decoder.fromJson(result, Recipe.class);
            if (view != null) view.onRecipeCreated(recipe);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "onRecipeCreateCompleted (responce = " + result + ")");
        }
    }

    //callback receta privada agregada en el servidor, guarda el id remoto en sqlitedb
    private void onPrivateRecipeAdded(String result) {
        Logger.debug("VanKitchen", result);
        try {
            Gson decoder = new Gson();
            Recipe recipe = decoder.fromJson(result, Recipe.class);
            // a null recipe, from an empty or "null" reply, is reported as a failed upload
            if (recipe == null) {
                Logger.error("VanKitchen", "something fail on onHttpPrivateRecipeAddCompleted");
                if (view != null) view.onError(ERROR_PRIVATE_RECIPE_ADD, "");
            } else {
                //fijar los datos para el pedido
                Hashtable<String, String> params = new Hashtable<String, String>();
                // last hop of the upload: the server's remoteid is stored against the local id,
                // and completion comes back as CMD_UPDATE_REMOTE_ID
                addCommonParams(CMD_UPDATE_REMOTE_ID, params);
                params.put("id", recipe.id);
                params.put("remoteid", String.valueOf(recipe.remoteId));
                if (databaseReady) database.handleRequest(params);
            }
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", result);
            Logger.error("VanKitchen", e.toString());
            if (view != null) view.onError(ERROR_PRIVATE_RECIPE_ADD, "");
        }
    }

    //callback traer lista de recetas
    private void onRecipesUpdatedList(String result) {
        try {
            Gson decoder = new Gson();
            RecipeListResponse response = decoder.fromJson(result, RecipeListResponse.class);
            if (view == null) return;
            else view.onRecipesListed(response.recipes, response.offset, response.count);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", result);
            Logger.error("VanKitchen", e.toString());
            if (view != null) view.onError(ERROR_READ_RECIPES_LIST, "");
        }
    }

    //callback traer los datos de una receta
    private void onRecipeLoaded(String result) {
        try {
            Gson decoder = new Gson();
            Recipe recipe = decoder.fromJson(result, Recipe.class);
            if (recipe == null) {
                Logger.error("VanKitchen", result);
                if (view != null) view.onError(ERROR_READ_RECIPE, "");
            } else {
                if (view == null) return;
                else view.onRecipeLoaded(recipe);
            }
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", result);
            Logger.error("VanKitchen", e.toString());
            if (view != null) view.onError(ERROR_READ_RECIPE, "");
        }
    }

    //callback recetas sincronizadas desde el servidor, se guardan en la base de datos SQLite
    private void onRecipesCached(String result) {
        try {
            Gson decoder = new Gson();
            RecipeListResponse response = decoder.fromJson(result, RecipeListResponse.class);
            // database is non-null here, because the sync request is only made after init creates
            // it
            database.storeRecipes(response);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", result);
            Logger.error("VanKitchen", e.toString());
            if (view != null) view.onError(ERROR_RECIPES_SYNC, "");
        }
    }

    //callback traer los datos de la cuenta del usuario
    private void onProfileLoaded(String result) {
        try {
            // profile is replaced by whatever decodes, so an empty reply sets it to null
            profile = new Gson().fromJson(result, Chef.class);
            if (view == null) return;
            else view.onProfileUpdated(profile);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", result);
            Logger.error("VanKitchen", e.toString());
            if (view != null) view.onError(ERROR_LOGIN, "");
        }
    }

    //callback actualizar los datos del usuario en el servidor
    private void onProfileSynced(String result) {
        try {
            profile = new Gson().fromJson(result, Chef.class);
            if (view == null) return;
            else view.onProfileUpdated(profile);
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", result);
            Logger.error("VanKitchen", e.toString());
            if (view != null) view.onError(ERROR_UPDATE_PROFILE, "");
        }
    }

    //callback actualizar listener sobre cambios en la base de datos
    private void onRecipeViewRefreshed(String result) {
        if (view == null) return;
        else view.onRecipeViewRefreshed();
    }

    //callback publicar imagen completo
    private void onPictureUploaded(String result) {
        if (view == null) return;
        else view.onPictureUploaded();
    }

    //callback pedido http completado
    @Override
    public void onHttpCompleted(int type, String result) {
        Logger.debug("VanKitchen", "onHttpCompleted (type = " + type + ") (" + RecipeTypes.nameOf(type) + ")");
        // only server-bound commands are listed; any other code is dropped without notice
        switch (type) {
            case CMD_LIST_RECIPES:
                onRecipesUpdatedList(result);
                break;
            case CMD_GET_RECIPE:
                onRecipeLoaded(result);
                break;
            case CMD_RECIPE_IMG_ADD:
                onPictureUploaded(result);
                break;
            case CMD_LOGIN:
                onProfileLoaded(result);
                break;
            case CMD_RECIPES_SYNC:
                onRecipesCached(result);
                break;
            case CMD_UPDATE_PROFILE:
                onProfileSynced(result);
                break;
            case CMD_PRIVATE_RECIPE_ADD:
                onPrivateRecipeAdded(result);
                break;
            default:
        }
    }

    //registrar el progreso de un pedido
    @Override
    public void onHttpInProgress(int type) {
        Logger.debug("VanKitchen", "onHttpInProgress (type = " + type + ") (" + RecipeTypes.nameOf(type) + ")");
    }

    //error en el protocolo http, callback
    @Override
    public void onHttpError(int type) {
        Logger.error("VanKitchen", "onHttpError (type = " + type + ")");
        int error = 0;
        switch (type) {
            case CMD_LIST_RECIPES:
                error = ERROR_READ_RECIPES_LIST;
                break;
            case CMD_GET_RECIPE:
                error = ERROR_READ_RECIPE;
                break;
            case CMD_RECIPE_IMG_ADD:
                error = ERROR_RECIPE_IMG_ADD;
                break;
            case CMD_LOGIN:
                error = ERROR_LOGIN;
                break;
            case CMD_RECIPES_SYNC:
                error = ERROR_RECIPES_SYNC;
                break;
            case CMD_PRIVATE_RECIPE_ADD:
                error = ERROR_PRIVATE_RECIPE_ADD;
                break;
        }
        // commands with no mapping, such as CMD_UPDATE_PROFILE, CMD_SET_PUSH_TOKEN or the 0 from
        // an unreadable URL, keep error 0 and are not reported
        if (view != null) if (error != 0) view.onError(error, null);
    }

    //error en una operacion de la base de datos, callback
    @Override
    public void onDbError(int type) {
        Logger.debug("VanKitchen", "onDBQueryError (type = " + type + ") (" + RecipeTypes.nameOf(type) + ")");
        int error;
        // unknown codes return before reaching the view
        switch (type) {
            case CMD_LIST_RECIPES:
                error = ERROR_READ_RECIPES_LIST;
                break;
            case CMD_GET_RECIPE:
                error = ERROR_READ_RECIPE;
                break;
            case CMD_RECIPES_SYNC:
                // a failed read of the sync date only ends loading, and the view gets no error
                finishLoading();
                return;
            case CMD_LOAD_RECIPE:
                error = ERROR_LOAD_RECIPE;
                break;
            case CMD_UPDATE_RECIPE:
                error = ERROR_UPDATE_RECIPE;
                break;
            case CMD_DISCARD_RECIPE:
                error = ERROR_DISCARD_RECIPE;
                break;
            case CMD_PICTURE_ADD:
                error = ERROR_PICTURE_ADD;
                break;
            case CMD_PICTURES_LIST:
                error = ERROR_PICTURES_LIST;
                break;
            case CMD_PICTURE_DELETE:
                error = ERROR_PICTURE_DELETE;
                break;
            case CMD_PICTURE_PROFILE:
                error = ERROR_PICTURE_PROFILE;
                break;
            case CMD_PRIVATE_RECIPE_ADD:
                error = ERROR_PRIVATE_RECIPE_ADD;
                break;
            case CMD_UPDATE_REMOTE_ID:
                error = ERROR_UPDATE_REMOTE_ID;
                break;
            default:
                return;
        }
        if (view != null) view.onError(error, null);
    }

    //la base de datos termino de cargar la lista, se manda a la vista
    @Override
    public void onDbListLoaded(List<String> elements) {
        //quitar la rueda/progress
        finishLoading();
        // loading is ended before the names are delivered
        if (view != null) view.onPhotoNamesListed(elements);
    }

    //callback acompletar una peticion en la base de datos SQL
    @Override
    public void onDbCompleted(int type, String result) {
        // GET and LOAD share one handler; RECIPES_SYNC returns the last modification date, and
        // PRIVATE_RECIPE_ADD goes on into the server upload instead of finishing
        switch (type) {
            case CMD_LIST_RECIPES:
                onRecipesUpdatedList(result);
                break;
            case CMD_GET_RECIPE:
            case CMD_LOAD_RECIPE:
                onRecipeLoaded(result);
                break;
            case CMD_RECIPES_SYNC:
                syncRecipes(result);
                break;
            case CMD_UPDATE_RECIPE:
                onRecipeCreated(result);
                break;
            case CMD_DISCARD_RECIPE:
                onRecipeDiscarded(result);
                break;
            case CMD_PICTURE_ADD:
                onPictureAdded(result);
                break;
            case CMD_PICTURES_LIST:
                onPicturesListed(result);
                break;
            case CMD_PICTURE_DELETE:
                onPictureDeleted(result);
                break;
            case CMD_PICTURE_PROFILE:
                onPictureSetProfile(result);
                break;
            case CMD_PRIVATE_RECIPE_ADD:
                onPrivateRecipeRead(result);
                break;
            case CMD_UPDATE_REMOTE_ID:
                onRecipeViewRefreshed(result);
                break;
        }
    }

    private void onRecipeDiscarded(String result) {
        try {
            // view is read once, so a setView(null) between the check and the call cannot cause a
            // NullPointerException
            RecipeListener listener = view;
            if (listener != null) listener.onRecipeDiscarded();
        } catch (JsonSyntaxException e) {
            Logger.error("VanKitchen", "onRecipeDiscardCompleted (responce = " + result + ")");
        }
    }

    //se indica si esta disponible la conexion desde la app
    @Override
    public void setSession(UserSession session) {
        // loggedIn doubles as the connection flag for login, sync and the push token; session must
        // be non-null
        connected = session.loggedIn;
        uniqueId = session.uniqueId;
        this.session = session;
    }

    //inicializar DB y usuario
    @Override
    public void init() {
        // needs setContext and setSession first: the context builds the database, and the session
        // decides whether login and sync run
        if (connected) {
            //cargar los datos del usuario
            Hashtable<String, String> params = new Hashtable<String, String>();
            addCommonParams(CMD_LOGIN, params);
            params.put("uniqueid", uniqueId);
            // sent asynchronously before the database exists, so its reply may arrive before local
            // loading finishes
            client.send(params, null, true);
        }
        //crear el controlador de database
        database = new RecipeDatabase(context, this);
        try {
            //abrir o crear la base de datos
            boolean fresh = database.createDatabaseIfMissing();
            // set only when opening did not throw; after an IOException it stays false and local
            // requests are skipped
            databaseReady = true;
            // a new database has nothing to sync from, and offline there is no server, so loading
            // ends at once; otherwise the stored last modification date is read first and the
            // server sync follows in syncRecipes
            if (connected && !fresh) {
                Hashtable<String, String> params = new Hashtable<String, String>();
                addCommonParams(CMD_RECIPES_SYNC, params);
                //pedir la fecha de ultima modificacion para sincronizar
                database.handleRequest(params);
            } else {
                finishLoading();
            }
        } catch (IOException e) {
            if (view != null) view.onError(ERROR_NO_STORAGE, null);
        }
        Logger.info("VanKitchen", "use DB = " + databaseReady);
    }

    //guarda la vista en el controlador
    @Override
    public void setView(RecipeListener callback) {
        // a null callback is allowed, since every path checks view before using it
        view = callback;
    }
}
