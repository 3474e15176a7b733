/*
 * Holds the picture list that Gson decodes from a JSON object's "rows" array.
 */
package app.recipe;

import com.google.gson.annotations.SerializedName;

public class PictureListResponse {
    @SerializedName("rows")
    public Picture[] pictures;
}
