/*
 * Shows the signed-in customer's display name and identity in a header, and lists the account
 * options from the configuration in a vertical list. Identity and password open their screens
 * directly. The other options send a named request and park the option title in extras under that
 * name. When the answer arrives, handleResponse dispatches by action name to a show method. That
 * method decodes the JSON and then shows errors, shows an info message, or hands the decoded
 * response and title to the target activity through its static fields before starting it.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.Modules.LoyaltyCore;
import ir.torravel.prestashop.Modules.PrepaymentCore;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.productlist.AccountOptionsAdapter;

/**
 * Each option callback starts a request and stores the option's title in extras under the
 * request name. handleResponse then routes by that name, and the handler reads the title back with
 * the same key.
 */
public class AccountOptionsActivity extends ApiActivity {

    private TextView infoLabel;
    private RecyclerView optionsList;

    /**
     * The decoded response has two error layers, a top-level hasError/errors and a data-level
     * hasError/errors, and either one is shown and ends the method. Only a failed decode or a null
     * data falls through to operationFailed. requestName is the action, so extras.get(requestName)
     * returns the title stored by requestAddresses. Unlike discounts, the screen opens even when
     * the address list is empty.
     */
    private void showAddresses(String response, String requestName) {
        AddressCore.GetAddressesResponse addressesResponse = ToolsCore.jsonDecode(response, AddressCore.GetAddressesResponse.class);
        if (addressesResponse != null) {
            if (addressesResponse.hasError) {
                ToolsCore.displayErrors(this, addressesResponse.errors);
                return;
            } else if (addressesResponse.data != null) {
                if (!addressesResponse.data.hasError) {
                    // AddressesActivity reads its title and response from these static fields, so
                    // both must be assigned before startActivity.
                    AddressesActivity.title = extras.get(requestName);
                    AddressesActivity.addressesResponse = addressesResponse;
                    startActivity(new Intent(this, AddressesActivity.class));
                    return;
                } else {
                    ToolsCore.displayErrors(this, addressesResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Same two-layer error handling as showAddresses. A null or empty cart_rules list shows
     * data.message as information instead of opening DiscountsActivity.
     */
    private void showDiscounts(String response, String requestName) {
        CartRuleCore.GetCustomerCartRulesResponse discountsResponse = ToolsCore.jsonDecode(response, CartRuleCore.GetCustomerCartRulesResponse.class);
        if (discountsResponse != null) {
            if (discountsResponse.hasError) {
                ToolsCore.displayErrors(this, discountsResponse.errors);
                return;
            } else if (discountsResponse.data != null) {
                if (!discountsResponse.data.hasError) {
                    if (discountsResponse.data.cart_rules == null || discountsResponse.data.cart_rules.size() == 0) {
                        ToolsCore.displayInfo(discountsResponse.data.message);
                    } else {
                        DiscountsActivity.title = extras.get(requestName);
                        DiscountsActivity.discountsResponse = discountsResponse;
                        startActivity(new Intent(this, DiscountsActivity.class));
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, discountsResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Same pattern as showDiscounts, but a missing or empty carts list shows data.empty_message.
     */
    private void showSavedCarts(String response, String requestName) {
        KeyuppsavedcartsCore.KeyuppsavedcartsResponse keyuppsavedcartsResponse = ToolsCore.jsonDecode(response, KeyuppsavedcartsCore.KeyuppsavedcartsResponse.class);
        if (keyuppsavedcartsResponse != null) {
            if (keyuppsavedcartsResponse.hasError) {
                ToolsCore.displayErrors(this, keyuppsavedcartsResponse.errors);
                return;
            } else if (keyuppsavedcartsResponse.data != null) {
                if (!keyuppsavedcartsResponse.data.hasError) {
                    if (keyuppsavedcartsResponse.data.carts == null || keyuppsavedcartsResponse.data.carts.size() == 0) {
                        ToolsCore.displayInfo(keyuppsavedcartsResponse.data.empty_message);
                    } else {
                        KeyuppsavedcartsActivity.title = extras.get(requestName);
                        KeyuppsavedcartsActivity.response = keyuppsavedcartsResponse;
                        startActivity(new Intent(this, KeyuppsavedcartsActivity.class));
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, keyuppsavedcartsResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Same pattern as showDiscounts, keyed on the orders list, with data.empty_message for the
     * empty case.
     */
    private void showLoyalty(String response, String requestName) {
        LoyaltyCore.GetLoyaltyResponse getLoyaltyResponse = ToolsCore.jsonDecode(response, LoyaltyCore.GetLoyaltyResponse.class);
        if (getLoyaltyResponse != null) {
            if (getLoyaltyResponse.hasError) {
                ToolsCore.displayErrors(this, getLoyaltyResponse.errors);
                return;
            } else if (getLoyaltyResponse.data != null) {
                if (!getLoyaltyResponse.data.hasError) {
                    if (getLoyaltyResponse.data.orders == null || getLoyaltyResponse.data.orders.size() == 0) {
                        ToolsCore.displayInfo(getLoyaltyResponse.data.empty_message);
                    } else {
                        LoyaltyActivity.title = extras.get(requestName);
                        LoyaltyActivity.response = getLoyaltyResponse;
                        startActivity(new Intent(this, LoyaltyActivity.class));
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, getLoyaltyResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Like showAddresses, it has no empty-list check, and the title goes into
     * PrepaymentActivity.pageTitle rather than a title field.
     */
    private void showPrepayment(String response, String requestName) {
        PrepaymentCore.PrepaymentResponse prepaymentResponse = ToolsCore.jsonDecode(response, PrepaymentCore.PrepaymentResponse.class);
        if (prepaymentResponse != null) {
            if (prepaymentResponse.hasError) {
                ToolsCore.displayErrors(this, prepaymentResponse.errors);
                return;
            } else if (prepaymentResponse.data != null) {
                if (!prepaymentResponse.data.hasError) {
                    PrepaymentActivity.pageTitle = extras.get(requestName);
                    PrepaymentActivity.prepaymentResponse = prepaymentResponse;
                    startActivity(new Intent(this, PrepaymentActivity.class));
                    return;
                } else {
                    ToolsCore.displayErrors(this, prepaymentResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Same pattern as showPrepayment, filling ReferralbyphoneActivity.pageTitle and response
     * before starting it.
     */
    private void handleReferralResponse(String response, String requestName) {
        ReferralbyphoneCore.GetReferralbyphoneResponse getReferralbyphoneResponse =
                ToolsCore.jsonDecode(response, ReferralbyphoneCore.GetReferralbyphoneResponse.class);
        if (getReferralbyphoneResponse != null) {
            if (getReferralbyphoneResponse.hasError) {
                ToolsCore.displayErrors(this, getReferralbyphoneResponse.errors);
                return;
            } else if (getReferralbyphoneResponse.data != null) {
                if (!getReferralbyphoneResponse.data.hasError) {
                    ReferralbyphoneActivity.pageTitle = extras.get(requestName);
                    ReferralbyphoneActivity.response = getReferralbyphoneResponse;
                    startActivity(new Intent(this, ReferralbyphoneActivity.class));
                    return;
                } else {
                    ToolsCore.displayErrors(this, getReferralbyphoneResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    protected void bindViews() {
        infoLabel = findViewById(R.id.accountOptionsLabelInfo);
        optionsList = findViewById(R.id.accountOptionsContainer);
    }

    /**
     * The list gets an adapter only when the configuration has at least one account option; with
     * none, the RecyclerView stays empty and no shortcut action runs.
     */
    private void setupAccountOptions() {
        if (G.getConfiguration().account_options != null &&
                G.getConfiguration().account_options.size() != 0) {
            AccountOptionsAdapter optionsAdapter = new AccountOptionsAdapter(this, G.getConfiguration().account_options);
            optionsList.setHasFixedSize(true);
            optionsList.setAdapter(optionsAdapter);
            optionsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // A drawer shortcut names the option to run, once.
            optionsAdapter.runAction(getIntent().getStringExtra("action"), getIntent().getStringExtra("title"));
            // Only "action" is cleared, so any later read of this intent's action within the
            // activity returns null.
            getIntent().removeExtra("action");
        }
    }

    /**
     * Joins the two cookie fields with CRLF, giving the display name on the first line and the
     * identity on the second. The background and text colours are parsed from the configuration's
     * colour strings.
     */
    private void showCustomerHeader() {
        CookieCore.Cookie cookie = G.getCookie();
        String labelText = cookie.context_customer_display + "\r\n" + cookie.context_customer_identity;
        infoLabel.setText(labelText);
        infoLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        infoLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
    }

    /**
     * Request code 1 is the only startActivityForResult call here, and onActivityResult ignores
     * the code and checks only the result.
     */
    @Override
    public void openIdentity(String title) {
        IdentityActivity.title = title;
        startActivityForResult(new Intent(this, IdentityActivity.class), 1);
    }

    /**
     * Only the positive button has a handler. It clears the session, returns RESULT_OK with this
     * activity's own intent to the caller, and closes the screen.
     */
    @Override
    public void confirmLogout() {
        ToolsCore.showDialogYesNo(this,
                Tr.trans("Are you sure you want to log out?"),
                (dialogInterface, i) -> {
                    CookieCore.logout();
                    ToolsCore.displayInfo(Tr.trans("You have been logged out."));
                    setResult(RESULT_OK, getIntent());
                    finish();
                });
    }

    /**
     * The request tag goes into the inherited tag field, and the title is keyed by the same action
     * string that handleResponse receives back. Because the key is the action, a second discounts
     * request before the first answer replaces the stored title.
     */
    @Override
    public void requestDiscounts(String title) {
        tag = RequestHelper.sendRequest(this, "get_customer_cart_rules", null);
        extras.put("get_customer_cart_rules", title);
    }

    @Override
    public void requestLoyalty(String title) {
        // Same pattern as requestDiscounts, keyed "get_loyalty".
        tag = RequestHelper.sendRequest(this, "get_loyalty", null);
        extras.put("get_loyalty", title);
    }

    @Override
    public void requestPrepayment(String title) {
        // Same pattern as requestDiscounts, keyed "get_prepayment".
        tag = RequestHelper.sendRequest(this, "get_prepayment", null);
        extras.put("get_prepayment", title);
    }

    @Override
    public void requestSavedCarts(String title) {
        // Same pattern as requestDiscounts, keyed "get_keyuppsavedcarts".
        tag = RequestHelper.sendRequest(this, "get_keyuppsavedcarts", null);
        extras.put("get_keyuppsavedcarts", title);
    }

    @Override
    public void openPassword(String title) {
        PasswordActivity.pageTitle = title;
        startActivity(new Intent(this, PasswordActivity.class));
    }

    @Override
    public void requestReferral(String title) {
        // Same pattern as requestDiscounts, keyed "get_referralbyphone".
        tag = RequestHelper.sendRequest(this, "get_referralbyphone", null);
        extras.put("get_referralbyphone", title);
    }

    @Override
    public void requestAddresses(String title) {
        // Same pattern as requestDiscounts, keyed "get_customer_addresses".
        tag = RequestHelper.sendRequest(this, "get_customer_addresses", null);
        extras.put("get_customer_addresses", title);
    }

    /**
     * The base class sees every response first; if it returns false, nothing is dispatched and
     * false is passed on. Actions not listed in the switch are ignored but still reported as
     * handled with true.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) return false;
        switch (action) {
            case "get_customer_addresses":
                showAddresses(content, action);
                break;
            case "get_customer_cart_rules":
                showDiscounts(content, action);
                break;
            case "get_keyuppsavedcarts":
                showSavedCarts(content, action);
                break;
            case "get_loyalty":
                showLoyalty(content, action);
                break;
            case "get_prepayment":
                showPrepayment(content, action);
                break;
            case "get_referralbyphone":
                handleReferralResponse(content, action);
                break;
        }
        return true;
    }

    /**
     * Any child that returns RESULT_OK rereads the cookie and redraws the header. Other result
     * codes, such as a cancel, leave the header as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        showCustomerHeader();
    }

    /**
     * The locale is applied before the layout is inflated, and bindViews must run before
     * showCustomerHeader and setupAccountOptions because both use the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_account_options);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Manage account"));
        bindViews();
        showCustomerHeader();
        setupAccountOptions();
    }
}
