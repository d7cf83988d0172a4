/*
 * Base activity for start-up screens, opening the login, main, update or welcome screen. openMain
 * passes shopInfo to the main screen and forwards any navigation target found in this activity's
 * launch extras. Login is started for a result with request code 1, and onActivityResult then
 * opens the main screen or calls showRetry, which subclasses may override.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WelcomeActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;

@SuppressLint("Registered")
public class StartupRouter extends ApiActivity {


    /**
     * Shared statically; openMain copies it into MainActivity.shopInfo before starting that
     * screen.
     */
    public static WebServiceCore.GetShopInfoResponse shopInfo;

    private void addOrderHistoryExtra(Intent intent) {
        intent.putExtra("gotoOrderHistory", "yes");
    }

    private void addCategoryExtra(Intent intent, int id) {
        intent.putExtra("gotoCategoryPage", "yes");
        intent.putExtra("id_category", id);
    }

    private void addProductExtra(Intent intent, int id, int id_product_attribute) {
        intent.putExtra("gotoProductPage", "yes");
        intent.putExtra("id_product", id);
        intent.putExtra("id_product_attribute", id_product_attribute);
    }

    /**
     * Request code 1 must match the check in onActivityResult; the noGuest extra is passed to the
     * login screen.
     */
    protected void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("noGuest", true);
        startActivityForResult(intent, 1);
    }

    /**
     * A forced login that succeeds goes on to the home screen; a cancelled one leaves this screen
     * to try again, with its retry shown where it has one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            openMain();
            finish();
        } else if (requestCode == 1) {
            showRetry();
        }
    }

    /**
     * The splash shows its Retry and Close buttons; the other start-up screens stay as they are.
     */
    protected void showRetry() {
    }

    protected void openMain() {
        MainActivity.shopInfo = shopInfo;
        Intent intent = new Intent(this, MainActivity.class);

        // Flags set to "yes" take precedence in this order: order history, product, category, and
        // their ids are read as ints. Without a flag, ids are read as strings and parsed with a
        // fallback of 0, and a product id above zero wins over a category id. E.g. id_product "12"
        // with id_category "5" opens product 12.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String gotoOrderHistory = extras.getString("gotoOrderHistory");
            String gotoProductPage = extras.getString("gotoProductPage");
            String gotoCategoryPage = extras.getString("gotoCategoryPage");
            if (gotoOrderHistory != null && gotoOrderHistory.equals("yes")) {
                addOrderHistoryExtra(intent);
            } else if (gotoProductPage != null && gotoProductPage.equals("yes")) {
                int id = extras.getInt("id_product");
                int id_product_attribute = extras.getInt("id_product_attribute");
                addProductExtra(intent, id, id_product_attribute);
            } else if (gotoCategoryPage != null && gotoCategoryPage.equals("yes")) {
                int id = extras.getInt("id_category");
                addCategoryExtra(intent, id);
            } else {
                int id = ToolsCore.safeInt(extras.getString("id_product"), 0);

                int id_product_attribute = ToolsCore.safeInt(extras.getString("id_product_attribute"), 0);

                int id_category = ToolsCore.safeInt(extras.getString("id_category"), 0);

                if (id > 0) {
                    addProductExtra(intent, id, id_product_attribute);
                } else if (id_category > 0) {
                    addCategoryExtra(intent, id_category);
                }
            }
        }

        // With no extras or no matching target, the main screen opens with no extra navigation.
        startActivity(intent);
    }

    protected void openUpdate() {
        Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
    }

    protected void openWelcome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }
}
