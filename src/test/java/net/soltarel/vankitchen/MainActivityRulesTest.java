/*
 * Robolectric tests that drive the main activity through the shared host helper and check two
 * behaviours. The first is the title chosen for unusual course indices, together with declining
 * the exit prompt. The second is how error codes given to the controller become alert dialogs or
 * are ignored. Each test starts the device online and launches the activity, then calls the
 * controller or the activity directly and reads the message view of the latest dialog. The
 * controller is a process-wide singleton, so the tests rely on it tracking both the visible
 * activity and the current fragment name across calls.
 */
package net.soltarel.vankitchen;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.controller.AppController;
import app.recipe.create.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {

    /**
     * Reads the body text of the most recently shown dialog, which is how each expected alert is
     * identified below.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The controller records the current screen by fragment class simple name, so results are
     * compared against getSimpleName().
     */
    private static String screen() {
        return AppController.getInstance().getCurrentFragmentName();
    }

    /**
     * Checks the fragment actually placed in the container, unlike screen(), which reports only
     * what the controller recorded.
     */
    private static boolean shows(MainActivity main, Class<?> screen) {
        return screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void typeTitlesFallBackAndCancellingTheExitKeepsTheApp() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        // Index -1 gives the Latest title, while both 6 and -2 fall back to the app's name.
        assertEquals(List.of("Latest", "VanKitchen", "VanKitchen"),
                List.of(main.getRecipeTypeTitle(-1), main.getRecipeTypeTitle(6), main.getRecipeTypeTitle(-2)));

        // Back on the list screen opens the exit prompt; its negative button must close the dialog
        // without finishing the activity.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // An always-true wait, used throughout as a settle step so that work posted by the click
        // runs before the checks.
        AppHost.waitFor(() -> true);
        assertFalse(exit.isShowing() || main.isFinishing());
        assertEquals(RecipesListFragment.class.getSimpleName(), screen());
    }

    /** Errors as the controller routes them to the main screen, and what the screen does with each. */
    @Test
    public void serviceErrorsAlertByCodeAndAFailedRecipeLoadLeavesTheScreen() throws Exception {
        AppHost.device(true);
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> AppHost.rows(main).size() == 5);
        AppController c = AppController.getInstance();
        String generic = main.getString(R.string.alert_service_not_avail);
        // Each row is code, detail text and expected message: 5 and 9 have their own strings,
        // while 6 and 14 show the generic service message, with a null detail accepted for 6.
        Object[][] alerts = {{5, "", main.getString(R.string.alert_on_recipeaddimage)}, {6, null, generic},
                {9, "", main.getString(R.string.alert_on_privaterecipeadd)}, {14, "", generic}};
        for (Object[] a : alerts) {
            c.onError((Integer) a[0], (String) a[1]);
            AppHost.waitFor(() -> true);
            assertEquals("code " + a[0], a[2], message());
            // Dismissing each alert makes the next lookup of the latest dialog read the next alert
            // rather than this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Code 6 is raised off the main thread; join makes sure the call has returned before the
        // screen is detached.
        Thread network = new Thread(() -> c.onError(6, null));
        network.start();
        network.join();
        c.setVisibleActivity(null, 0); // the screen goes before the posted alert runs
        AppHost.waitFor(() -> true);
        // The alert is still expected even though no activity was visible when the posted work
        // ran.
        assertEquals(generic, message());
        ShadowDialog.getLatestDialog().dismiss();
        // Reattaching with the main layout id makes later codes route to this activity again.
        c.setVisibleActivity(main, R.layout.activity_main);
        // Any new alert would replace this reference, so the assertSame below proves that none of
        // the following codes showed one.
        Dialog last = ShadowDialog.getLatestDialog();
        for (int code : new int[] {7, 50, 1, 8, 10, 19}) c.onError(code, ""); // not for this screen
        for (int code : new int[] {1, 8, 10}) main.onServiceError(code, ""); // silent here
        AppHost.waitFor(() -> true);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(RecipesListFragment.class.getSimpleName(), screen());

        for (Object[] a : new Object[][] {{3, "", main.getString(R.string.alert_on_recipedetail)}, {17, null, generic}}) {
            // Opening Spritz puts the detail fragment in the container, which is the state in
            // which codes 3 and 17 apply.
            AppHost.list(main).performItemClick(null, AppHost.rows(main).indexOf("Spritz"), 0);
            AppHost.waitFor(() -> shows(main, RecipeDetailFragment.class));
            // A failed detail load must pop back to the list before it alerts: 3 has its own
            // message and 17 shows the generic one.
            c.onError((Integer) a[0], (String) a[1]);
            AppHost.waitFor(() -> shows(main, RecipesListFragment.class));
            assertEquals("code " + a[0], a[2], message());
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(RecipesListFragment.class.getSimpleName(), screen());
        }
    }
}
