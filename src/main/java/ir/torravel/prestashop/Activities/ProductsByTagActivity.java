/*
 * Shows a paged product list for one tag: the base list class sends the "get_products_by_tag"
 * action, and getExtraParams adds the tag read from the launching intent.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;

import java.util.HashMap;

public class ProductsByTagActivity extends CommonProductListActivity {
    private String productTag;

    private void readTag(){
        // The launching intent must carry extras with a "tag" string; the same value also becomes
        // the toolbar title.
        productTag= getIntent().getExtras().getString("tag");
    }

    @Override
    public String getRequestAction(){
        return "get_products_by_tag";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_product_list);
        readTag();
        HomeLayoutBuilder.setupToolbarTitle(this, productTag);
        super.initViews();
        resetPaging();
    }

    @Override
    protected HashMap<String, String> getExtraParams(){
        // Returns a new map on each call, holding only the tag.
        HashMap<String, String> params=new HashMap<>();
        params.put("tag", productTag);
        return params;
    }
}
