package app.recipe;

import java.util.List;

/**
 * the view that RecipeManager reports its results to; calls may come from any thread
 */
public interface RecipeListener {
    void onLoadingFinished();
    void onPhotoNamesListed(List<String> names);
    void onRecipesListed(Recipe[] recipes, int offset, int count);
    void onRecipeLoaded(Recipe recipe);
    void onRecipeCreated(Recipe recipe);
    void onPicturesListed(Picture[] pictures);
    void onError(int code, String error);
    void onProfileUpdated(Chef profile);
    void onRecipeViewRefreshed();
    void onPictureUploaded();
    void onPictureAdded();
    void onPictureDeleted(Picture picture);
    void onPictureProfileChanged(Picture picture);
    void onRecipeDiscarded();
}
