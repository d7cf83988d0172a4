/*
 * Lists product alerts from a statically handed-in response and lets the user delete them one at a
 * time. Choosing a product prompts for confirmation, records its list position and sends
 * remove_alert with the product and attribute ids. onAlertResult then checks the reply and removes
 * the recorded position. When the list is empty at the start or after the last removal, an empty
 * view is shown instead, with a Back button that closes the activity.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.productlist.AlertAdapter;

import java.util.HashMap;

public class AlertsActivity extends CartAwareActivity {
    public static String title;
    /**
     * Set before the activity starts; it finishes if this is null or lacks data or products.
     */
    public static ProductAlert.GetAlertsResponse alertsResponse;
    private RecyclerView alertList;
    private LinearLayout emptyContainer;
    private AlertAdapter mAdapter;
    /**
     * List position recorded when a deletion is confirmed. It is used by removeAlertAtPosition
     * once the server reply succeeds.
     */
    private int positionToDelete;

    /**
     * Removing the last item switches to the empty view without notifying the adapter, since the
     * list is hidden from then on.
     */
    private void removeAlertAtPosition() {
        alertsResponse.data.products.remove(positionToDelete);
        if (alertsResponse.data.products.size() == 0)
            showEmptyView();
        else
            mAdapter.notifyItemRemoved(positionToDelete);
    }

    private void setupList() {
        mAdapter = new AlertAdapter(this, alertsResponse.data.products);
        alertList.setAdapter(mAdapter);
        alertList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    protected void bindViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        alertList = findViewById(R.id.commonRecyclerView);
        TextView emptyLabel = findViewById(R.id.emptyViewLabel);
        HomeLayoutBuilder.setStyledText(emptyLabel, alertsResponse.data.empty_message);
        CustomButton backButton = findViewById(R.id.emptyViewButton);
        backButton.setText(Tr.trans("Back"));
        HomeLayoutBuilder.styleMainButton(backButton, true);
        backButton.setOnClickListener((view) -> finish());
    }

    /**
     * The adapter is only created for a non-empty list; an initially empty list goes straight to
     * the empty view.
     */
    private void loadAlerts() {
        if (alertsResponse == null || alertsResponse.data == null || alertsResponse.data.products == null) {
            finish();
            return;
        }
        bindViews();
        if (alertsResponse.data.products.size() == 0)
            showEmptyView();
        else
            setupList();
    }

    protected void showEmptyView() {
        alertList.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProductEvent(int productId, int productAttributeId, String productName, int position) {
        ToolsCore.showDialogYesNo(this, String.format(Tr.trans("Delete \"%s\"?"), productName), (dialog, which) -> {
            positionToDelete = position;
            HashMap<String, String> map = new HashMap<>();
            map.put("id_product", String.valueOf(productId));
            map.put("id_product_attribute", String.valueOf(productAttributeId));
            tag = RequestHelper.sendRequest(this, "remove_alert", map);
        });
    }

    @Override
    protected void onAlertResult(String content, String action) {
        ProductAlert.SwitchAlertResponse response = ToolsCore.jsonDecode(content, ProductAlert.SwitchAlertResponse.class);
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
        removeAlertAtPosition();
        ToolsCore.displayInfo(response.data.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_recycler_view);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        loadAlerts();
    }
}
