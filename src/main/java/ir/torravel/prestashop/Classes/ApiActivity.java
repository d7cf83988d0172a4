/*
 * Sends shop API requests, accepts only the reply to the latest one and routes each reply to a
 * result screen or a message. Each request method calls RequestHelper.sendRequest, keeps the
 * returned tag in the shared field tag and usually saves a caller's title in extras under the
 * action name. handleResponse drops replies with another tag, syncs the guest id into the cookie,
 * then switches on the action to a private method that decodes the specific reply type. Results
 * reach the next screen through its static fields or intent extras set just before it starts.
 * bindViews must run after the layout is set, and the empty-state and progress helpers skip views
 * the layout lacks.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AlertsActivity;
import ir.torravel.prestashop.Activities.ContactActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.PrestaShopClasses.CartCore;
import ir.torravel.prestashop.PrestaShopClasses.ContactCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.contracts.ShopTag;

import java.util.HashMap;

/**
 * Suppresses the lint check for activities missing from the manifest; concrete screens such as
 * CartAwareActivity extend this class.
 */
@SuppressLint("Registered")
public class ApiActivity extends AppCompatActivity implements ShopTag
{
    /**
     * Found by bindViews; findViewById gives null when the layout has no such id, so the show and
     * hide helpers check each view before using it.
     */
    private ViewGroup emptyViewContainer;
    private TextView emptyViewLabel;
    protected CustomButton emptyViewButton;
    protected ProgressBar progressBar;
    /**
     * Created on the first showProgress call and reused after that; handleResponse dismisses it
     * when a matching reply arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Maps an action name to the title its caller passed, so the show method can label the result
     * screen once the reply arrives; a later request for the same action overwrites the entry.
     */
    protected HashMap<String, String> extras = new HashMap<>();
    /**
     * Tag of the one request whose reply is accepted; null means every reply is refused. A new
     * request replaces it, so replies to older requests are dropped.
     */
    protected String tag = null;
    /**
     * 0 after showEmptyState and 1 after showRetryState, so a button handler can tell the two
     * modes apart.
     */
    protected int emptyViewState;

    /**
     * Must follow setContentView; it also applies the configured text color, button style and
     * progress tint.
     */
    protected void bindViews()
    {
        emptyViewContainer = findViewById(R.id.emptyViewContainer);
        emptyViewLabel = findViewById(R.id.emptyViewLabel);
        emptyViewButton = findViewById(R.id.emptyViewButton);
        progressBar = findViewById(R.id.commonProgressBar);

        HomeLayoutBuilder.applyDefaultTextColor(emptyViewLabel);
        HomeLayoutBuilder.styleMainButton(emptyViewButton, true);
        HomeLayoutBuilder.tintProgressBar(progressBar);
    }

