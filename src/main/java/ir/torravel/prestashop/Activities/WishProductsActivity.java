/*
 * Shows the customer's wish list from the static response the caller fills, and lets rows be
 * removed. confirmRemove asks the user, stores the row index in positionToRemove and sends a
 * remove_wish_product request. The answer arrives through onWishProductResult. It is checked for a
 * failed decode and for errors at the top level and in data, in that order, then the row is
 * dropped from the shared products list. The adapter is told about the removal, or the empty state
 * replaces the list once nothing is left. Because the title and response are static, they must be
 * set before the activity starts and stay shared with the caller.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.productlist.WishProductAdapter;

import java.util.HashMap;

/**
 * The customer's wish list. ApiActivity.showWishProducts sets title and wishProductsResponse (a
 * non-empty products list) before the start.
 */
public class WishProductsActivity extends CartAwareActivity {
    public static String title;
    public static WishProduct.GetWishProductsResponse wishProductsResponse;

    private RecyclerView list;
    private WishProductAdapter adapter;
    /**
     * Row of the remove_wish_product request under way; -1 when none.
     */
    private int positionToRemove = -1;

    /**
     * The empty-state button gets a listener that closes the screen. It is set after
     * showEmptyState, which receives null as its listener.
     */
    private void showEmptyList() {
        list.setVisibility(View.GONE);
        showEmptyState(wishProductsResponse.data.empty_message, Tr.trans("Back"), null);
        emptyViewButton.setOnClickListener(view -> finish());
    }

    /**
     * Called by the adapter's remove button; asks first.
     */
    public void confirmRemove(int position) {
        // Stale or out-of-range positions from the adapter are ignored without a dialog.
        if (position < 0 || position >= wishProductsResponse.data.products.size()) return;
        ProductCore.ProductItem item = wishProductsResponse.data.products.get(position);
        ToolsCore.showDialogYesNo(this, String.format(Tr.trans("Delete \"%s\"?"), item.name), (dialog, which) -> {
            // Stored only when the user agrees, so cancelling leaves positionToRemove at -1.
            positionToRemove = position;
            HashMap<String, String> params = new HashMap<>();
            params.put("id_product", String.valueOf(item.id_product));
            params.put("id_product_attribute", String.valueOf(item.id_product_attribute));
            // The handle from sendRequest is kept in the inherited tag field.
            tag = RequestHelper.sendRequest(this, "remove_wish_product", params);
        });
    }

    /**
     * CartAwareActivity routes the remove_wish_product answer here.
     */
    @Override
    protected void onWishProductResult(String content, String action) {
        // Other wish-product actions reaching this method are ignored.
        if (!"remove_wish_product".equals(action)) return;
        WishProduct.SwitchWishProductResponse response = ToolsCore.jsonDecode(content, WishProduct.SwitchWishProductResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // The range is checked again because the list may have changed while the request was under
        // way. With -1 nothing is removed, but the message is still shown.
        if (positionToRemove >= 0 && positionToRemove < wishProductsResponse.data.products.size()) {
            wishProductsResponse.data.products.remove(positionToRemove);
            // Removing the last row switches to the empty state instead of notifying the adapter.
            if (wishProductsResponse.data.products.size() == 0) showEmptyList();
            else adapter.notifyItemRemoved(positionToRemove);
        }
        // Cleared on every success path so a later answer cannot remove a row twice.
        positionToRemove = -1;
        ToolsCore.displayInfo(response.data.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started without a response set, the screen closes at once.
        if (wishProductsResponse == null || wishProductsResponse.data == null || wishProductsResponse.data.products == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_customer_list);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        bindViews();

        list = findViewById(R.id.customerListRecyclerView);
        // With no products, no adapter is created. positionToRemove can then never pass the range
        // check, so the null adapter is never touched.
        if (wishProductsResponse.data.products.size() == 0) {
            showEmptyList();
            return;
        }
        adapter = new WishProductAdapter(this, wishProductsResponse.data.products);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.setAdapter(adapter);
    }
}
