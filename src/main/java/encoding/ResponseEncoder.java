package encoding;

import com.google.gson.Gson;

/**
 * Encodes a database answer as the JSON that RecipeManager decodes with Gson.
 */
public class ResponseEncoder {

    public String encode(Object value) {
        return new Gson().toJson(value);
    }
}
