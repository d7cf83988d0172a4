/*
 * Lists one manufacturer's products, using the shared paged product-list screen. The launching
 * intent supplies the name, used as the initial title, and the id, which is sent with every page
 * request. When the first page arrives, the title is replaced with the server's name, and an info
 * button is shown that opens the manufacturer's description in a web view, if the description is
 * not blank.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.HashMap;

public class ManufacturerActivity extends CommonProductListActivity {

    private String manufacturerName;
    private String manufacturerId;
    private boolean infoButtonBound = false;

    /**
     * Passes the title and HTML through intent extras to the web view screen.
     */
    private void openWebView(String title, String html) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Both values come from the launching intent; the id is read as a string and sent unchanged in
     * getExtraParams.
     */
    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        manufacturerName = extras.getString("name");
        manufacturerId = extras.getString("id_manufacturer");
    }

    @Override
    protected void onProductsReceived(ProductCore.GetProductListData data) {
        // The title is updated with the server's name on every received page.
        HomeLayoutBuilder.setupToolbarTitle(this, data.name);
        // The info button is set up only on the first response; the flag is set even when the
        // description is blank, so later pages do not check again.
        if (infoButtonBound)
            return;
        infoButtonBound = true;
        if (ToolsCore.isNullOrWhiteSpace(data.description))
            return;

        CustomButton info = findViewById(R.id.commonProductListActionsButtonInfo);
        info.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        info.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        info.setVisibility(View.VISIBLE);
        info.setOnClickListener(v -> openWebView(data.name, data.description));
    }

    @Override
    protected String getRequestAction() {
        return "get_products_by_manufacturer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_product_list);
        readExtras();
        HomeLayoutBuilder.setupToolbarTitle(this, manufacturerName);
        // Views are initialised after the layout and title are set, and the first page is
        // requested only after that.
        super.initViews();
        resetPaging();
    }

    @Override
    protected HashMap<String, String> getExtraParams() {
        HashMap<String, String> post = new HashMap<>();
        // Added to every page request so the results are limited to this manufacturer.
        post.put("id_manufacturer", manufacturerId);
        return post;
    }
}
