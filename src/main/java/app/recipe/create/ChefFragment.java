/*
 * Shows an edit form for the current user's chef details (first name, last name, email) and
 * reports the result to the host activity through OnChefFragmentListener. The fields are prefilled
 * in onCreateView from the user held by the AppController singleton. The buttons are wired in
 * onActivityCreated, so both steps rely on rootView having been inflated first. Submitting
 * unchanged text is reported as a cancel; otherwise a new Chef built from the fields is handed to
 * onSave. The listener is set on attach and cleared on detach, and rootView is cleared when the
 * view is destroyed.
 */
package app.recipe.create;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.controller.AppController;
import net.soltarel.vankitchen.R;
import app.recipe.Chef;

/**
 * The class that represents fragment with their chef's fields
 */
public class ChefFragment extends Fragment {

    private static final String  TAG                     = ChefFragment.class.getSimpleName();
    
    /**
     * Interface to be implemented by host activities.
     * To handle save and cancel button clicks
     */
    public interface OnChefFragmentListener {
        public void onChefCancel();
        /**
         * Receives a new Chef built from the form; this fragment does not keep or persist it, so
         * storing it is left to the host.
         */
        public void onSave(Chef chef);
    }
    
    private  OnChefFragmentListener      listener    = null;
    private  View                        rootView    = null;
    private  AppController               appController     = null;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time when the host does not implement the listener, so the
            // button handlers can call listener without a type check.
            listener = (OnChefFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChefFragmentListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onPrepareOptionsMenu to be called, which is where the host's menu items are
        // hidden while this form is shown.
        setHasOptionsMenu(true);
        
        appController = AppController.getInstance();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chef, container, false);
        
        // With no user yet, all three inputs start as empty text.
        Chef savedChef = appController.getUser();
        
        EditText name = rootView.findViewById(R.id.et_chef_name);
        name.setText(savedChef == null ? "" : savedChef.firstName);
        
        EditText surname = rootView.findViewById(R.id.et_chef_surname);
        surname.setText(savedChef == null ? "" : savedChef.lastName);
        
        EditText email = rootView.findViewById(R.id.et_chef_email);
        email.setText(savedChef == null ? "" : savedChef.email);
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Activity activity = getActivity();
        activity.setTitle(activity.getResources().getString(R.string.action_person));
        
        
        // Captured once here: the submit handler compares the typed text against this snapshot,
        // while the id below is read again from AppController at click time.
        final Chef savedChef = appController.getUser();
        
        Button btnSubmit = rootView.findViewById(R.id.btn_chef_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) rootView.findViewById(R.id.et_chef_name)).getText().toString();
                String surname = ((EditText) rootView.findViewById(R.id.et_chef_surname)).getText().toString();
                String email = ((EditText) rootView.findViewById(R.id.et_chef_email)).getText().toString();
                
                // A field counts as unchanged only when its saved value is non-null and equals the
                // entered text, so a null saved value, or no saved chef, always counts as changed.
                if( savedChef != null &&
                    ( savedChef.firstName != null && savedChef.firstName.equals(name)) &&
                    ( savedChef.lastName != null && savedChef.lastName.equals(surname)) &&
                    ( savedChef.email != null && savedChef.email.equals(email))

                ) {
                    // Example: with saved values "A", "B" and "c@d", typing back exactly those
                    // three texts lands here, so nothing is saved.
                    listener.onChefCancel();
                    return;
                    
                }
                Chef newChef = new Chef();
                // The id is taken from the current session user, so the edited chef keeps the
                // saved user's identity; with no user yet it stays 0.
                if (appController.getUser() != null) newChef.id = appController.getUser().id;
                newChef.firstName = name;
                newChef.lastName = surname;
                newChef.email = email;
                
                // Changing only one field still sends all three current texts, because the new
                // Chef is filled from every input.
                listener.onSave(newChef);
            }
        });
        
        Button btnCancel = rootView.findViewById(R.id.btn_chef_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChefCancel();
            }
        });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // do nothing
    }
    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu(menu);
        // These three host menu items are hidden while the form is shown, and nothing in this
        // fragment makes them visible again.
        menu.findItem(R.id.search_recipes_list).setVisible(false);
        menu.findItem(R.id.action_create).setVisible(false);
        menu.findItem(R.id.action_person).setVisible(false);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // The click handlers read rootView, so they only work while the view exists; it is set
        // again on the next onCreateView.
        this.rootView = null;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        listener = null;
    }
}
