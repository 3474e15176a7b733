package app.recipe;

import com.google.gson.annotations.SerializedName;

/**
 * offset and count let the view page through results; missing keys leave them at 0
 */
public class RecipeListResponse {
    //recetas
    @SerializedName("rows")
    public Recipe[] recipes;
    //posicion inicial donde se encuentra leyendo en la DB
    @SerializedName("offset")
    public int offset;
    //cantidad de recetas encontradas en la DB
    @SerializedName("count")
    public int count;
}
