/*
 * Entry point for outside launches: either an intent carrying a data URI, or one whose action ends
 * in "launchfrombrowser" with extras. After handling the intent, `onCreate` always calls `finish`.
 * From the extras, the first matching target wins: payment success, then product, then category.
 * When `G.isCookieMissing()` is true, the target is passed to `SplashActivity` as "yes" flag
 * extras; otherwise `ToolsCore` opens it directly.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

import java.util.List;

public class LauncherActivity extends AppCompatActivity {

    /**
     * `SplashActivity` is started only when `MainActivity.isActive` is false; otherwise nothing is
     * launched.
     */
    private void handleUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        List<String> params = uri.getPathSegments();
        if (!MainActivity.isActive) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            startActivity(splashIntent);
        }
    }

    private void handleExtras(Bundle extras) {
        // Missing keys read as false or 0, so an absent id is treated as "no target".
        boolean success = extras.getBoolean("success");
        int id_product = extras.getInt("id_product");
        int id_product_attribute = extras.getInt("id_product_attribute");
        int id_category = extras.getInt("id_category");
        // start through the splash screen, which forwards to the requested page
        if (G.isCookieMissing()){
            Intent intent=new Intent(this,SplashActivity.class);
            // The checks run in order. For example, `success` true with `id_product` 5 sends only
            // the order history flag, and the product id is never added.
            if (success){
                intent.putExtra("gotoOrderHistory","yes");
                startActivity(intent,extras);
                finish();
                return;
            }

            if (id_product>0){
                intent.putExtra("gotoProductPage","yes");
                intent.putExtra("id_product",id_product);
                intent.putExtra("id_product_attribute",id_product_attribute);
                startActivity(intent,extras);
                finish();
                return;

            }

            if (id_category>0){
                intent.putExtra("gotoCategoryPage","yes");
                intent.putExtra("id_category",id_category);
                startActivity(intent,extras);
                finish();
                return;
            }
            // With no recognized target, the splash screen starts with no flag extras.
            startActivity(intent,extras);
            finish();
            return;

        }

        // The same order applies when the cookie is present. If nothing matches, nothing is
        // launched and the activity just finishes.
        if (success) {
            ToolsCore.afterPayment(this);
            return;
        }

        if (id_product > 0) {
            ToolsCore.launchProductPage(this, id_product, id_product_attribute);
            return;
        }

        if (id_category > 0) {
            ToolsCore.launchCategoryPage(this, id_category);
            return;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no intent there is nothing to route, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            handleUri(uri);
        } else {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Extras are used only for this action suffix, and only when extras are present.
            // Anything else falls through to `finish`.
            if (action != null && action.endsWith("launchfrombrowser") && extras != null) {
                handleExtras(extras);
            }
        }
        finish();
    }
}
