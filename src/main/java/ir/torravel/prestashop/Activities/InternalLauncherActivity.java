/*
 * Routes a notification tap. When MainActivity is not active, it starts SplashActivity with all of
 * the notification's extras copied over. Otherwise it opens the target in the running app through
 * openFromIntent. Either way it finishes itself at once.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;

import ir.torravel.prestashop.Classes.ApiActivity;

/**
 * Started by tapping a push notification (FBMessagingService), with every data pair of the message
 * as a String extra (id_product, id_product_attribute, id_category, ...). It shows nothing itself.
 */
public class InternalLauncherActivity extends ApiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainActivity.isActive) {
            // The app starts as usual; StartupRouter.openMain turns the string ids into the routing
            // extras of MainActivity.
            Intent intent = new Intent(this, SplashActivity.class);
            Bundle extras = getIntent().getExtras();
            // A tap without extras still starts the splash, only without routing data.
            if (extras != null) intent.putExtras(extras);
            startActivity(intent);
        } else {
            // The app is running: open the product or category of the message over it.
            openFromIntent();
        }
        // Runs on both branches, so this activity never stays open behind what it launched.
        finish();
    }
}
