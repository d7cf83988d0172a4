/*
 * Loads the category list from the server and shows it as a grid or a list, chosen by the global
 * configuration's categories_type. onCreate binds views and calls loadCategories, which checks the
 * network and sends "get_categories". The reply arrives through handleResponse. It is decoded in
 * showCategoriesResponse and, if it has no errors, stored and rendered by showCategories. Errors
 * are displayed, and failed requests show a retry message whose button runs loadCategories again.
 */
package ir.torravel.prestashop.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.productlist.CategoryGridAdapter;
import ir.torravel.prestashop.productlist.CategoryListAdapter;

public class CategoriesActivity extends ApiActivity {
    /**
     * Set only from a reply that passed every error check; showCategories reads its layout
     * settings and categories.
     */
    private CategoryCore.GetCategoriesResponse response;
    private RecyclerView recyclerView;

    private void setupViews() {
        bindViews();
        this.emptyViewButton.setOnClickListener(view -> {
            // State 1: the empty view offers a retry
            if (emptyViewState == 1) {
                loadCategories();
            }
        });
        this.recyclerView = findViewById(R.id.recyclerViewCategories);
        this.recyclerView.setBackgroundColor(Color.WHITE);
    }

    private void showCategories() {
        int itemsInRow;
        int height;
        if (G.getConfiguration().categories_type == CategoryCore.CategoriesTypes.Grid) {
            // Mobile and Phablet have their own item counts and heights; every other screen size
            // uses the tablet values.
            switch (ToolsCore.detectScreenSize(this)) {
                case Mobile:
                    itemsInRow = this.response.data.layout.items_in_mobile;
                    height = this.response.data.layout.height_in_mobile;
                    break;
                case Phablet:
                    itemsInRow = this.response.data.layout.items_in_phablet;
                    height = this.response.data.layout.height_in_phablet;
                    break;
                default:
                    itemsInRow = this.response.data.layout.items_in_tablet;
                    height = this.response.data.layout.height_in_tablet;
                    break;
            }
            // A zero or negative height falls back to 200 dp before it is converted to pixels.
            if (height <= 0) {
                height = 200;
            }
            int heightPx = ToolsCore.dpToPx(height);
            // At least 1 dp; for example, padding 0 gives 1 dp. The same pixel value pads the
            // recycler on all sides and is passed to the adapter.
            int innerPadding = ToolsCore.dpToPx(Math.max(this.response.data.layout.padding, 1));
            this.recyclerView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            // stretch_image and display_name are int flags, and only the value 1 counts as true.
            this.recyclerView.setAdapter(new CategoryGridAdapter(this, this.response.data.categories, heightPx, innerPadding, this.response.data.layout.stretch_image == 1, this.response.data.layout.display_name == 1, this.response.data.layout.name_position));
            // itemsInRow becomes the span count; GridLayoutManager throws for a span count below
            // 1, so zero or less counts as 1.
            this.recyclerView.setLayoutManager(new GridLayoutManager(this, Math.max(itemsInRow, 1), GridLayoutManager.VERTICAL, false));
        } else {
            this.recyclerView.setAdapter(new CategoryListAdapter(this, this.response.data.categories));
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    private void loadCategories() {
        // When offline, no request is sent and the empty view shows a retry message instead.
        if (RequestHelper.isNetworkUnavailable(this)) {
            showRetryState(Tr.trans("Please check your internet connection."));
            return;
        }
        hideEmptyView();
        showProgressBar();
        // The tag returned by sendRequest is kept in the base class field tag.
        this.tag = RequestHelper.sendRequest(this, "get_categories", null);
    }

    private void showCategoriesResponse(String content) {
        hideProgressBar();
        // The checks run in order: undecodable JSON, top-level errors, missing data, then
        // data-level errors. Only a reply that passes all four is stored and rendered.
        CategoryCore.GetCategoriesResponse decoded = ToolsCore.jsonDecode(content, CategoryCore.GetCategoriesResponse.class);
        if (decoded == null) {
            ToolsCore.operationFailed();
        } else if (decoded.hasError) {
            ToolsCore.displayErrors(this, decoded.errors);
        } else if (decoded.data == null) {
            ToolsCore.operationFailed();
        } else if (!decoded.data.hasError) {
            this.response = ToolsCore.jsonDecode(content, CategoryCore.GetCategoriesResponse.class);
            showCategories();
        } else {
            ToolsCore.displayErrors(this, decoded.data.errors);
        }
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // A response the base class accepts counts as handled for any action, but only
        // get_categories is rendered. A failed get_categories shows the retry message. Other
        // failures go back unhandled.
        if (super.handleResponse(success, tag, action, content)) {
            if ("get_categories".equals(action)) {
                showCategoriesResponse(content);
            }
            return true;
        } else if (!action.equals("get_categories")) {
            return false;
        } else {
            showRetryState(Tr.trans("Operation failed."));
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_categories);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Categories"));
        setupViews();
        // Loading starts after setupViews, so recyclerView and the empty-view button are already
        // bound when the reply or retry state arrives.
        loadCategories();
    }
}
