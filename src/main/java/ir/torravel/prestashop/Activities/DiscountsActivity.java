/*
 * Lists the customer's vouchers with DiscountAdapter, fed from the static discountsResponse, or
 * shows the response's message with a Back button when the list is empty.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.productlist.DiscountAdapter;

/**
 * The customer's vouchers. AccountOptionsActivity sets title and discountsResponse (a non-empty
 * cart_rules list) before the start.
 */
public class DiscountsActivity extends ApiActivity {
    public static String title;
    public static CartRuleCore.GetCustomerCartRulesResponse discountsResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a response the screen closes before any layout is set.
        if (discountsResponse == null || discountsResponse.data == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_customer_list);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        // Runs before the list and empty-state code below, which use the views it binds.
        bindViews();

        RecyclerView list = findViewById(R.id.customerListRecyclerView);
        if (discountsResponse.data.cart_rules == null || discountsResponse.data.cart_rules.size() == 0) {
            list.setVisibility(View.GONE);
            // The server's message explains the empty list, and the Back button here only closes
            // the screen.
            showEmptyState(discountsResponse.data.message, Tr.trans("Back"), null);
            emptyViewButton.setOnClickListener(view -> finish());
            return;
        }
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter gets the whole data object as well as the rule list.
        list.setAdapter(new DiscountAdapter(this, discountsResponse.data.cart_rules, discountsResponse.data));
    }
}
