/*
 * Drives a four-step recipe editor: step 1 holds the name and course type, step 2 the ingredients,
 * step 3 the process, and step 4 a grid of pictures. The host activity, cast to
 * RecipeCreateListener on attach, is asked for every load, save and finish, and public methods
 * such as showRecipeDetail, showImages, onPictureAdded and onRecipeUpdated take the results back.
 * The current step lives in recipe.step and the requested target in nextStep, where 10 means
 * finish. Leaving a step first runs fieldsMatchRecipe, and unsaved edits open a dialog to save,
 * discard or cancel. A save goes out through updateRecipe, and onRecipeUpdated then makes the move
 * to the target step.
 */
package app.recipe.create;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.controller.AppController;
import app.controller.Logger;
import app.recipe.Picture;
import app.recipe.Recipe;
import app.recipe.RecipeTypes;
import app.ui.RecipeGridAdapter;

import net.soltarel.vankitchen.R;
import net.soltarel.vankitchen.gui.VKGridView;

public class RecipeCreateFragment extends Fragment {

    private static final String TAG = RecipeCreateFragment.class.getSimpleName();

    /**
     * Inflated layout, set in onCreateView and cleared in onDestroyView, so every helper that
     * looks up views by id must run only while the view exists.
     */
    private View rootView = null;
    /**
     * Host activity, set in onAttach and nulled in onDetach; all loading, saving and finishing is
     * requested through it.
     */
    private RecipeCreateListener listener;

    /**
     * Recipe being edited. For a new recipe it is created in onCreate; when editing, it stays null
     * until showRecipeDetail supplies one, and the click handlers read recipe.step from it.
     */
    private Recipe recipe = null;
    /**
     * Course id picked in the spinner but not yet saved; it reaches recipe.type only when
     * saveFieldsToRecipe runs on step 1.
     */
    private int recipeType = RecipeTypes.Course.ULTIME.getId();
    private Spinner recipeTypeSpinner = null;
    /**
     * 0 means a new recipe; any other value is the id passed to loadPrivateRecipe once the views
     * are wired.
     */
    private long editRecipeId = 0;
    private AppController appController = null;
    private VKGridView gridView = null;
    private RecipeGridAdapter imageAdapter = null;

    /**
     * Pictures last given to showImages; grid clicks index into this array by position.
     */
    private Picture[] images = null;

    /**
     * Step the user asked to go to: 1 to 4 are the step panels and 10 means finish. It is set
     * before any save or unsaved-data check so restoreFields, finishIfDone and onRecipeUpdated
     * know where to go afterwards.
     */
    private int nextStep = 1;

    /**
     * Photo request waiting for a first save: 0 none, 1 add a photo, 2 load a photo.
     * onRecipeUpdated runs it and resets it to 0.
     */
    private int pendingPhotoAction = 0;

    /**
     * Implemented by the host activity; ids are parsed from the recipe's id with Recipe.parseId
     * before each call, and updateRecipe receives the whole recipe for every save made here.
     */
    public interface RecipeCreateListener {
        public void loadPrivateRecipe(long recipeID);
        public void selectImage(long imageID);

        public void addPhoto(long recipeID);
        public void loadPhoto(long recipeID);

        public void loadPictures(long recipeID);

        public void updateRecipe(Recipe recipe);

        public void onFinish();
    }

