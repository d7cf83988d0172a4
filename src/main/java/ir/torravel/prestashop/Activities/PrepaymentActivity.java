/*
 * Shows a customer's prepayment wallet: the balance, a list of recent activities, and a recharge
 * button that opens the category configured for top-ups. The data arrives in the static
 * prepaymentResponse, which must be filled before the activity starts; refreshView closes the
 * screen if it or its data is null. Rows in the adapter call back into payPartial and
 * confirmCancelPayment, which send "pay_prepayment" and "cancel_prepayment" requests.
 * handleResponse routes their replies to handleCartResponse, which goes on to checkout with the
 * returned cart, and to handleCancelResponse, which drops the cancelled row and updates the
 * balance.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.PrepaymentCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.productlist.PrepaymentActivitiesAdapter;

import java.util.HashMap;

public class PrepaymentActivity extends ApiActivity {
    /**
     * Shared static state: the adapter is given prepaymentResponse.data, and removeLastActivity
     * edits its activities list in place, so row removals go through this object.
     */
    public static PrepaymentCore.PrepaymentResponse prepaymentResponse;
    public static String pageTitle;
    private PrepaymentActivitiesAdapter activitiesAdapter;
    private RecyclerView activitiesList;
    private LinearLayout emptyContainer;
    private TextView emptyLabel;
    private TextView balanceLabel;
    private CustomButton rechargeButton;

    /**
     * The balance label is updated even when the id is not found. The search is linear; for
     * example, activities with ids [12, 15, 20] and id 15 give idx 1, so that entry is removed and
     * the adapter is told about position 1 alone. When the last row goes, the empty view replaces
     * the list.
     */
    private void removeLastActivity(int idPrepaymentLastActivities, String balance){
        int idx=-1;
        balanceLabel.setText(balance);
        for (int i=0; i<prepaymentResponse.data.activities.size(); i++)
            if (prepaymentResponse.data.activities.get(i).id_prepayment_last_activities== idPrepaymentLastActivities){
                idx=i;
                break;
            }
        // An unknown id leaves the list unchanged; only the balance text changes.
        if (idx==-1) return;
        prepaymentResponse.data.activities.remove(idx);
        activitiesAdapter.notifyItemRemoved(idx);
        if (prepaymentResponse.data.activities.size()==0)
            showEmptyList();
    }

    private void openCategoryPage(){
        if (prepaymentResponse!=null)
            ToolsCore.gotoCategoryPage(PrepaymentActivity.this, prepaymentResponse.data.id_category, prepaymentResponse.data.name_category);
    }

    /**
     * Built only when there is at least one activity; see refreshView.
     */
    private void setupList(){
        activitiesAdapter= new PrepaymentActivitiesAdapter(this, prepaymentResponse.data);
        activitiesList.setAdapter(activitiesAdapter);
        activitiesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    private void setupViews(){
        CustomButton lowerEmptyButton=findViewById(R.id.emptyViewButton);
        lowerEmptyButton.setVisibility(View.GONE);
        emptyContainer=findViewById(R.id.emptyViewContainer);
        emptyLabel=findViewById(R.id.emptyViewLabel);
        activitiesList=findViewById(R.id.commonRecyclerView);
        balanceLabel=findViewById(R.id.prepaymentLabelBalance);
        rechargeButton=findViewById(R.id.prepaymentButtonAdd);
        HomeLayoutBuilder.applyDefaultTextColor(emptyLabel);
        HomeLayoutBuilder.applyDefaultTextColor(balanceLabel);
        rechargeButton.setOnClickListener(view -> openCategoryPage());
    }

    /**
     * Called from onCreate. It finishes the activity when no data was handed over, since every
     * step below reads prepaymentResponse.data.
     */
    private void refreshView(){
        if (prepaymentResponse==null || prepaymentResponse.data==null){
            finish();
            return;
        }

        setupViews();

        emptyLabel.setText(prepaymentResponse.data.empty_message);
        balanceLabel.setText(prepaymentResponse.data.balance);
        rechargeButton.setText(prepaymentResponse.data.translate("Recharge my wallet"));
        // A category id of 0 or less means there is no recharge target, so the button is disabled
        // and styled to match; openCategoryPage is then unreachable from it.
        boolean enabled= prepaymentResponse.data.id_category>0;
        rechargeButton.setEnabled(enabled);
        HomeLayoutBuilder.styleMainButton(rechargeButton, enabled);
        // A null activities list is treated the same as an empty one, so setupList is never
        // reached with a null list.
        if (prepaymentResponse.data.activities== null || prepaymentResponse.data.activities.size()==0)
            showEmptyList();
        else
            setupList();
    }

    /**
     * Uses the same three-way decoding as handleCartResponse: top-level errors, errors inside
     * data, or success. An undecodable reply or missing data ends in operationFailed.
     */
    private void handleCancelResponse(String data){
        PrepaymentCore.PrepaymentCancelResponse response = ToolsCore.jsonDecode(data, PrepaymentCore.PrepaymentCancelResponse.class);
        if (response!=null){
            if (response.hasError){
                ToolsCore.displayErrors(this, response.errors);
                return;
            }
            if (response.data!=null){
                if (!response.data.hasError){
                    ToolsCore.displayInfo(response.data.message);
                    removeLastActivity(response.data.id_prepayment_last_activities, response.data.balance);
                    return;
                }
                ToolsCore.displayErrors(this, response.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Hides the list and shows the empty container, whose label text was set from empty_message in
     * refreshView and whose own button was hidden in setupViews.
     */
    private void showEmptyList(){
        activitiesList.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    private void handleCartResponse(String data){
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(data, OrderCore.GetCartResponse.class);
        if (response!=null){
            if (response.hasError){
                ToolsCore.displayErrors(this, response.errors);
                return;
            }
            if (response.data!=null){
                if (! response.data.hasError){
                    // On success the whole decoded cart response is passed on to
                    // openCheckoutWithCart.
                    openCheckoutWithCart(response);
                    return;
                }
                ToolsCore.displayErrors(this, response.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content){
        // Actions other than the two below are accepted without further handling; a reply rejected
        // by the base class returns false.
        if (!super.handleResponse(success, tag, action, content)) return false;
        switch (action){
            case "pay_prepayment":
                handleCartResponse(content);
                break;
            case "cancel_prepayment":
                handleCancelResponse(content);
                break;
        }
        return true;
    }

    /**
     * Public so that list rows can call it. The request is sent only after the user confirms the
     * dialog, with the activity id passed as a string parameter.
     */
    public void confirmCancelPayment(int idPrepaymentLastActivities){
        ToolsCore.showDialogYesNo(this, prepaymentResponse.data.translate("Cancel partial payment?"), (dialogInterface, i) -> {
            HashMap<String, String> params=new HashMap<>();
            params.put("id_prepayment_last_activities", String.valueOf(idPrepaymentLastActivities));
            tag= RequestHelper.sendRequest(this, "cancel_prepayment", params);
        });
    }

    /**
     * Sends the request straight away with no confirmation; the cart reply is handled in
     * handleCartResponse.
     */
    public void payPartial(int idPartial){
        HashMap<String, String> params=new HashMap<>();
        params.put("id_partial", String.valueOf(idPartial));
        tag= RequestHelper.sendRequest(this, "pay_prepayment", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_prepayment);
        HomeLayoutBuilder.setupToolbarTitle(this, pageTitle);
        // refreshView may finish the activity here, right after the layout is set.
        refreshView();
    }
}
