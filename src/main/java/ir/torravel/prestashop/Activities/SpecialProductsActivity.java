/*
 * Lists discounted products through the shared product list base: it sends the
 * "get_special_products" action and sets the common layout and toolbar title. initViews is called
 * before resetPaging.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.Tr;

/**
 * Special products activity
 */

public class SpecialProductsActivity extends CommonProductListActivity {
    //region Common Methods
    @Override
    public String getRequestAction() {
        return "get_special_products";
    }
    //endregion

    //region Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutBuilder.applyLocale(this);

        setContentView(R.layout.common_product_list);

        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Price drop"));

        super.initViews();
        resetPaging();
    }
    //endregion
}
