package app.recipe;

/**
 * Recipe courses as stored in the Type column, the salt of the request signature and the names of
 * RecipeManager's CMD_ codes for the logs.
 */
public class RecipeTypes {

    public static final String SALT = "VanKitchen#4";

    public enum Course {
        // ULTIME ("latest") is negative: the list query reads a negative type as every type
        ULTIME(-1),
        APERITIVI(1),
        ANTIPASTI(2),
        PRIMI(3),
        SECONDI(4),
        DOLCI(5);

        private final int id;

        Course(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        public int getId() {
            return id;
        }
    }

    public static String nameOf(int cmd) {
        switch (cmd) {
            case 1: return "LIST_RECIPES";
            case 2: return "GET_RECIPE";
            case 4: return "RECIPE_IMG_ADD";
            case 5: return "LOGIN";
            case 7: return "RECIPES_SYNC";
            case 8: return "UPDATE_PROFILE";
            case 9: return "LOAD_RECIPE";
            case 10: return "UPDATE_RECIPE";
            case 11: return "DISCARD_RECIPE";
            case 12: return "PICTURE_ADD";
            case 13: return "PICTURES_LIST";
            case 14: return "PICTURE_DELETE";
            case 15: return "PICTURE_PROFILE";
            case 16: return "PRIVATE_RECIPE_ADD";
            case 17: return "UPDATE_REMOTE_ID";
            case 19: return "SET_PUSH_TOKEN";
            default: return "UNKNOWN";
        }
    }
}
