package app.recipe;

import com.google.gson.annotations.SerializedName;

/**
 * the user's profile, filled by Gson from the server's JSON
 */
public class Chef {
    public long id;
    @SerializedName("firstname")
    public String firstName;
    @SerializedName("lastname")
    public String lastName;
    public String email;
}