    /**
     * buttonWrapper is shown on steps 1 to 3 and buttonWrapper2 on step 4; updateStepView switches
     * them as a pair.
     */
    private void setButtonWrapperVisible(boolean visible) {
        rootView.findViewById(R.id.buttonWrapper).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    private void setButtonWrapper2Visible(boolean visible) {
        rootView.findViewById(R.id.buttonWrapper2).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves the cursor to the end of the existing text before taking focus, so typing appends; an
     * id not found in the layout is skipped.
     */
    private void focusEditText(int id) {
        EditText editText = rootView.findViewById(id);
        if (editText != null) {
            editText.setSelection(editText.getText().length());
            editText.requestFocus();
        }
    }

    /**
     * Steps outside 1 to 4, such as the 0 marker, change nothing. Step 4 has no text field, so
     * fieldId stays -1 and nothing is focused. Instead, the recipe's pictures are requested.
     */
    private void updateStepView() {
        int fieldId = -1;
        switch (recipe.step) {
            // Each case hides the other three panels before showing its own, so exactly one panel
            // is visible after any step from 1 to 4.
            case 1:
                setStepActive(R.id.recipe_crete_step2, false);
                setStepActive(R.id.recipe_crete_step3, false);
                setStepActive(R.id.recipe_crete_step4, false);

                setStepActive(R.id.recipe_crete_step1, true);

                setButtonWrapper2Visible(false);
                setButtonWrapperVisible(true);

                fieldId = R.id.et_recipe_name;
                break;
            case 2:
                setStepActive(R.id.recipe_crete_step3, false);
                setStepActive(R.id.recipe_crete_step4, false);
                setStepActive(R.id.recipe_crete_step1, false);

                setStepActive(R.id.recipe_crete_step2, true);

                setButtonWrapper2Visible(false);
                setButtonWrapperVisible(true);

                fieldId = R.id.et_recipe_ingredients;
                break;
            case 3:
                setStepActive(R.id.recipe_crete_step4, false);
                setStepActive(R.id.recipe_crete_step1, false);
                setStepActive(R.id.recipe_crete_step2, false);

                setStepActive(R.id.recipe_crete_step3, true);

                setButtonWrapper2Visible(false);
                setButtonWrapperVisible(true);

                fieldId = R.id.et_recipe_process;
                break;
            case 4:
                setStepActive(R.id.recipe_crete_step1, false);
                setStepActive(R.id.recipe_crete_step2, false);
                setStepActive(R.id.recipe_crete_step3, false);

                setStepActive(R.id.recipe_crete_step4, true);

                setButtonWrapperVisible(false);
                setButtonWrapper2Visible(true);

                listener.loadPictures(Recipe.parseId(recipe.id));
                break;
            default:
                break;
        }

        if (fieldId != -1) {
            focusEditText(fieldId);
        }
    }

    /**
     * Shows or hides one step panel and restyles its matching tab: an active tab gets that step's
     * own drawable and color, an inactive one the shared step drawable and color. resourceID must
     * be one of the four step panel ids, since only those map to a tab.
     */
    private void setStepActive(int resourceID, boolean active) {
        rootView.findViewById(resourceID).setVisibility( active ? View.VISIBLE : View.GONE);

        TextView textView = null;
        if (resourceID == R.id.recipe_crete_step1) {
            textView = rootView.findViewById(R.id.step1);
        } else if (resourceID == R.id.recipe_crete_step2) {
            textView = rootView.findViewById(R.id.step2);
        } else if (resourceID == R.id.recipe_crete_step3) {
            textView = rootView.findViewById(R.id.step3);
        } else if (resourceID == R.id.recipe_crete_step4) {
            textView = rootView.findViewById(R.id.step4);
        }

        int drawableID = R.drawable.step;
        int textColor = R.color.step;
        if (active) {
            if(resourceID == R.id.recipe_crete_step1) {
                drawableID = R.drawable.step1;
                textColor = R.color.VanKitchenRed;
            } else if (resourceID == R.id.recipe_crete_step2) {
                drawableID = R.drawable.step2;
                textColor = R.color.VanKitchenGreen;
            } else if (resourceID == R.id.recipe_crete_step3) {
                drawableID = R.drawable.step3;
                textColor = R.color.VanKitchenDark;
            } else if (resourceID == R.id.recipe_crete_step4) {
                drawableID = R.drawable.step4;
                textColor = R.color.VanKitchenOrange;
            }
        }

        // Drawables and colors are resolved through the activity's resources, so this needs the
        // fragment attached.
        Resources resource = getActivity().getResources();
        textView.setBackgroundDrawable(resource.getDrawable(drawableID));
        textView.setTextColor(resource.getColor(textColor));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // hide search, create and person
        MenuItem item;
        // The menu must contain all three items, because findItem returns null for an id it does
        // not hold.
        item = menu.findItem(R.id.search_recipes_list);
        item.setVisible(false);
        item = menu.findItem(R.id.action_create);
        item.setVisible(false);
        item = menu.findItem(R.id.action_person);
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_recipe_create, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement RecipeCreateListener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            listener = (RecipeCreateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRecipeCreateFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Offers three ways out of a step with unsaved edits, all keyed on nextStep: cancel stays on
     * the step unless nextStep is 10, in which case the editor finishes; discard copies the stored
     * values back and moves on; save writes the fields and sends the recipe to the host, leaving
     * any move to onRecipeUpdated.
     */
    private void showUnsavedDataDialog(final RecipeCreateFragment fragment) {
        Context context = getActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(context.getString(R.string.app_name));
        alert.setMessage(R.string.alert_unsaved_data);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                fragment.finishIfDone();
                dialog.cancel();
            }
        });

        alert.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                fragment.restoreFields();
            }
        });

        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                fragment.saveFieldsToRecipe();
            }
        });

        alert.show();
    }

    /**
     * Used by the dialog's cancel button, so cancelling abandons the move except when the target
     * was finish.
     */
    private void finishIfDone() {
        // if we reach the final step 10 we end here
        if (nextStep == 10) {
            listener.onFinish();
        }
    }

    /**
     * Throws away edits on the current step by copying the stored values back into its field, and
     * on step 1 also the course type and spinner position. Then it finishes or jumps to nextStep
     * without saving. Example: on step 3 with nextStep 1, the process text is reset and step 1 is
     * shown; on step 4 no field is touched.
     */
    private void restoreFields() {
        EditText editText;
        String string;

        switch (recipe.step) {
            case 1:
                editText = rootView.findViewById(R.id.et_recipe_name);
                string = recipe.title;
                editText.setText(string);
                recipeType = recipe.type;
                recipeTypeSpinner.setSelection(AppController.indexForCourse(recipe.type));
                break;
            case 2:
                editText = rootView.findViewById(R.id.et_recipe_ingredients);
                string = recipe.ingredients;
                editText.setText(string);
                break;
            case 3:
                editText = rootView.findViewById(R.id.et_recipe_process);
                string = recipe.process;
                editText.setText(string);
                break;
        }

        // if we reach the final step 10 we end here
        if (nextStep == 10) {
            listener.onFinish();
        } else {
            recipe.step = nextStep;
            updateStepView();
        }
    }

    /**
     * Copies only the current step's field into the recipe, plus the pending course type on step
     * 1, then hands the whole recipe to updateRecipe. On step 4 nothing is copied but the recipe
     * is still sent. recipe.step is not changed here; the move to nextStep is made in
     * onRecipeUpdated.
     */
    private void saveFieldsToRecipe() {
        Logger.debug(TAG, "ON SAVE .. TYPE = " + recipe.type);

        String value;
        EditText etValue;
        switch (recipe.step) {
            case 1:
                etValue = rootView.findViewById(R.id.et_recipe_name);
                value = etValue.getText().toString();
                recipe.title = value;
                recipe.type = recipeType;
                break;
            case 2:
                etValue = rootView.findViewById(R.id.et_recipe_ingredients);
                value = etValue.getText().toString();
                recipe.ingredients = value;
                break;
            case 3:
                etValue = rootView.findViewById(R.id.et_recipe_process);
                value = etValue.getText().toString();
                recipe.process =  value;
                break;

        }
        listener.updateRecipe(recipe);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        // The controller's recipe id decides the mode: 0 creates a fresh recipe now, anything else
        // waits for loadPrivateRecipe at the end of onActivityCreated.
        appController = AppController.getInstance();
        editRecipeId = appController.getRecipeId();

        if (editRecipeId == 0) {
            recipe = appController.newRecipe(true);
        }
        Logger.debug(TAG, "RCS.onCreate: editRecipeID = " + editRecipeId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Resources resources = activity.getResources();
        activity.setTitle(editRecipeId == 0 ? resources.getString(R.string.action_create) : resources.getString(R.string.action_edit));

        recipeTypeSpinner = rootView.findViewById(R.id.sp_recipe_type);

        String[] recipes_action_list_raw = getActivity().getResources().getStringArray(R.array.recipes_action_list);
        // Entries 1 onward keep their positions and entry 0 becomes the hint text, so spinner
        // position i still lines up with array entry i for courseIdForIndex. The array needs at
        // least one entry, or the copy length of -1 and the write to index 0 throw.
        String[] recipes_action_list = new String[recipes_action_list_raw.length];

        System.arraycopy(recipes_action_list_raw, 1, recipes_action_list, 1, recipes_action_list_raw.length - 1);
        recipes_action_list[0] = getActivity().getResources().getString(R.string.hint_recipe_type);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, recipes_action_list);

        // attaching data adapter to spinner
        recipeTypeSpinner.setAdapter(dataAdapter);

        recipeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // recipeType changes only through this listener. fieldsMatchRecipe compares it
                // against recipe.type.
                recipeType = AppController.courseIdForIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // tv_recipe_create_step1 is visible only while isRecipeReady is false.
        rootView.findViewById(R.id.tv_recipe_create_step1).setVisibility(appController.isRecipeReady() ? View.GONE : View.VISIBLE);

         // Drops the current step's edits and goes to whatever nextStep was last set to, which may
         // be the current step itself or 10 for finish.
         rootView.findViewById(R.id.btn_recipe_cancel).setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 restoreFields();
             }
        });

        // Targets the following step and saves; the step itself only advances in onRecipeUpdated.
        // Example: on step 2, nextStep becomes 3, the ingredients are sent, and onRecipeUpdated
        // then sets step 3.
        rootView.findViewById(R.id.btn_recipe_submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextStep = recipe.step + 1;
                saveFieldsToRecipe();
            }
        });

        // A recipe with no id has not been saved yet, so it is saved first with step 0 as a
        // marker; onRecipeUpdated sees step 0, copies the new id and then starts the photo request
        // kept in pendingPhotoAction.
        rootView.findViewById(R.id.btn_recipe_addphoto2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (recipe.id == null) {
                    pendingPhotoAction = 1;

                    recipe.step = 0;
                    listener.updateRecipe(recipe);
                } else {
                    listener.addPhoto(Recipe.parseId(recipe.id));
                }
            }
        });

        // Same first-save path as the add button, with pending action 2 leading to loadPhoto.
        rootView.findViewById(R.id.btn_recipe_loadphoto2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (recipe.id == null) {
                    pendingPhotoAction = 2;

                    recipe.step = 0;
                    listener.updateRecipe(recipe);
                } else {
                    listener.loadPhoto(Recipe.parseId(recipe.id));
                }
            }
        });

        // Finishing is requested as nextStep 10, so every dialog choice ends in onFinish: cancel
        // through finishIfDone, discard through restoreFields, and save once onRecipeUpdated sees
        // nextStep 10.
        rootView.findViewById(R.id.btn_recipe_accept1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 nextStep = 10;
                 if (!fieldsMatchRecipe()) {
                     showUnsavedDataDialog(RecipeCreateFragment.this);
                 } else {
                     listener.onFinish();
                 }
            }
        });

        // Finishes without comparing any field.
        rootView.findViewById(R.id.btn_recipe_accept2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onFinish();
            }
        });

        // Each tab sets its step as the target; when the current fields are unchanged, or the tab
        // is the current step, it switches at once without a save. The other three tabs repeat
        // this with their own step.
        rootView.findViewById(R.id.step1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextStep = 1;
                if (!fieldsMatchRecipe()) {
                    showUnsavedDataDialog(RecipeCreateFragment.this);
                } else {
                    recipe.step = nextStep;
                    updateStepView();
                }
            }
        });

        rootView.findViewById(R.id.step2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextStep = 2;
                if (!fieldsMatchRecipe()) {
                    showUnsavedDataDialog(RecipeCreateFragment.this);
                } else {
                    recipe.step = nextStep;
                    updateStepView();
                }
            }
        });

        rootView.findViewById(R.id.step3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextStep = 3;
                if (!fieldsMatchRecipe()) {
                    showUnsavedDataDialog(RecipeCreateFragment.this);
                } else {
                    recipe.step = nextStep;
                    updateStepView();
                }
            }
        });

        rootView.findViewById(R.id.step4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextStep = 4;
                if (!fieldsMatchRecipe()) {
                    showUnsavedDataDialog(RecipeCreateFragment.this);
                } else {
                    recipe.step = nextStep;
                    updateStepView();
                }
            }
        });

        gridView = rootView.findViewById(R.id.gridview);

        // Positions map straight into images, so the adapter must be built from the same array;
        // showImages sets both together.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Logger.debug(TAG, "click on " + images[position].path);

                listener.selectImage(images[position].id);
            }
        });

        // This comes last: when the host answers through showRecipeDetail, that method needs
        // recipeTypeSpinner already set.
        if (editRecipeId != 0) {
            listener.loadPrivateRecipe(editRecipeId);
        }
    }

    /**
     * Adds no items of its own; the existing menu is only trimmed in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    // true when the current step's fields still match the stored recipe
    public boolean fieldsMatchRecipe() {
        // Starts true, so step 4, or any step without a text field, always reports a match.
        boolean ret = true;
        EditText editText;
        String string;
        String stringRecipe;

        // When the target is the current step there is nothing to leave, so no comparison is made.
        // Stored null text counts as empty: an empty name field matches a null title. On step 1 a
        // changed course type alone makes the result false.
        if (nextStep != recipe.step) {
            switch (recipe.step) {
                case 1:
                    editText = rootView.findViewById(R.id.et_recipe_name);
                    string = editText.getText().toString();
                    stringRecipe = recipe.title;
                    if (stringRecipe == null)
                        stringRecipe = "";
                    ret = string.equals(stringRecipe);

                    if (recipeType != recipe.type)
                        ret = false;
                    break;
                case 2:
                    editText = rootView.findViewById(R.id.et_recipe_ingredients);
                    string = editText.getText().toString();
                    stringRecipe = recipe.ingredients;
                    if (stringRecipe == null)
                        stringRecipe = "";
                    ret = string.equals(stringRecipe);
                    break;
                case 3:
                    editText = rootView.findViewById(R.id.et_recipe_process);
                    string = editText.getText().toString();
                    stringRecipe = recipe.process;
                    if (stringRecipe == null)
                        stringRecipe = "";
                    ret = string.equals(stringRecipe);
                    break;
            }
        }
        return ret;
    }

    /**
     * Hides help_recipe_create_4 once there is at least one picture; an empty array leaves it
     * showing. A new adapter is built on each call from the same array that grid clicks index
     * into.
     */
    public void showImages(Picture[] images) {
        if (images.length > 0) {
            rootView.findViewById(R.id.help_recipe_create_4).setVisibility(View.GONE);
        }

        this.images = images;
        imageAdapter = new RecipeGridAdapter(getActivity(), this.images);

        gridView.setVisibility(View.VISIBLE);
        gridView.setAdapter(imageAdapter);
    }

    /**
     * Replaces the working recipe with the one given but keeps the current step, or 1 when there
     * was no recipe before, so a reload does not move the editor. The given recipe must not be
     * null, since its fields are read right after.
     */
    public void showRecipeDetail(Recipe recipe) {
        Logger.debug(TAG, "TODO:onCoreRecipeDetail ... vedere se alla fine srve questa sporca");

        int step = 1;
        if (this.recipe != null) {
            step = this.recipe.step;
        }
        if (recipe == null) {
            Logger.debug(TAG, "TODO: CAZZO recipe null");
        }
        this.recipe = recipe;
        this.recipe.step = step;

        EditText et = rootView.findViewById(R.id.et_recipe_name);
        et.setText(this.recipe.title);

        int index = this.recipe.type;
        // A negative type leaves the spinner as it is; otherwise the course id is turned into a
        // spinner position. All three text fields are then filled regardless of step before the
        // view is redrawn.
        if (index >= 0) {
            index = AppController.indexForCourse(index);

            recipeTypeSpinner.setSelection(index);
        }

        et = rootView.findViewById(R.id.et_recipe_ingredients);
        et.setText(this.recipe.ingredients);

        et = rootView.findViewById(R.id.et_recipe_process);
        et.setText(this.recipe.process);

        updateStepView();
    }

    /**
     * Reloads the picture list for the current recipe; recipe.id must be set by then.
     */
    public void onPictureAdded() {
        Logger.debug(TAG, "onCoreRecipePictureAdded");

        listener.loadPictures(Recipe.parseId(recipe.id));
    }

    /**
     * Step 0 marks a save started by a photo button: the new id is copied into the working recipe,
     * the step is set to nextStep, and the pending photo request runs once, without redrawing.
     * Otherwise the step advances by one if it already equals nextStep, the editor finishes if
     * nextStep is 10, and else it jumps to nextStep. Example: submit on step 1 sets nextStep 2;
     * recipe.step 1 differs from 2, so it becomes 2 and step 2 is shown.
     */
    public void onRecipeUpdated(Recipe recipe) {
        Logger.debug(TAG, "onCoreRecipeUpdated (ID = " + recipe.id + ") (_remoteID = " + recipe.remoteId + ") (step = " + recipe.step + ") (next step = " + nextStep + ")");

        if (recipe.step == 0) {
            this.recipe.id = recipe.id;
            this.recipe.step = nextStep;

            if (pendingPhotoAction == 1) {
                listener.addPhoto(Recipe.parseId(recipe.id));
            } else if (pendingPhotoAction == 2) {
                listener.loadPhoto(Recipe.parseId(recipe.id));
            }

            pendingPhotoAction = 0;
        } else {
            if (this.recipe.step == nextStep) {
                this.recipe.step++;
            } else if (nextStep == 10) {
                listener.onFinish();
            } else {
                this.recipe.step = nextStep;
            }
            updateStepView();
        }
    }
}