    /**
     * ToolsCore.safeInt defaults to 0, so a missing or non-numeric extra counts as absent. A
     * product id wins over a category: with id_product "12" and id_category "5" the product page
     * for 12 opens with attribute 0. Extras are read as strings, so an int extra here reads as
     * null and gives 0.
     */
    protected void openFromIntent()
    {
        Intent intent = getIntent();
        if(intent == null) return;

        Bundle params = intent.getExtras();
        if(params != null)
        {
            int id_product = ToolsCore.safeInt(params.getString("id_product"),0);
            int id_product_attribute = ToolsCore.safeInt(params.getString("id_product_attribute"), 0);
            int id_category = ToolsCore.safeInt(params.getString("id_category"), 0);
            if(id_product > 0) openProductPage(id_product, id_product_attribute, "");
            else if(id_category > 0) ToolsCore.gotoCategoryPage(this, id_category, "");
        }

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A long back press on any screen other than MainActivity returns to the existing
        // MainActivity and clears the screens above it. Clearing tag makes this screen drop a
        // reply still in flight, and returning true consumes the event.
        if(keyCode == KeyEvent.KEYCODE_BACK && !(getClass().equals(MainActivity.class)))
        {
            tag = null;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        else return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Returns true only when the reply matches tag, succeeded and decodes as ResponseCore;
     * subclasses call it first and continue only on true. Actions not listed here also return
     * true, leaving them to subclasses.
     */
    public boolean handleResponse(boolean success, String tag, String action, String content)
    {
        // A reply with another tag leaves the progress dialog open, because it is not the reply
        // this screen waits for.
        if(this.tag == null || !(this.tag.equals(tag))) return false;
        // Dismissed before the success check so that a failure also closes the dialog.
        if(progressDialog != null) progressDialog.dismiss();

        if(!success)
        {
            // Empty or whitespace content gives the generic failure message; otherwise the content
            // itself is shown as the warning.
            if(ToolsCore.isNullOrWhiteSpace(content)) ToolsCore.operationFailed(); else ToolsCore.displayWarning(content);
            return false;
        }

        // Decoded once here for the shared fields; each show method decodes the same content again
        // into its own type.
        ResponseCore response = ToolsCore.jsonDecode(content, ResponseCore.class);
        if(response == null) return false;

        // The cookie is written only when the guest id changed.
        if(G.getCookie().id_guest != response.context_id_guest)
        {
            G.getCookie().id_guest = response.context_id_guest;
            G.getCookie().write();
        }

        switch (action)
        {
            case "get_customer_orders":
                showCustomerOrders(content, action);
                break;

            case "get_iprestapayment_orders":
                showPaymentOrders(content, action);
                break;

            case "get_wish_products":
                showWishProducts(content, action);
                break;

            case "get_alerts":
                showAlerts(content, action);
                break;

            case "get_contact":
                showContact(content, action);
                break;

            case "get_version_info":
                showVersionInfo(content);
                break;
        }

        return true;
    }

    /**
     * Sets the label and the button's text and icon together.
     */
    protected void showEmptyState(String text, String buttonText, String buttonIcon)
    {
        emptyViewState = 0;
        if(emptyViewLabel != null) emptyViewLabel.setText(text);
        if(emptyViewButton != null) emptyViewButton.setTexts(buttonText, buttonIcon);
        showEmptyView();
    }

    /**
     * Unlike showEmptyState, the button gets only the translated "Retry" text and no icon.
     */
    protected void showRetryState(String text)
    {
        emptyViewState = 1;
        if(emptyViewLabel != null) emptyViewLabel.setText(text);
        if(emptyViewButton != null) emptyViewButton.setText(Tr.trans("Retry"));
        showEmptyView();
    }

    protected void hideEmptyView()
    {
        if(emptyViewContainer != null) emptyViewContainer.setVisibility(View.GONE);
    }

    protected void showEmptyView()
    {
        if(emptyViewContainer != null) emptyViewContainer.setVisibility(View.VISIBLE);
        // The empty view and the loading bar are never shown together.
        hideProgressBar();
    }

    protected void showProgressBar()
    {
        if(progressBar == null) return;
        progressBar.setVisibility(View.VISIBLE);
        // Tinted on every show, not only in bindViews.
        HomeLayoutBuilder.tintProgressBar(progressBar);
    }

    protected void hideProgressBar()
    {
        if(progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home arrow closes the screen; super still runs afterward.
        if(item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation behaves like the back key.
        onBackPressed();
        return true;
    }

    // core APIs

    public void openProduct(int id_product, String title)
    {
        // Opens the product with combination 0.
        openProductPage(id_product, 0, title);
    }

    public void openProductPage(int id_product, int id_product_attribute, String title)
    {
        Intent intent = new Intent(this, ProductPageActivity.class);
        intent.putExtra("id_product", id_product);
        intent.putExtra("id_product_attribute", id_product_attribute);
        // A null title becomes an empty string.
        intent.putExtra("name", title == null ? "" : title);
        startActivity(intent);
    }

    public void openCheckout()
    {
        // Clears the cart handed to the checkout screen through its static field, unlike
        // openCheckoutWithCart, which fills it.
        OrderStep1Activity.cartResponse = null;
        startActivity(new Intent(this, OrderStep1Activity.class));
    }

    public void requestPaymentOrders(String title)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("back_to_app_action", G.appId);
        // The returned tag replaces any earlier one, so only this reply is handled.
        tag = RequestHelper.sendRequest(this, "get_iprestapayment_orders", params);
        extras.put("get_iprestapayment_orders", title);
    }

    public void requestVersionInfo()
    {
        HashMap<String, String> params = new HashMap<>();
        // Sends the installed version name, so the reply's version_info tells whether an update
        // exists.
        params.put("version_name", ToolsCore.getVersionName(this));
        tag = RequestHelper.sendRequest(this, "get_version_info", params);
    }

    public void requestCustomerOrders(String title)
    {
        // Sent with no parameters.
        tag = RequestHelper.sendRequest(this, "get_customer_orders", null);
        extras.put("get_customer_orders", title);
    }

    public void requestWishProducts(String title)
    {
        tag = RequestHelper.sendRequest(this, "get_wish_products", null);
        extras.put("get_wish_products", title);
    }

    public void requestAlerts(String title)
    {
        tag = RequestHelper.sendRequest(this, "get_alerts", null);
        extras.put("get_alerts", title);
    }

    public void requestContact(String title)
    {
        tag = RequestHelper.sendRequest(this, "get_contact", null);
        extras.put("get_contact", title);
    }

    // account options, run by the screens that offer them

    public void confirmLogout()
    {
        // not offered here
    }

    /**
     * Like the other account-option methods below, has an empty body in this class, so a call on a
     * screen that does not override it has no effect.
     */
    public void requestAddresses(String title)
    {
        // not offered here
    }

    public void requestPrepayment(String title)
    {
        // not offered here
    }

    public void requestDiscounts(String title)
    {
        // not offered here
    }

    public void requestLoyalty(String title)
    {
        // not offered here
    }

    public void openIdentity(String title)
    {
        // not offered here
    }

    public void requestSavedCarts(String title)
    {
        // not offered here
    }

    public void requestReferral(String title)
    {
        // not offered here
    }

    public void openPassword(String title)
    {
        // not offered here
    }

    // common

    private void showCustomerOrders(String content, String action)
    {
        // Checks four levels in order: outer error list, missing data (generic failure), data
        // error list, then an empty order list, which shows the shop's message instead of opening
        // a screen. Only a non-empty list opens OrderHistoryActivity, which gets the response
        // through a static field and the saved title through an extra.
        OrderHistoryCore.GetOrdersResponse response = ToolsCore.jsonDecode(content, OrderHistoryCore.GetOrdersResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError)
                {
                    if(response.data.orders == null || response.data.orders.size() == 0) ToolsCore.displayInfo(response.data.message);
                    else
                    {
                        OrderHistoryActivity.ordersResponse = response;
                        Intent intent = new Intent(this, OrderHistoryActivity.class);
                        intent.putExtra("title", extras.get(action));
                        startActivity(intent);
                    }
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * Same reply type and target screen as showCustomerOrders; only the action key differs, which
     * selects the title saved by requestPaymentOrders.
     */
    private void showPaymentOrders(String content, String action)
    {
        OrderHistoryCore.GetOrdersResponse response = ToolsCore.jsonDecode(content, OrderHistoryCore.GetOrdersResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError)
                {
                    if(response.data.orders == null || response.data.orders.size() == 0) ToolsCore.displayInfo(response.data.message);
                    else
                    {
                        OrderHistoryActivity.ordersResponse = response;
                        Intent intent = new Intent(this, OrderHistoryActivity.class);
                        intent.putExtra("title", extras.get(action));
                        startActivity(intent);
                    }
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * An empty product list shows empty_message; otherwise both title and response go through
     * static fields of WishProductsActivity, not intent extras.
     */
    private void showWishProducts(String content, String action)
    {
        WishProduct.GetWishProductsResponse response = ToolsCore.jsonDecode(content, WishProduct.GetWishProductsResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError)
                {
                    if(response.data.products == null || response.data.products.size() == 0) ToolsCore.displayInfo(response.data.empty_message);
                    else
                    {
                        WishProductsActivity.title = extras.get(action);
                        WishProductsActivity.wishProductsResponse = response;
                        startActivity(new Intent(this, WishProductsActivity.class));
                    }
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * Follows the same checks as showWishProducts and hands both title and response to
     * AlertsActivity through its static fields.
     */
    private void showAlerts(String content, String action)
    {
        ProductAlert.GetAlertsResponse response = ToolsCore.jsonDecode(content, ProductAlert.GetAlertsResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError)
                {
                    if(response.data.products == null || response.data.products.size() == 0) ToolsCore.displayInfo(response.data.empty_message);
                    else
                    {
                        AlertsActivity.title = extras.get(action);
                        AlertsActivity.alertsResponse = response;
                        startActivity(new Intent(this, AlertsActivity.class));
                    }
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * Has no empty-list check: any error-free reply opens ContactActivity.
     */
    private void showContact(String content, String action)
    {
        ContactCore.GetContactResponse response = ToolsCore.jsonDecode(content, ContactCore.GetContactResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError)
                {
                    ContactActivity.title = extras.get(action);
                    ContactActivity.contactResponse = response;
                    startActivity(new Intent(this, ContactActivity.class));
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * A null version_info means no newer version, and a message translated by the reply itself is
     * shown. Otherwise the reply is stored in StartupRouter.shopInfo for UpdateActivity to read.
     */
    private void showVersionInfo(String content)
    {
        WebServiceCore.GetShopInfoResponse response = ToolsCore.jsonDecode(content, WebServiceCore.GetShopInfoResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError)
                {
                    if(response.data.version_info == null) ToolsCore.displayInfo(response.data.translate("You are using latest version of this application."));
                    else { StartupRouter.shopInfo = response; startActivity(new Intent(this, UpdateActivity.class)); }
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * CookieCore.update stores the cart reply in the cookie before the checkout screen receives
     * the same response through its static field.
     */
    protected void openCheckoutWithCart(OrderCore.GetCartResponse response)
    {
        CookieCore.update(response);
        OrderStep1Activity.cartResponse = response;
        startActivity(new Intent(this, OrderStep1Activity.class));
    }

    /**
     * Each checkout step hands over the cart data it received; a message the shop attached to it is
     * shown to the customer.
     */
    protected void applyCartData(CartCore.CommonGetCartData data)
    {
        // Null data or an empty message shows nothing.
        if(data != null && !ToolsCore.isNullOrEmpty(data.message)) ToolsCore.displayInfo(data.message);
    }

    /**
     * The dialog is built only once; later calls reset its message and show it again.
     */
    protected void showProgress()
    {
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            // Cancelling the dialog clears tag, so the reply to the cancelled request is dropped
            // when it comes back.
            progressDialog.setOnCancelListener(dialogInterface -> tag = null);
            // The spinner drawable is taken from a throwaway ProgressBar and tinted with the
            // configured default text color.
            Drawable indeterminateDrawable = new ProgressBar(this).getIndeterminateDrawable();
            indeterminateDrawable.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg), PorterDuff.Mode.SRC_IN);
            progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        }

        progressDialog.setMessage(Tr.trans("Please wait..."));
        progressDialog.show();

        // The message view is looked up after show(), once the dialog has built its layout; the
        // null check covers a layout without that id.
        TextView text = progressDialog.findViewById(android.R.id.message);
        if(text != null) { text.setTypeface(HomeLayoutBuilder.loadFont(this)); text.setTextSize(14f); }
    }
}
