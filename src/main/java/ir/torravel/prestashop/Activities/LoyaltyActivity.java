/*
 * Shows a customer's loyalty points from values placed in static fields before the screen opens:
 * an optional summary message above a vertical list of orders, or an empty state with a Back
 * button when there are no orders. onCreate reads title and response only once, so both must be
 * assigned before the activity starts. Without a response or its data, the screen closes at once.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.productlist.LoyaltyAdapter;

/**
 * Loyalty points. AccountOptionsActivity sets title and response (a non-empty orders list)
 * before the start. The answer's message (the points summary, e.g. the total and its value) heads
 * the list of orders with their points.
 */
public class LoyaltyActivity extends ApiActivity {
    /**
     * Static, so these values are never cleared by this class and stay set after the screen
     * closes, until they are assigned again.
     */
    public static String title;
    public static LoyaltyCore.GetLoyaltyResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a missing response closes the screen without inflating
        // the layout.
        if (response == null || response.data == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_customer_list);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        bindViews();

        TextView header = findViewById(R.id.customerListLabelHeader);
        // When the message is blank, the header is left as the layout sets it; otherwise
        // displayDigits is applied to the message before it is styled.
        if (!ToolsCore.isNullOrWhiteSpace(response.data.message)) {
            HomeLayoutBuilder.setStyledText(header, ToolsCore.displayDigits(response.data.message));
            header.setTypeface(HomeLayoutBuilder.loadFont(this));
            header.setVisibility(View.VISIBLE);
        }

        RecyclerView list = findViewById(R.id.customerListRecyclerView);
        // A null orders list and an empty one take the same path to the empty state.
        if (response.data.orders == null || response.data.orders.size() == 0) {
            list.setVisibility(View.GONE);
            showEmptyState(response.data.empty_message, Tr.trans("Back"), null);
            // The button of the empty state only closes the screen.
            emptyViewButton.setOnClickListener(view -> finish());
            return;
        }
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter receives the whole data object as well as its orders list.
        list.setAdapter(new LoyaltyAdapter(this, response.data.orders, response.data));
    }
}
