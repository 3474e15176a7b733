package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.controller.AppController;
import app.controller.ImageDownloader;

import app.recipe.RecipeTypes;

import java.util.Hashtable;
import java.util.Vector;

import net.soltarel.vankitchen.R;

/**
 * Rows come from Hashtables of strings read by key: type, imageNum, imageURL0, name, process and
 * id.
 */
public class RecipeListAdapter extends BaseAdapter {

    static class ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView description;
        public TextView status;
    }

    private final Context context;
    private ImageDownloader imageLoader = null;

    // Les recettes pour affichage
    private Vector<Hashtable<String, String>> recipes;

    public RecipeListAdapter(final Context context, final Vector<Hashtable<String, String>> recipes) {
        // minimize context
        this.context = context.getApplicationContext();
        this.recipes = recipes;
        imageLoader = AppController.getInstance().getCache();
    }

    /**
     * The adapter is not notified here; the caller must call notifyDataSetChanged to redraw.
     */
    public void setRecipes(final Vector<Hashtable<String, String>> recipes) {
        this.recipes = recipes;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return this.recipes != null ? this.recipes.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        // A position at or past the end returns null instead of throwing.
        if (this.recipes != null && position < this.recipes.size()) {
            return this.recipes.elementAt(position);
        }
        return null;
    }

    @Override
    public long getItemId(final int i) {
        return 0;
    }

    @Override
    public View getView(final int i, final View view, final ViewGroup viewGroup) {

        View v = view;
        // Inflate and find child views only for new rows; recycled rows reuse the tagged holder.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            v = inflater.inflate(R.layout.row_recipes_list, viewGroup, false);

            // Construire le holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.image = v.findViewById(R.id.iv_recipe_image);
            viewHolder.name = v.findViewById(R.id.tv_recipe_name);
            viewHolder.description = v.findViewById(R.id.tv_recipe_descri);
            viewHolder.status = v.findViewById(R.id.tv_recipe_status);

            // Tag the view with this data model
            v.setTag(viewHolder);
        }

        // Extract the data from this model within any view lookups (it’s okay, they are cached)
        final ViewHolder holder = (ViewHolder) v.getTag();

        // Récupérer les données de la recette
        final Hashtable<String, String> recipe = (Hashtable<String, String>) this.getItem(i);

        //Image de la catégorie de recette - par défaut
        int category_image = 0;

        //Extraction du type de recette (ultimes ou categories de course)
        final int type = Integer.valueOf(recipe.get("type"));
        // "type" must hold a decimal integer, or parsing throws; a value matching no course leaves
        // category_image at 0.
        if (type == RecipeTypes.Course.ULTIME.getValue()) {
          category_image = R.mipmap.ic_launcher;
        } else if (type == RecipeTypes.Course.ANTIPASTI.getValue()) {
          category_image = R.drawable.antipasto;
        } else if (type == RecipeTypes.Course.PRIMI.getValue()) {
          category_image = R.drawable.primo;
        } else if (type == RecipeTypes.Course.SECONDI.getValue()) {
          category_image = R.drawable.secondo;
        } else if (type == RecipeTypes.Course.DOLCI.getValue()) {
          category_image = R.drawable.dolce;
        } else if (type == RecipeTypes.Course.APERITIVI.getValue()) {
          category_image = R.drawable.aperitivo;
        }

        // Afficher une image de la catégorie de recette en 1ere
        if (category_image > 0) {
            // Skipped when category_image is 0, which is then passed unchanged to the loader
            // below.
            holder.image.setImageResource(category_image);
        }

        // URL de l'image de la recette (ou pas d'image) - 1ere
        String imageUrl0 = (recipe.get("imageNum") != null && !recipe.get("imageNum").equals("0")) ? recipe.get("imageURL0") : "";

        // Charger l'image de la recette
        imageLoader.displayCachedOrPlaceholder(imageUrl0, holder.image, category_image);

        // Nom recette
        holder.name.setText(recipe.get("name"));

        // Description recettes
        holder.description.setText(recipe.get("process"));

        // Afficher "Privée" pour les recettes personnelles
        boolean isPrivate = Long.parseLong(recipe.get("id")) > 100000;
        // "id" must be numeric; ids above 100000 are shown as private. The empty string clears
        // text left by a recycled row.
        holder.status.setText(isPrivate ? context.getString(R.string.recipe_private) : "");

        return v;
    }
}
