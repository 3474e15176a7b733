package app.recipe;

import com.google.gson.annotations.SerializedName;

public class Recipe {
    //id de la receta en la maquina local
    @SerializedName("id")
    public String id;
    //id de la receta en el servidor
    @SerializedName("remoteid")
    public long remoteId;
    //titulo de la receta
    @SerializedName("title")
    public String title;
    //lista de ingredientes/lineas
    @SerializedName("ingredients")
    public String ingredients;
    //pasos del procedimiento
    @SerializedName("process")
    public String process;
    //tipo de receta
    @SerializedName("type")
    public int type;
    //fecha en que se agrego
    @SerializedName("dateins")
    public String dateInserted;
    //fecha en que se modifico
    @SerializedName("datemod")
    public String dateModified;
    //nombre de la fuente
    @SerializedName("source")
    public String source;
    //email de la fuente
    @SerializedName("email")
    public String email;
    //las imagenes completas
    @SerializedName("images")
    public String[] images;
    //vistas previas
    @SerializedName("thumbs")
    public String[] thumbs;
    //flag que se guarda como "shared"
    public boolean shared;
    //paso actual de la receta
    public int step;

    /**
     * throws NumberFormatException for null or non-numeric ids
     */
    public static long parseId(String id) {
        return Long.parseLong(id);
    }

    /**
     * complete means not shared, already synced (id equals remoteId), with title, ingredients and
     * process, and at least one thumb or image
     */
    public boolean isComplete() {
        if (shared) return false;
        if (!id.equals(String.valueOf(remoteId))) return false;
        if (title == null || title.equals("")) return false;
        if (ingredients == null || ingredients.equals("")) return false;
        if (process == null || process.equals("")) return false;
        if (thumbs != null && thumbs.length > 0) return true;
        if (images != null && images.length > 0) return true;
        return false;
    }

    /**
     * local means id differs from remoteId as text: id "12" with remoteId 0 is local, id "7" with
     * remoteId 7 is not
     */
    public boolean isLocal() {
        return !id.equals(String.valueOf(remoteId));
    }

}
