/*
 * Runs the address step of checkout: it lets the user pick a delivery address and, when the order
 * supports it, a separate invoice address, then posts them with an optional order comment as a
 * "set_addresses" request. Address data comes from the static response, which is rebuilt from the
 * saved state bundle when it is null. It is turned into two parallel lookups, aliases for the
 * spinners and position-to-id pairs for submission. Add and edit screens are opened with request
 * codes 1 and 2, and their results are merged back into these lookups. The server reply is routed
 * by its flag to one of three next-step activities.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderStep3Activity extends ApiActivity {

    /**
     * Static, so the 8dp to pixel conversion runs once when the class loads and is shared by the
     * three styled buttons.
     */
    private static final int padding = ToolsCore.dpToPx(8);
    /**
     * Set by populate when the response has no addresses; onCreate then shows the empty view, and
     * the first registered address clears it again.
     */
    private boolean noAddresses = false;

    /**
     * Only the "set_addresses" action is handled here, and only after the base class accepts the
     * response; any other action is left alone and still reported as handled.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) {
            return false;
        }
        if ("set_addresses".equals(action))
            handleServerResponse(content);
        return true;
    }

    private EditText messageBox;
    private Button advanceButton;
    private CustomButton editDeliveryButton;
    private CustomButton editInvoiceButton;
    private CustomButton addNewButton;
    private CheckBox sameAddressCheckBox;
    private Spinner deliverySpinner;
    private Spinner invoiceSpinner;
    private CardView invoiceContainer;
    private TextView deliveryLabel;
    private TextView invoiceLabel;
    /**
     * Static, so it is shared with whatever fills it before this screen opens and it outlives the
     * activity instance. It is the single source of address data, and addAddress and
     * replaceAddress change its address list in place.
     */
    static AddressCore.GetAddressesResponse response = null;
    private TextView staticTop;
    private TextView staticBottom;
    private TextView deliveryTitle;
    private TextView deliveryDisplay;
    private TextView invoiceTitle;
    private TextView invoiceDisplay;
    private TextView messageLabel;

    private LinearLayout emptyViewContainer;
    private ScrollView scrollView;
    private TextView emptyLabel;
    private CustomButton emptyButton;

    protected void bindViews() {
        emptyViewContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);
        scrollView = findViewById(R.id.orderStep3ScrollView);
        deliveryLabel = findViewById(R.id.orderStep3LabelAddressDelivery);
        deliverySpinner = findViewById(R.id.orderStep3SpinnerAddressDelivery);
        deliveryTitle = findViewById(R.id.orderStep3LabelAddressDeliveryTitle);
        deliveryDisplay = findViewById(R.id.orderStep3LabelAddressDeliveryDisplay);
        staticTop = findViewById(R.id.orderStep3LabelStaticTop3);
        staticBottom = findViewById(R.id.orderStep3LabelStaticBottom3);
        editDeliveryButton = findViewById(R.id.orderStep3ButtonAddressDeliveryEdit);
        editDeliveryButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        HomeLayoutBuilder.styleMainButton(editDeliveryButton, true);
        editDeliveryButton.setPadding(padding, padding, padding, padding);
        invoiceLabel = findViewById(R.id.orderStep3LabelAddressInvoice);
        invoiceSpinner = findViewById(R.id.orderStep3SpinnerAddressInvoice);
        invoiceTitle = findViewById(R.id.orderStep3LabelAddressInvoiceTitle);
        invoiceDisplay = findViewById(R.id.orderStep3LabelAddressInvoiceDisplay);
        editInvoiceButton = findViewById(R.id.orderStep3ButtonAddressInvoiceEdit);
        editInvoiceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        HomeLayoutBuilder.styleMainButton(editInvoiceButton, true);
        editInvoiceButton.setPadding(padding, padding, padding, padding);
        sameAddressCheckBox = findViewById(R.id.orderStep3CheckBoxSame);
        addNewButton = findViewById(R.id.orderStep3ButtonAddNewAddress);
        addNewButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        HomeLayoutBuilder.styleMainButton(addNewButton, true);
        addNewButton.setPadding(padding, padding, padding, padding);
        messageLabel = findViewById(R.id.orderStep3LabelMessage);
        messageBox = findViewById(R.id.orderStep3TextBoxMessage);
        advanceButton = findViewById(R.id.orderStep3ButtonAdvance);
        // The advance button is wired here, but its enabled state and colours are set later by
        // updateAdvanceButton, once the spinners have selections.
        advanceButton.setOnClickListener(view -> submitAddresses());
        invoiceContainer = findViewById(R.id.orderStep3AddressInvoiceContainer);
    }

    /**
     * Fails and closes the screen when no response is available. Otherwise it fills addressAliases
     * and addressIds so that index i in both refers to the same address. For example, addresses
     * with ids 14 and 20 give aliases [a0, a1] and ids {0:14, 1:20}.
     */
    private void populate() {
        if (response == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        showStaticTexts();
        // A null or empty list only sets the flag; the delivery spinner is still built below, with
        // an empty adapter, so that selectNewDelivery can use it after the first address is added.
        if (response.data.addresses == null || response.data.addresses.size() == 0) {
            noAddresses = true;
        } else {
            int position = 0;
            for (AddressCore.Address address : response.data.addresses) {
                addressAliases.add(address.alias);
                addressIds.put(position++, address.id_address);
            }
        }
        setupDeliverySpinner();
        if (response.data.isInvoiceEnabled()) {
            setupInvoiceSpinner();
            sameAddressCheckBox.setText(Tr.trans("Use the delivery address as the billing address."));
            sameAddressCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            sameAddressCheckBox.setTypeface(HomeLayoutBuilder.loadFont(OrderStep3Activity.this));
            // The checked state is restored from the cookie before the listener is attached, so
            // this call does not fire it. The explicit toggleSameAddress call below then applies
            // the initial visibility.
            sameAddressCheckBox.setChecked(G.getCookie().user_preferences.same);
            sameAddressCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleSameAddress());
            toggleSameAddress();
        } else {
            hideInvoiceContainer();
            sameAddressCheckBox.setVisibility(View.GONE);
        }
        updateAdvanceButton();
        showMessage(response.data.old_message);
        addNewButton.setTexts(Tr.trans("Add a new address"), "\ue800");
        addNewButton.setOnClickListener(view -> openNewAddress());
        advanceButton.setText(response.data.cart_advance_3);
        applyCartData(response.data);
    }

    /**
     * Persists the checkbox state to the cookie so it is restored next time. It then shows or
     * hides the invoice card and rechecks the advance button, because an unchecked box makes the
     * invoice selection required.
     */
    private void toggleSameAddress() {
        G.getCookie().user_preferences.same = sameAddressCheckBox.isChecked();
        G.getCookie().write();
        if (sameAddressCheckBox.isChecked()) {
            hideInvoiceContainer();
        } else {
            showInvoiceContainer();
        }
        updateAdvanceButton();
    }

    private void showInvoiceContainer() {
        invoiceContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the scrolling form with the empty view and hides the advance button, leaving "Add
     * first address" as the only action. onAddressRegistered reverses these three visibility
     * changes.
     */
    private void showEmptyState() {
        emptyButton.setTexts(Tr.trans("Add first address"), "\ue800");
        HomeLayoutBuilder.styleMainButton(emptyButton, true);
        emptyButton.setOnClickListener(view -> openNewAddress());
        HomeLayoutBuilder.setStyledText(emptyLabel, response.data.empty_message);
        advanceButton.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        emptyViewContainer.setVisibility(View.VISIBLE);
    }

    private void hideInvoiceContainer() {
        invoiceContainer.setVisibility(View.GONE);
    }

    /**
     * Appends to the response list, the alias list and the id map together. The new id is keyed by
     * the last alias index, so the parallel indexes stay aligned: with two existing addresses, the
     * new one goes to position 2.
     */
    private void addAddress(AddressCore.Address address) {
        if (response.data.addresses == null) {
            response.data.addresses = new ArrayList<>();
        }
        response.data.addresses.add(address);
        addressAliases.add(address.alias);
        addressIds.put(addressAliases.size() - 1, address.id_address);
    }

    /**
     * The keys of addressIds are always 0..n-1 in order, and SparseIntArray sorts by key, so the
     * index from valueAt here equals the spinner position. An id that is not present leaves
     * everything unchanged.
     */
    private void replaceAddress(AddressCore.Address address) {
        int position = -1;
        for (int index = 0; index < addressIds.size(); index++) {
            if (addressIds.valueAt(index) == address.id_address) {
                position = index;
                break;
            }
        }
        if (position != -1) {
            addressAliases.set(position, address.alias);
            response.data.addresses.set(position, address);
        }
    }

    /**
     * The address data and the editing target are handed over through static fields of
     * AddressEditActivity. Request code 1 marks a new address for onActivityResult.
     */
    private void openNewAddress() {
        AddressEditActivity.addressesResponse = response;
        AddressEditActivity.editingAddress = null;
        startActivityForResult(new Intent(OrderStep3Activity.this, AddressEditActivity.class), 1);
    }

    /**
     * Request code 2 marks an edit, so the result replaces the matching entry instead of appending
     * one.
     */
    private void openEditor(AddressCore.Address address) {
        AddressEditActivity.addressesResponse = response;
        AddressEditActivity.editingAddress = address;
        startActivityForResult(new Intent(OrderStep3Activity.this, AddressEditActivity.class), 2);
    }

    /**
     * Used as the dismiss callback when the server rejects the chosen delivery address and asks
     * for it to be edited. It does nothing if the selected id no longer maps to an address.
     */
    private void editSelectedDelivery() {
        AddressCore.Address address = response.data.getAddress(selectedDeliveryId());
        if (address == null) {
            return;
        }
        openEditor(address);
    }

    /**
     * Selecting the last spinner entry makes the new address current for delivery and, when
     * enabled, for invoice. The invoice spinner only has an adapter when invoicing is enabled,
     * which is why that call is guarded.
     */
    private void onAddressRegistered(AddressCore.RegisterAddressData data) {
        addAddress(data.address);
        selectNewDelivery();
        if (response.data.isInvoiceEnabled()) {
            selectNewInvoice();
        }
        ToolsCore.displayInfo(data.message);
        // The layout only needs to be switched back when the screen was showing the empty state.
        if (!noAddresses) {
            return;
        }
        noAddresses = false;
        advanceButton.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        emptyViewContainer.setVisibility(View.GONE);
    }

    /**
     * Each display is refreshed only if the edited address is the one currently selected in that
     * spinner.
     */
    private void onAddressEdited(AddressCore.RegisterAddressData data) {
        replaceAddress(data.address);
        refreshDeliveryDisplay(data.address);
        if (response.data.isInvoiceEnabled()) {
            refreshInvoiceDisplay(data.address);
        }
        ToolsCore.displayInfo(data.message);
    }

    /**
     * Both spinners' adapters wrap the shared addressAliases list, so notifying is enough to show
     * an alias that addAddress has already appended. The new entry is always last, at count - 1.
     */
    private void selectNewDelivery() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) deliverySpinner.getAdapter();
        adapter.notifyDataSetChanged();
        int count = adapter.getCount();
        deliverySpinner.setSelection(count - 1);
    }

    private void selectNewInvoice() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) invoiceSpinner.getAdapter();
        adapter.notifyDataSetChanged();
        int count = adapter.getCount();
        invoiceSpinner.setSelection(count - 1);
    }

    /**
     * Stores the choice in the cookie, which setupDeliverySpinner reads to preselect the same
     * address on a later visit. It then updates the shown address text and the advance button.
     */
    private void onDeliverySelected() {
        int id_address = ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.id_address_delivery = id_address;
        cookie.write();
        showAddressText(id_address, deliveryDisplay);
        updateAdvanceButton();
    }

    private void refreshDeliveryDisplay(AddressCore.Address address) {
        // Update the display
        ((ArrayAdapter<String>) deliverySpinner.getAdapter()).notifyDataSetChanged();
        int selectedPosition = deliverySpinner.getSelectedItemPosition();
        // Falls back to 0 when the position has no key, for example -1 when nothing is selected.
        int id_address = addressIds.get(selectedPosition, 0);
        if (id_address == address.id_address) {
            deliveryDisplay.setText(address.address_display);
        }
    }

    /**
     * Returns early when the invoice spinner was never given an adapter, which happens when
     * invoicing is disabled.
     */
    private void refreshInvoiceDisplay(AddressCore.Address address) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) invoiceSpinner.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        // Update the display
        int selectedPosition = invoiceSpinner.getSelectedItemPosition();
        int id_address = addressIds.get(selectedPosition, 0);
        if (id_address == address.id_address) {
            invoiceDisplay.setText(address.address_display);
        }
    }

    private void onInvoiceSelected() {
        int id_address = ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds);
        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.id_address_invoice = id_address;
        cookie.write();
        showAddressText(id_address, invoiceDisplay);
        updateAdvanceButton();
    }

    /**
     * The label is always the translated prompt. The box is prefilled with the message returned by
     * the server, which may be one left on an earlier visit.
     */
    private void showMessage(String message) {
        HomeLayoutBuilder.setStyledText(messageLabel, Tr.trans("Comment about your order:"));
        messageBox.setText(message);
    }

    /**
     * Each block is hidden when it is null or blank; otherwise the text view is replaced by a
     * styled web view that renders the content.
     */
    private void showStaticTexts() {
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_3))
            staticTop.setVisibility(View.GONE);
        else
            HomeLayoutBuilder.replaceTextWithStyledWebView(OrderStep3Activity.this, staticTop, response.data.static_top_3);
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_3))
            staticBottom.setVisibility(View.GONE);
        else
            HomeLayoutBuilder.replaceTextWithStyledWebView(OrderStep3Activity.this, staticBottom, response.data.static_bottom_3);
    }

    /**
     * The edit button lambda keeps the data object from setup time and looks up the currently
     * selected id each time it is clicked. Entry 0 of address_titles is the delivery heading, and
     * entry 1 is used by the invoice spinner.
     */
    private void setupDeliverySpinner() {
        AddressCore.GetAddressesData data = response.data;
        editDeliveryButton.setTexts(Tr.trans("Edit"), "\ue808");
        editDeliveryButton.setOnClickListener(view -> {
            AddressCore.Address address = data.getAddress(ToolsCore.getValueFromComboBox(deliverySpinner, addressIds));
            if (address == null)
                return;
            openEditor(address);
        });
        if (data.address_titles != null) {
            HomeLayoutBuilder.setStyledText(deliveryTitle, data.address_titles.get(0));
        }
        HomeLayoutBuilder.setStyledText(deliveryLabel, data.id_address_delivery_label);
        int selectedIndex = -1;
        boolean found = false;
        int currentIndex = 0;
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(OrderStep3Activity.this, R.layout.simple_spinner_dropdown_item, addressAliases);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        if (data.addresses != null) {
            for (AddressCore.Address address : data.addresses) {
                // The server flag wins over the cookie. Any address flagged 1 takes the index,
                // even after an earlier cookie match, but a cookie match only counts while nothing
                // is found yet. So [cookie id, flagged] gives index 1, and [flagged, cookie id]
                // gives index 0.
                if (address.selected_for_delivery == 1 || (!found && address.id_address == G.getCookie().user_preferences.id_address_delivery)) {
                    found = true;
                    selectedIndex = currentIndex;
                }
                currentIndex++;
            }
        }
        deliverySpinner.setAdapter(adapter);
        // A single address is always selected, whatever the flags and cookie say.
        if (adapter.getCount() == 1)
            selectedIndex = 0;
        if (selectedIndex > -1)
            deliverySpinner.setSelection(selectedIndex);
        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onDeliverySelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onDeliverySelected();
            }
        });
        // The address text is shown directly for whatever is selected now, instead of waiting for
        // the listener to fire.
        int id_address = ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
        showAddressText(id_address, deliveryDisplay);
    }

    /**
     * Mirrors setupDeliverySpinner, but uses the invoice flag, the invoice cookie preference and
     * title entry 1. The same flag-over-cookie rule decides the initial selection.
     */
    private void setupInvoiceSpinner() {
        AddressCore.GetAddressesData data = response.data;
        editInvoiceButton.setTexts(Tr.trans("Edit"), "\ue808");
        editInvoiceButton.setOnClickListener(view -> {
            AddressCore.Address address = data.getAddress(ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds));
            if (address == null)
                return;
            openEditor(address);
        });
        if (data.address_titles != null) {
            HomeLayoutBuilder.setStyledText(invoiceTitle, data.address_titles.get(1));
        }
        HomeLayoutBuilder.setStyledText(invoiceLabel, response.data.id_address_invoice_label);
        int selectedIndex = -1;
        boolean found = false;
        int currentIndex = 0;
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(OrderStep3Activity.this, R.layout.simple_spinner_dropdown_item, addressAliases);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        if (data.addresses != null) {
            for (AddressCore.Address address : data.addresses) {
                if (address.selected_for_invoice == 1 || (!found && address.id_address == G.getCookie().user_preferences.id_address_invoice)) {
                    found = true;
                    selectedIndex = currentIndex;
                }
                currentIndex++;
            }
        }
        invoiceSpinner.setAdapter(adapter);
        if (adapter.getCount() == 1)
            selectedIndex = 0;
        if (selectedIndex > -1)
            invoiceSpinner.setSelection(selectedIndex);
        invoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onInvoiceSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onInvoiceSelected();
            }
        });
        int id_address = ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds);
        showAddressText(id_address, invoiceDisplay);
    }

    /**
     * Shows "-" when there is no data or the id maps to no address, such as an id of 0 from an
     * empty selection.
     */
    private void showAddressText(int id_address, TextView display) {
        AddressCore.GetAddressesData data = response.data;
        String text;
        if (data == null) {
            text = "-";
        } else {
            AddressCore.Address selected = data.getAddress(id_address);
            text = selected == null ? "-" : selected.address_display;
        }
        HomeLayoutBuilder.setStyledText(display, text);
    }

    /**
     * A server value of 1 for remove_invoice_address forces the flag to 1 whatever the checkbox
     * shows. Otherwise the checkbox decides, even when it is hidden because invoicing is disabled.
     */
    private int sameFlag() {
        if (response.data.remove_invoice_address == 1)
            return 1;
        return sameAddressCheckBox.isChecked() ? 1 : 0;
    }

    /**
     * Sends the ids as decimal strings, with "same" as "1" or "0" from sameFlag. The returned tag
     * is kept in the base class field, presumably so the response can be matched to this request.
     */
    private void submitAddresses() {
        HashMap<String, String> params = new HashMap<>();
        params.put("back_to_app_action", G.appId);
        params.put("same", String.valueOf(sameFlag()));
        params.put("id_address_delivery", String.valueOf(selectedDeliveryId()));
        params.put("id_address_invoice", String.valueOf(selectedInvoiceId()));
        params.put("message", messageBox.getText().toString());
        tag = RequestHelper.sendRequest(this, "set_addresses", params);
    }

    private int selectedDeliveryId() {
        return ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
    }

    private int selectedInvoiceId() {
        return ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds);
    }

    /**
     * The JSON is decoded twice: first as the generic response to read the error state and flag,
     * then as the specific type for that flag. Flag 2 goes to payment, flag 1 goes to the cart
     * step, and any other value is treated as the address result.
     */
    private void handleServerResponse(String jsonResponse) {
        ResponseCore responseBase = ToolsCore.jsonDecode(jsonResponse, ResponseCore.class);
        if (responseBase == null)
            ToolsCore.operationFailed();
        else if (responseBase.hasError)
            ToolsCore.displayErrors(this, responseBase.errors);
        else if (responseBase.flag == 2)
            handlePaymentResponse(jsonResponse);
        else if (responseBase.flag == 1)
            handleCartResponse(jsonResponse);
        else
            handleAddressesResponse(jsonResponse);
    }

    /**
     * Every path that does not end in a return falls through to operationFailed, including a null
     * decode and null data. The local response shadows the static field.
     */
    private void handleAddressesResponse(String jsonResponse) {
        AddressCore.SetAddressesResponse response = ToolsCore.jsonDecode(jsonResponse, AddressCore.SetAddressesResponse.class);
        if (response != null) {
            if (response.hasError) {ToolsCore.displayErrors(this, response.errors); return;
            } else if (response.data != null) {
                if (response.data.hasError) {
                    // A non-zero edit_address shows the errors with a callback that opens the
                    // editor for the selected delivery address, so the user can correct it
                    // straight away.
                    if (response.data.edit_address != 0) {
                        ToolsCore.displayErrors(this, response.data.errors, (dialogInterface, index) -> editSelectedDelivery());
                        return;
                    }
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
                // A physical cart needs at least one carrier. A virtual cart skips this check, so
                // an empty carrier list only blocks cart_advance when virtual_cart is 0.
                if (response.data.virtual_cart == 0 && (response.data.carriers == null || response.data.carriers.size() == 0)) {
                    ToolsCore.displayWarning(Tr.trans("No carriers available."));
                    return;
                }
                // The next step reads the decoded result through a static field before it is
                // started.
                OrderStep4Activity.addressesResponse = response;
                startActivity(new Intent(this, OrderStep4Activity.class));
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handlePaymentResponse(String jsonResponse) {
        PaymentCore.GetPaymentMethodsResponse paymentResponse = ToolsCore.jsonDecode(jsonResponse, PaymentCore.GetPaymentMethodsResponse.class);
        if (paymentResponse != null) {
            if (paymentResponse.hasError) {ToolsCore.displayErrors(this, paymentResponse.errors); return;}
            else if (paymentResponse.data != null) {
                if (paymentResponse.data.hasError) {ToolsCore.displayErrors(this, paymentResponse.data.errors); return;}
                // Payment methods go straight to step 5, skipping the step 4 screen.
                OrderStep5Activity.paymentResponse = paymentResponse;
                startActivity(new Intent(this, OrderStep5Activity.class));
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handleCartResponse(String jsonResponse) {
        OrderCore.GetCartResponse cartResponse = ToolsCore.jsonDecode(jsonResponse, OrderCore.GetCartResponse.class);
        if (cartResponse != null) {
            if (cartResponse.hasError) {ToolsCore.displayErrors(this, cartResponse.errors); return;}
            else if (cartResponse.data != null) {
                if (cartResponse.data.hasError) {ToolsCore.displayErrors(this, cartResponse.data.errors); return;}
                OrderStep45Activity.cartResponse = cartResponse;
                // The carrier key is cleared so that the next screen starts without a previous
                // carrier choice.
                OrderStep45Activity.carrierKey = null;
                startActivity(new Intent(this, OrderStep45Activity.class));
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * A delivery selection is always required. An invoice selection is also required only for a
     * non-virtual cart with the checkbox unchecked and remove_invoice_address 0. With virtual_cart
     * 1, only the delivery spinner matters.
     */
    private void updateAdvanceButton() {
        boolean enabled = deliverySpinner.getSelectedItemPosition() > -1;
        if (response.data.virtual_cart == 0 && !sameAddressCheckBox.isChecked() && response.data.remove_invoice_address == 0)
            enabled = enabled && invoiceSpinner.getSelectedItemPosition() > -1;
        advanceButton.setEnabled(enabled);
        if (enabled) {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    /**
     * Maps spinner position to id_address. It is kept in step with addressAliases, and every id
     * lookup from a spinner goes through it.
     */
    private SparseIntArray addressIds = new SparseIntArray();

    /**
     * Shared as the backing list of both spinner adapters, so changes here appear in both after
     * notifyDataSetChanged.
     */
    private ArrayList<String> addressAliases = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, unknown request codes, a missing extra and JSON that cannot be
        // decoded are all ignored, leaving the screen unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode != 1 && requestCode != 2) {
            return;
        }
        String responseString = data.getStringExtra("jsonRegisterAddressResponse");
        if (ToolsCore.isNullOrEmpty(responseString)) {
            return;
        }
        AddressCore.RegisterAddressResponse registerResponse = ToolsCore.jsonDecode(responseString, AddressCore.RegisterAddressResponse.class);
        if (registerResponse == null)
            return;
        // If new address registered:
        if (requestCode == 1) {
            onAddressRegistered(registerResponse.data);
        } else {
            onAddressEdited(registerResponse.data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_order_step_3);
        HomeLayoutBuilder.setupToolbarTitle(OrderStep3Activity.this, Tr.trans("Address"));
        // The response is restored from the bundle only when the static field is empty, so a value
        // that is still in memory takes precedence over the saved copy.
        if (savedInstanceState != null && response == null)
            response = ToolsCore.jsonDecode(savedInstanceState.getString("response"), AddressCore.GetAddressesResponse.class);
        // Views must be bound before populate, which styles them and fills them. The empty state
        // is applied afterwards because populate is what sets noAddresses.
        bindViews();
        populate();
        if (noAddresses) {
            showEmptyState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialises the whole response to JSON, which includes any addresses added or edited on
        // this screen, so onCreate can rebuild it.
        outState.putString("response", ToolsCore.jsonEncode(response));
    }

}
