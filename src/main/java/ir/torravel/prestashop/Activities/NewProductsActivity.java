/*
 * Lists the shop's new products on the shared paged product-list screen, requesting pages with the
 * "get_new_products" action under a translated title.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.CoreClasses.Tr;

public class NewProductsActivity extends CommonProductListActivity {


    @Override
    public String getRequestAction() {
        return "get_new_products";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_product_list);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("New products"));
        // Views must be initialised before resetPaging starts loading the first page.
        super.initViews();
        resetPaging();
    }

}
