package net.soltarel.vankitchen;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import alert.AlertHelper;
import app.controller.AppController;
import app.recipe.RecipeManager;

/**
 * The start: sets up the session and the local database through RecipeManager, then opens
 * MainActivity once loading has finished.
 */
public class SplashActivity extends AppCompatActivity {

    private final AlertHelper alertHelper = new AlertHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppController controller = AppController.getInstance();
        controller.setVisibleActivity(this, R.layout.activity_splash);
        controller.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        controller.setAutoSync(AppController.isOnline(this));

        RecipeManager manager = RecipeManager.getInstance();
        manager.setView(controller);
        manager.setSession(controller.createSession());
        manager.init();
    }

    // loading has finished; AppController may call this from a worker thread
    public void markReady() {
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    // code 7: the sign-in failed, code 50: no storage for the database
    public void handleResult(final int code, String error) {
        runOnUiThread(new Runnable() {
            public void run() {
                alertHelper.showAlert(SplashActivity.this,
                        code == 50 ? R.string.alert_no_storage : R.string.alert_on_login, code, false);
            }
        });
    }
}
