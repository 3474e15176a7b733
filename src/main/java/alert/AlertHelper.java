/*
 * Shows AlertDialogs titled with the app name on a given activity, all built by one helper that
 * sets the message and whether back or outside taps dismiss the dialog. A plain alert only offers
 * OK, and the exit dialog finishes the activity on OK. The confirmation reports its action code to
 * the activity, so that activity must implement AlertListener for the cast in its click handler to
 * succeed.
 */
package alert;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import net.soltarel.vankitchen.R;

/**
 * Message, exit and confirmation dialogs.
 */
public class AlertHelper {

    public interface AlertListener {
        void onAlertAction(int action);
    }

    private AlertDialog.Builder builder(Activity activity, int messageRes, boolean cancelable) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(messageRes)
                .setCancelable(cancelable);
    }

    // alertId is the code the message stands for
    public void showAlert(Activity activity, int messageRes, int alertId, boolean cancelable) {
        // With a null listener, OK only dismisses the dialog.
        builder(activity, messageRes, cancelable).setPositiveButton(android.R.string.ok, null).show();
    }

    // ok closes the activity
    public void showExit(final Activity activity, int messageRes, boolean cancelable) {
        builder(activity, messageRes, cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK closes the activity; Cancel has a null listener and just
                        // dismisses.
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // the button calls the activity, an AlertListener, back with actionId
    public void showConfirm(final Activity activity, final int actionId, int messageRes, int buttonRes) {
        // Confirmations are always cancelable, and dismissing or pressing Cancel sends no
        // callback.
        builder(activity, messageRes, true)
                .setPositiveButton(buttonRes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertListener) activity).onAlertAction(actionId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
