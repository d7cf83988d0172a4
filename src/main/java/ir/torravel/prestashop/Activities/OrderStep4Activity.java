/*
 * Runs the shipping step of checkout: it shows the carriers and the gift, recycled-packaging and
 * terms options from the static addressesResponse, lets the user choose a carrier, then sends the
 * choices to the server. Choosing a carrier follows the path radio-button listener → selectCarrier
 * → selectedCarrier → updateAdvanceButton. A carrier that needs a location opens a place picker;
 * its result is posted as set_location, and the reply updates that carrier's cached data and price
 * label. The advance button posts get_cart_summary, and dispatchResponse sends its reply by flag
 * either to OrderStep5Activity or OrderStep45Activity, handing over the decoded response through a
 * static field. bindViews must run before render, because render and its helpers use the bound
 * views.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlacePicker;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CarrierCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;

import java.util.HashMap;

public class OrderStep4Activity extends ApiActivity
{
    /**
     * Shared response that drives the whole screen. render finishes the activity when it is null,
     * and onCreate rebuilds it from the saved JSON only when it is missing.
     * handleSetAddressesResponse updates its carriers in place, so the saved copy includes changes
     * that came from a picked location.
     */
    static AddressCore.SetAddressesResponse addressesResponse;
    private TextView headerLabel;//label hint
    private CheckBox recyclableCheckBox;
    private LinearLayout carriersContainer;
    private TextView giftMessageLabel;
    private EditText giftMessageBox;
    private CheckBox giftCheckBox;
    private CheckBox cgvCheckBox;
    private TextView readTosLabel;
    private TextView staticTop4Label;
    private TextView staticBottom4Label;
    private CarrierCore.Carrier selectedCarrier;
    private Button advanceButton;
    /**
     * Carrier radio buttons keyed by id_carrier. Each button is inflated into a separate card, so
     * selectCarrier walks this map to keep only one checked.
     */
    private SparseArray<RadioButton> radioButtons = new SparseArray<>();
    /**
     * Carrier cards keyed by carrier.key (not id_carrier), so a set_location reply, which names
     * its carrier by key, can find the price label to refresh.
     */
    private HashMap<String, View> carrierViews = new HashMap<>();
    /**
     * Holds the carrier whose location button opened the picker, because onActivityResult does not
     * receive it; saved with the instance state. Stays 0 until a location is picked.
     */
    private int pickedCarrierId = 0;

    /**
     * Posts the picked coordinates for one carrier, with the numbers sent as decimal strings. The
     * reply comes back through handleResponse as "set_location" and is handled by
     * handleSetAddressesResponse.
     */
    private void sendLocation(int idCarrier, double lat, double lng)
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_carrier", String.valueOf(idCarrier));
        data.put("lat", String.valueOf(lat));
        data.put("lng", String.valueOf(lng));
        tag = RequestHelper.sendRequest(this, "set_location", data);
    }
    /**
     * Only called from a listener after its button has become checked, so the clicked button stays
     * checked while every other one is cleared. Clearing them fires their listeners with isChecked
     * false, which ignore it.
     */
    private void selectCarrier(RadioButton radioButton) {
        //mark the chosen carrier and deselect the others
        CarrierCore.Carrier carrier = (CarrierCore.Carrier) radioButton.getTag();
        for (int j = 0; j < radioButtons.size(); j++) {
            int carrierId = radioButtons.keyAt(j);
            RadioButton rb = radioButtons.get(carrierId);
            if (carrierId != carrier.id_carrier)
                rb.setChecked(false);
        }
        setSelectedCarrier(carrier);
        updateAdvanceButton();
    }
    private void setSelectedCarrier(CarrierCore.Carrier carrier)
    {
        selectedCarrier = carrier;
    }
    /**
     * Records the carrier before launching the picker with request code 1, which onActivityResult
     * checks for. If Play services is missing or needs repair, the exception is only printed and
     * no picker opens.
     */
    private void pickLocation(int idCarrier) {
        pickedCarrierId = idCarrier;
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResult(builder.build(this), 1);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
    /**
     * For example, virtual_cart 1 enables the button with no carrier. virtual_cart 0 keeps it
     * disabled, with the disabled colours, until selectCarrier has set a carrier.
     */
    private void updateAdvanceButton() {
        //if cart is virtual or a carrier is selected, advance button is enabled
        boolean enabled = (addressesResponse.data.virtual_cart != 0) || (selectedCarrier != null);
        advanceButton.setEnabled(enabled);
        if (enabled) {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    private void populateCarriers() {
        // Exactly one offered carrier is always auto-selected. Otherwise the last carrier with
        // is_selected 1 wins, because rbToSelect is overwritten each time the condition holds:
        // with A and B both flagged, B is clicked. The click happens after the loop, so every
        // button is already in radioButtons when selectCarrier clears the others.
        boolean selectSingleAvailableCarrier = addressesResponse.data.carriers.size() == 1;
        RadioButton rbToSelect = null;
        for (CarrierCore.Carrier carrier : addressesResponse.data.carriers) {
            //add view for carrier options
            CardView carrierCardView = (CardView) getLayoutInflater().inflate(R.layout.carrier, carriersContainer, false);
            TextView labelName = carrierCardView.findViewById(R.id.carrierLabelName);
            HomeLayoutBuilder.setStyledText(labelName, carrier.name);
            labelName.setTextDirection((G.getLocalization().is_rtl == 1) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.heading_fg));
            RadioButton rb = carrierCardView.findViewById(R.id.carrierRadioButton);
            // Every card's radio button has the same id, so a restored state would be one card's
            // for all; onCreate selects the saved carrier instead.
            rb.setSaveEnabled(false);
            if (selectSingleAvailableCarrier || carrier.is_selected == 1)
                rbToSelect = rb;
            rb.setText(carrier.details);
            rb.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            rb.setTag(carrier);
            radioButtons.put(carrier.id_carrier, rb);
            // Only a change to checked is acted on; the unchecking done by selectCarrier passes
            // through here and is ignored.
            rb.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                if (isChecked)
                    selectCarrier((RadioButton) buttonView);
            });
            // A tap anywhere on the card acts as a tap on its radio button. A click on a
            // RadioButton that is already checked leaves it checked, so its listener does not fire
            // again.
            carrierCardView.setOnClickListener(v -> rb.performClick());
            carrierCardView.setSoundEffectsEnabled(false);
            carriersContainer.addView(carrierCardView);
            //add price to the option
            TextView labelPrice = carrierCardView.findViewById(R.id.carrierLabelPrice);
            // Shows shipping_display when it is non-empty, otherwise total_shipping_display.
            // handleSetAddressesResponse uses the same rule when it refreshes the label.
            labelPrice.setText(!ToolsCore.isNullOrEmpty(carrier.shipping_display) ? carrier.shipping_display : carrier.total_shipping_display);
            HomeLayoutBuilder.applyDefaultTextColor(labelPrice);
            ImageView carrierIcon = carrierCardView.findViewById(R.id.carrierImageView);
            if (!ToolsCore.isNullOrEmpty(carrier.img))
                ImageLoader.loadImageWithPlaceholders(this, carrier.img, carrierIcon, R.mipmap.default_carrier_icon, R.mipmap.default_carrier_icon);
            else
                carrierIcon.setImageResource(R.mipmap.default_carrier_icon);
            CustomButton buttonLocation = carrierCardView.findViewById(R.id.carrierButtonPickLocation);
            // The location button appears only for carriers with need_location 1. Its click
            // captures this carrier's id for onActivityResult.
            if (carrier.need_location == 1) {
                buttonLocation.setText(carrier.pick_location_text);
                HomeLayoutBuilder.styleMainButton(buttonLocation, true);
                buttonLocation.setOnClickListener(view -> {
                    pickLocation(carrier.id_carrier);
                });
                buttonLocation.setVisibility(View.VISIBLE);
            } else {
                buttonLocation.setVisibility(View.GONE);
            }
            carrierViews.put(carrier.key, carrierCardView);
        }
        //rbToSelect shall be autoselected
        if (rbToSelect != null)
            rbToSelect.performClick();
    }
    /**
     * Runs only when can_display_cgv is 1. The checkbox takes its state from the cookie before the
     * listener is attached, so setting it up does not rewrite the cookie; each later change is
     * written back, so the agreement carries across visits.
     */
    private void setupTosCheckbox()
    {
        cgvCheckBox.setText(Tr.trans("I agree to the terms of service and will adhere to them unconditionally."));
        cgvCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        cgvCheckBox.setChecked(G.getCookie().user_preferences.checkedTOS);
        cgvCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            CookieCore.Cookie cookie = G.getCookie();
            cookie.user_preferences.checkedTOS = cgvCheckBox.isChecked();
            cookie.write();
        });
        // Underlines the whole label. Tapping it shows cgv_display rendered as HTML in an OK
        // dialog.
        SpannableString content = new SpannableString(Tr.trans("(Read the Terms of Service)"));//Please read Terms of Service
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        readTosLabel.setText(content);
        readTosLabel.setOnClickListener(view -> {
            showCgvDialog();
        });
    }
    /**
     * Any option the server does not allow is hidden. Because proceed sends only visible options,
     * a hidden option is left out of the request.
     */
    private void setupGiftOptions()
    {
        if (addressesResponse.data.recyclable_pack_allowed == 1) {
            recyclableCheckBox.setText(Tr.trans("I would like to receive my order in recycled packaging."));
            recyclableCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            recyclableCheckBox.setChecked(addressesResponse.data.recyclable == 1);
        } else {
            recyclableCheckBox.setVisibility(View.GONE);
        }
        if (addressesResponse.data.gift_allowed == 1) {
            String giftText = Tr.trans("I would like my order to be gift wrapped.");
            // The gift price, when present, is appended after a space; an empty price leaves the
            // translated sentence unchanged.
            if (!ToolsCore.isNullOrEmpty(addressesResponse.data.gift_price_display))
                giftText += (" "+ addressesResponse.data.gift_price_display);
            giftCheckBox.setText(giftText);
            giftCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            giftCheckBox.setChecked(addressesResponse.data.gift == 1);
            // Sets the initial visibility of the message fields directly, because the listener is
            // attached only afterwards and so does not see the setChecked call above.
            updateGiftFields();
            giftCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                updateGiftFields();
            });
            HomeLayoutBuilder.setStyledText(giftMessageLabel, Tr.trans("If you'd like, you can add a note to the gift:"));
            giftMessageBox.setText(addressesResponse.data.gift_message);
        } else {
            hideGiftOptions();
        }
    }
    /**
     * Reached from dispatchResponse when flag is not 2. Undecodable JSON or missing data shows a
     * generic failure, and an error flag on the response or on its data shows those errors. On
     * success the cart and the selected carrier's key (null when none is selected) go into
     * OrderStep45Activity's static fields before it starts.
     */
    private void handleCartResponse(String responseJson) {
        //decode response
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(responseJson, OrderCore.GetCartResponse.class);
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
        OrderStep45Activity.cartResponse = response;
        OrderStep45Activity.carrierKey = (selectedCarrier == null) ? null : selectedCarrier.key;
        //start appropriate activity
        startActivity(new Intent(this, OrderStep45Activity.class));
    }

    private void showCgvDialog()
    {
        Spanned spanned;
        // Html.fromHtml with a flags argument exists only from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(addressesResponse.data.cgv_display, Html.FROM_HTML_MODE_LEGACY);
        else
            spanned = Html.fromHtml(addressesResponse.data.cgv_display);
        ToolsCore.showDialogOk(this, spanned);
    }
    /**
     * open the payment step with the received payment methods
     *
     * @param responseJson
     * json representation of PaymentCore.GetPaymentMethodsResponse
     */
    private void handlePaymentMethodsResponse(String responseJson) {
        //decode response
        PaymentCore.GetPaymentMethodsResponse response = ToolsCore.jsonDecode(responseJson, PaymentCore.GetPaymentMethodsResponse.class);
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
        // The methods are handed over through OrderStep5Activity's static field, which its
        // onCreate reads before rendering.
        OrderStep5Activity.paymentResponse = response;
        //start appropriate activity
        startActivity(new Intent(this, OrderStep5Activity.class));
    }
    /**
     * Blank or whitespace-only static HTML hides its label; otherwise HomeLayoutBuilder replaces
     * the label with a styled web view of the content.
     */
    private void setupStaticLabels()
    {
        if (ToolsCore.isNullOrWhiteSpace(addressesResponse.data.static_top_4))
            staticTop4Label.setVisibility(View.GONE);
        else
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticTop4Label, addressesResponse.data.static_top_4);
        if (ToolsCore.isNullOrWhiteSpace(addressesResponse.data.static_bottom_4))
            staticBottom4Label.setVisibility(View.GONE);
        else
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticBottom4Label, addressesResponse.data.static_bottom_4);
    }

    /**
     * interpret response of getPaymentOptions or getCart
     */
    private void dispatchResponse(String responseJson)
    {
        //get flag
        ResponseCore genericResponse = ToolsCore.jsonDecode(responseJson, ResponseCore.class);
        // The generic decode reads only the common envelope and its flag. The handler chosen below
        // decodes the same JSON again into its own type and repeats the error checks on its data.
        if (genericResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (genericResponse.hasError) {
            ToolsCore.displayErrors(this, genericResponse.errors);
            return;
        }
        //call appropriate method
        if (genericResponse.flag == 2)
            handlePaymentMethodsResponse(responseJson);
        else
            handleCartResponse(responseJson);
    }
    /**
     * The gift message label and box are shown only while the gift box is checked. proceed sends
     * gift_message only when the box is visible, so unchecking the gift also drops the message.
     */
    private void updateGiftFields()
    {
        int visibility = giftCheckBox.isChecked() ? View.VISIBLE : View.GONE;
        giftMessageLabel.setVisibility(visibility);
        giftMessageBox.setVisibility(visibility);
    }
    /**
     * Handles the set_location reply, and uses only the first carrier returned. Its error, prices
     * and details are copied into the cached carrier with the same key, so proceed sees any new
     * error and the saved state keeps the update. The card's price label is then refreshed; if no
     * card has that key, no label changes.
     */
    private void handleSetAddressesResponse(String responseJson)
    {
        //decode response
        AddressCore.SetAddressesResponse response = ToolsCore.jsonDecode(responseJson, AddressCore.SetAddressesResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data != null && response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        if (response.data == null || response.data.carriers == null || response.data.carriers.size() == 0) {
            ToolsCore.operationFailed();
            return;
        }
        CarrierCore.Carrier carrier = response.data.carriers.get(0);
        for (CarrierCore.Carrier c : addressesResponse.data.carriers) {
            if (c.key.equals(carrier.key)) {
                c.error = carrier.error;
                c.shipping_display = carrier.shipping_display;
                c.total_shipping_display = carrier.total_shipping_display;
                c.details = carrier.details;
                break;
            }
        }
        String shipping_display = !ToolsCore.isNullOrEmpty(carrier.shipping_display) ? carrier.shipping_display : carrier.total_shipping_display;
        View carrierView = carrierViews.get(carrier.key);
        if (carrierView != null) {
            TextView labelPrice = carrierView.findViewById(R.id.carrierLabelPrice);
            labelPrice.setText(shipping_display);
        }
    }
    /**
     * Checks run in order. Terms that are shown but not accepted stop with cgv_warning, and an
     * error on the selected carrier, such as one set after picking a location, stops with that
     * error. Otherwise get_cart_summary is posted; delivery_option is sent only when a carrier is
     * selected, and each option key only when its control is visible.
     */
    private void proceed()
    {
        if (addressesResponse.data.can_display_cgv == 1 && !cgvCheckBox.isChecked()) {
            ToolsCore.displayWarning(addressesResponse.data.cgv_warning);
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("back_to_app_action", G.appId);

        if (selectedCarrier != null) {
            if (!ToolsCore.isNullOrEmpty(selectedCarrier.error)) {
                ToolsCore.displayWarning(selectedCarrier.error);
                return;
            }
            data.put("delivery_option", selectedCarrier.key);
        }
        if (recyclableCheckBox.getVisibility() == View.VISIBLE)
            data.put("recyclable", (recyclableCheckBox.isChecked()) ? "1" : "0");
        if (giftCheckBox.getVisibility() == View.VISIBLE)
            data.put("gift", (giftCheckBox.isChecked()) ? "1" : "0");
        if (giftMessageBox.getVisibility() == View.VISIBLE)
            data.put("gift_message", giftMessageBox.getText().toString());
        tag = RequestHelper.sendRequest(this, "get_cart_summary", data);
    }
    private void hideGiftOptions()
    {
        giftCheckBox.setVisibility(View.GONE);
        giftMessageLabel.setVisibility(View.GONE);
        giftMessageBox.setVisibility(View.GONE);
    }
    /**
     * Must run before render, which reads these fields. The advance button's click is the only
     * place proceed is called.
     */
    protected void bindViews()
    {
        //find views
        headerLabel = findViewById(R.id.orderStep4LabelHint);
        readTosLabel = findViewById(R.id.orderStep4LabelReadTos);
        staticTop4Label = findViewById(R.id.orderStep4LabelStaticTop4);
        staticBottom4Label = findViewById(R.id.orderStep4LabelStaticBottom4);
        carriersContainer = findViewById(R.id.orderStep4CarriersContainer);
        recyclableCheckBox = findViewById(R.id.orderStep4CheckBoxRecyclable);
        giftCheckBox = findViewById(R.id.orderStep4CheckBoxGift);
        giftMessageLabel = findViewById(R.id.orderStep4LabelGiftMessageLabel);
        giftMessageBox = findViewById(R.id.orderStep4TextBoxGiftMessage);
        cgvCheckBox = findViewById(R.id.orderStep4CheckBoxCgv);
        advanceButton = findViewById(R.id.orderStep4ButtonAdvance);
        advanceButton.setOnClickListener(view -> {
            proceed();
        });
        //apply font
        Typeface typeface = HomeLayoutBuilder.loadFont(this);
        recyclableCheckBox.setTypeface(typeface);
        giftCheckBox.setTypeface(typeface);
        cgvCheckBox.setTypeface(typeface);
    }
    /**
     * A null response ends the activity. A virtual cart (virtual_cart 1) shows a warning header
     * and hides the carriers, recyclable and gift options; otherwise the carriers and gift options
     * are built. The enabled colours set below are then replaced by updateAdvanceButton whenever
     * no carrier is selected on a non-virtual cart.
     */
    private void render()
    {
        if (addressesResponse == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        setupStaticLabels();
        if (addressesResponse.data.virtual_cart == 1) {
            headerLabel.setText(Tr.trans("No carrier is needed for this order."));
            headerLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
            headerLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
            carriersContainer.setVisibility(View.GONE);
            recyclableCheckBox.setVisibility(View.GONE);
            hideGiftOptions();
        } else {
            headerLabel.setVisibility(View.GONE);
            populateCarriers();
            setupGiftOptions();
        }
        if (addressesResponse.data.can_display_cgv == 1)
            setupTosCheckbox();
        else {
            cgvCheckBox.setVisibility(View.GONE);
            readTosLabel.setVisibility(View.GONE);
        }
        advanceButton.setText(addressesResponse.data.cart_advance_4);
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        updateAdvanceButton();
        applyCartData(addressesResponse.data);
    }
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content))
            return false;
        switch(action) {
            case "get_cart_summary":
                dispatchResponse(content);
                break;
            case "set_location":
                handleSetAddressesResponse(content);
                break;
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches pickLocation, and a cancelled picker sends nothing.
        // pickedCarrierId is read from the field, which is restored from state if the activity was
        // recreated while the picker was open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            sendLocation(pickedCarrierId, place.getLatLng().latitude, place.getLatLng().longitude);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_order_step_4);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Shipping"));
        // The static response lasts as long as the process. It is decoded from saved state only
        // when it is null, for instance after the process was killed.
        if (savedInstanceState != null && addressesResponse == null) {
            String responseJson = savedInstanceState.getString("response");
            addressesResponse = ToolsCore.jsonDecode(responseJson, AddressCore.SetAddressesResponse.class);
        }
        if (savedInstanceState != null) pickedCarrierId = savedInstanceState.getInt("pickedCarrierId");
        bindViews();
        render();
        // Restores the selection after render, because the radio buttons do not save their own
        // state. This overrides any auto-selection render made, leaves an already checked button
        // alone, and a saved id of 0 (nothing selected) looks up a key no button normally has.
        RadioButton chosen = savedInstanceState == null ? null : radioButtons.get(savedInstanceState.getInt("selectedCarrierId"));
        if (chosen != null && !chosen.isChecked()) chosen.performClick();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the response as JSON so onCreate can rebuild it. The value may be null. The
        // chosen carrier, and the one whose picker is open, are kept too.
        outState.putString("response", ToolsCore.jsonEncode(addressesResponse));
        outState.putInt("selectedCarrierId", selectedCarrier == null ? 0 : selectedCarrier.id_carrier);
        outState.putInt("pickedCarrierId", pickedCarrierId);
    }
}
