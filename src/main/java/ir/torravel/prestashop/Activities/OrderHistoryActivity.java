/*
 * Shows a customer's orders from the static ordersResponse, which is filled before this screen
 * starts, and closes at once if there are no orders. The list's adapter calls requestOrderDetail
 * or reorderOrder. Their replies return through handleResponse: a detail reply is passed to
 * OrderDetailActivity through its static field, and a reorder reply opens checkout with the new
 * cart. Errors can come at two levels, on the response and on its data, and each level is shown as
 * an error list.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderDetailCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.productlist.OrderAdapter;

import java.util.HashMap;

public class OrderHistoryActivity extends ApiActivity {
  /**
   * Set from outside before this activity starts; prepareData reads it but never changes it.
   */
  public static OrderHistoryCore.GetOrdersResponse ordersResponse = null;
  private RecyclerView ordersList;

  private void showOrders() {
    OrderAdapter orderAdapter = new OrderAdapter(this, ordersResponse.data);
    ordersList.setAdapter(orderAdapter);
    ordersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
  }

  protected void bindViews() {
    ordersList = findViewById(R.id.commonRecyclerView);
  }

  /**
   * Finishes the activity when the response, its data or its order list is null or empty, so
   * showOrders always has orders to show.
   */
  private void prepareData() {
    // show order history
    if (ordersResponse == null || ordersResponse.data == null || ordersResponse.data.orders == null || ordersResponse.data.orders.size() == 0) {
      finish();
      return;
    }
    bindViews();
    showOrders();
  }

  private void onOrderDetailResponse(String response) {
    // deserialize the response
    OrderDetailCore.GetOrderDetailResponse getOrderDetailResponse;
    getOrderDetailResponse = ToolsCore.jsonDecode(response, OrderDetailCore.GetOrderDetailResponse.class);

    // A reply that fails to decode, or has neither an error nor data, is reported as a generic
    // failure.
    if (getOrderDetailResponse == null) {
      ToolsCore.operationFailed();
    } else {
      if (getOrderDetailResponse.hasError)
        ToolsCore.displayErrors(this, getOrderDetailResponse.errors);
      else if (getOrderDetailResponse.data != null) {
        if (getOrderDetailResponse.data.hasError)
          ToolsCore.displayErrors(this, getOrderDetailResponse.data.errors);
        else {
          // The detail is handed over through a static field, not through the intent, before
          // OrderDetailActivity is started.
          OrderDetailActivity.detailResponse = getOrderDetailResponse;
          Intent intent = new Intent(this, OrderDetailActivity.class);
          startActivity(intent);
        }
      } else
        ToolsCore.operationFailed();
    }

  }

  /**
   * Applies the same checks in order as the detail reply: decode failure, response errors, missing
   * data, data errors; only a clean cart goes on to checkout.
   */
  private void onReorderResponse(String response) {
    OrderCore.GetCartResponse getCartResponse = ToolsCore.jsonDecode(response, OrderCore.GetCartResponse.class);
    if (getCartResponse == null)
      ToolsCore.operationFailed();
    else if (getCartResponse.hasError)
      ToolsCore.displayErrors(this, getCartResponse.errors);
    else if (getCartResponse.data == null)
      ToolsCore.operationFailed();
    else if (getCartResponse.data.hasError)
      ToolsCore.displayErrors(this, getCartResponse.data.errors);
    else
      openCheckoutWithCart(getCartResponse);
  }

  /*** event handlers ***/
  @Override
  public boolean handleResponse(boolean success, String tag, String action, String content) {
    // When the base handler rejects the response, nothing is processed; actions other than the two
    // listed are accepted but ignored.
    if (!super.handleResponse(success, tag, action, content))
      return false;
    switch (action) {
      case "get_order_detail":
        onOrderDetailResponse(content);
        break;
      case "reorder":
        onReorderResponse(content);
        break;
    }
    return true;
  }

  public void requestOrderDetail(int orderId) {
    HashMap<String, String> post = new HashMap<>();
    post.put("id_order", String.valueOf(orderId));
    // The app id is sent with the detail request as back_to_app_action.
    post.put("back_to_app_action", G.appId);
    tag = RequestHelper.sendRequest(this, "get_order_detail", post);
  }

  public void reorderOrder(int orderId) {
    HashMap<String, String> post = new HashMap<>();
    post.put("id_order", String.valueOf(orderId));
    tag = RequestHelper.sendRequest(this, "reorder", post);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HomeLayoutBuilder.applyLocale(this);
    setContentView(R.layout.common_recycler_view);
    // An optional title extra overrides the default translated "Order history".
    String title = getIntent().getStringExtra("title");
    HomeLayoutBuilder.setupToolbarTitle(this, title != null ? title : Tr.trans("Order history"));
    prepareData();
  }
}
