/*
 * Lists best-selling products by giving the shared product-list base the request action
 * "get_best_sales_products" and a translated "Top sellers" toolbar title.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.Tr;

public class BestSalesProductsActivity extends CommonProductListActivity {
    @Override
    public String getRequestAction() {
        return "get_best_sales_products";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_product_list);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Top sellers"));
        // Views are initialized only after the layout is set, and resetPaging then starts the
        // product request.
        super.initViews();
        resetPaging();
    }
}
